/*
 * Callback interface that receives a single object through accept.
 */
package NorvaNo;

interface ObjectHandler
{
    void accept(Object obj);
}
