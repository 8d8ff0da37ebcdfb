package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of items; subclasses give typed access to them.
 */
class ListBase
{
    protected final List<Object> items = new ArrayList<Object>();

    public void add(Object item)
    {
        items.add(item);
    }
}
