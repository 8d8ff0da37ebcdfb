/*
 * Attribute record carrying two one-byte integers, level and amount, decoded lazily: each getter
 * calls ensureDecoded before returning its field.
 */
package NorvaNo;

class LevelAmountField extends AttributeRecord
{
    private int level;
    private int amount;

    public LevelAmountField()
    {
        init(5, false);
        level = 0;
        amount = 0;
    }

    public int getLevel()
    {
        ensureDecoded();
        return level;
    }

    public int getAmount()
    {
        ensureDecoded();
        return amount;
    }

    @Override
    protected void writeFields(StringValue hs) throws ZlibFormatException
    {
        // readFields must read the fields in this same order, level then amount.
        writeInt(hs, this.level, 1);
        writeInt(hs, this.amount, 1);
    }

    @Override
    protected void readFields() throws ZlibFormatException
    {
        this.level = readInt(1);
        this.amount = readInt(1);
    }

    @Override
    public String toString()
    {
        // super.toString fills the shared text buffer with the base fields before this method
        // appends its own.
        super.toString();
        text.append("\r\n\t\t\tLevel: ");
        text.append(getLevel());
        text.append("\r\n\t\t\tAmount: ");
        text.append(getAmount());

        return text.asString();
    }
}
