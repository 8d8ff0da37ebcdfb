/*
 * Subclass of TypedValue2 that is constructed with type arguments 7 and 5, the flag false, and an
 * indent of 3.
 */
package NorvaNo;

class HuffmanCodeTableFixed extends TypedValue2
{
    public HuffmanCodeTableFixed()
    {
        initWithTypeAndFlag(7, 5, false);
        indent = 3;
    }
}
