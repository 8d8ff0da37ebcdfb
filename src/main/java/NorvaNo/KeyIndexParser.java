package NorvaNo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the attribute names of a vector item from its key index (name to position), in the order
 * of their positions.
 */
public class KeyIndexParser
{
    private final HashMap keyIndex;
    private final ArrayList<String> names = new ArrayList<String>();

    public KeyIndexParser(HashMap keyIndex)
    {
        this.keyIndex = keyIndex;
    }

    /** Sorts the names by position; names whose position is not a number come last. */
    public void parse()
    {
        // Cleared first, so calling parse again does not repeat names.
        names.clear();
        if (keyIndex == null)
        {
            return;
        }
        List<Map.Entry<Object, Object>> entries = new ArrayList<Map.Entry<Object, Object>>();
        for (Object o : keyIndex.entrySet())
        {
            entries.add((Map.Entry<Object, Object>) o);
        }
        // List.sort is stable, so names with equal positions keep the HashMap's iteration order,
        // which is unspecified.
        entries.sort((a, b) -> Integer.compare(position(a.getValue()), position(b.getValue())));
        for (Map.Entry<Object, Object> e : entries)
        {
            names.add(String.valueOf(e.getKey()));
        }
    }

    /** The names, after {@link #parse()}. */
    public List<String> getNames()
    {
        // This is the live list; the next parse refills it.
        return names;
    }

    private static int position(Object value)
    {
        if (value instanceof Number)
        {
            // Non-integer numbers are cut down by intValue: 2.7 gives 2.
            return ((Number) value).intValue();
        }
        try
        {
            return Integer.parseInt(String.valueOf(value));
        }
        catch (NumberFormatException e)
        {
            // Names without a numeric position sort after every numbered name.
            return Integer.MAX_VALUE;
        }
    }
}
