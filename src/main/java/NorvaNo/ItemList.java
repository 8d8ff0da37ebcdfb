/*
 * Casts each item of the inherited items list to StreamSource when it is fetched by index.
 */
package NorvaNo;

class ItemList extends ListBase
{
    public StreamSource getItem(int idx)
    {
        return (StreamSource)items.get(idx);
    }
}
