/*
 * Collection of CatalogInfo entries keyed and ordered by name. Name lookups ignore case,
 * comparison hands the two names to compareKeys with null entries sorting first, and key lookups
 * answer only for the field CatalogName.
 */
package NorvaNo;

import rssbus.RSBException;

public class NamedEntryList extends ColumnCollection
{
    public NamedEntryList(CatalogInfo[] entries)
    {
        super(entries);
    }

    public NamedEntryList()
    {
        super(new CatalogInfo[0]);
    }

    public CatalogInfo getEntry(int index) throws RSBException
    {
        return (CatalogInfo) get(index);
    }


    public CatalogInfo[] buildIndex()
            throws Exception
    {
        // Copies the entries into a new array of the current size.
        return (CatalogInfo[]) items
                .toArray(new CatalogInfo[items.size()]);
    }

    public int indexOfName(String name)
    {

        // Linear scan; an entry whose read throws is skipped, and -1 means no name matched.
        int count = count();
        for (int i = 0; i < count; i++)
        {
            try
            {
                if (StringUtil.equalsIgnoreCase(name, getEntry(i).getName()))
                    return i;
            }
            catch (Exception e)
            {
            }
        }

        return -1;
    }

    public int compareEntries(CatalogInfo ge1, CatalogInfo ge2)
    {
        // A null entry sorts before any non-null one; two nulls compare equal.
        if (ge1 != null)
        {
            if (ge2 != null)
            {
                return compareKeys(ge1.getName(), ge2.getName());
            }
            else
                return 1;
        }
        else
        {
            if (ge2 != null)
                return -1;
            else
                return 0;
        }
    }


    protected String entryName(CatalogInfo e)
    {
        return (e).getName();
    }

    protected String catalogNameOf(CatalogInfo e, String forLookup)
    {
        // Any lookup field other than CatalogName, in any letter case, yields an empty key.
        if (StringUtil.equalsIgnoreCase("CatalogName", forLookup))
            return (e).getName();
        else
            return "";
    }


    @Override
    protected String getKeyFor(Object other, String forLookup)
    {
        // getKeyFor and getKey route the base collection's key requests to the name helpers above.
        return catalogNameOf((CatalogInfo) other, forLookup);
    }

    @Override
    protected String getKey(Object val)
    {
        return entryName((CatalogInfo) val);
    }

    @Override
    public int compare(Object obj1, Object obj2)
    {
        return compareEntries((CatalogInfo) obj1, (CatalogInfo) obj2);
    }
}
