package NorvaNo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Two jobs under one name. Statically, it turns element paths into column names and back: a
 * "/a/b" path becomes "a.b" with the given separator, and a single name that holds the separator
 * is written in brackets ("[a.b]") so it stays one part of a path.
 * <p>
 * As an object it is the row stack of the JSONROWS reader ({@link JsonStreamRow}): push opens a
 * row at a path (a row already open at that same path stays the one row, so the brackets of an
 * element and of the array around it open one row), add puts values into the open row, pop
 * closes it, and the closed rows wait in order until take hands them out as the values of a
 * vector item, with {@link #keyIndex()} naming their positions. {@link #isEmpty()} is the
 * reader's question "is a row open to take values?".
 */
public class PathEscaper {
    /** One row: where it started and its values by column name. */
    private static final class Row {
        final String path;
        final Vector<Object> values = new Vector<Object>();
        /**
         * Column name to position in values, in the order each column first appeared; fixed
         * columns come first.
         */
        final HashMap<String, Integer> keyIndex = new HashMap<String, Integer>();

        Row(String path) {
            this.path = path;
        }

        void put(String name, String value) {
            Integer pos = keyIndex.get(name);
            if (pos == null) {
                keyIndex.put(name, values.size());
                values.add(value);
                return;
            }
            Object cell = values.get(pos);
            // A fixed column still null takes the value directly rather than becoming a list.
            if (cell == null) {
                values.set(pos, value);
            } else {
                // a second value for the column makes the cell a list of values
                Vector<String> list;
                // A list already in the cell just grows. A single string is wrapped first, so "a"
                // then "b" gives ["a", "b"].
                if (cell instanceof Vector) {
                    list = (Vector<String>) cell;
                } else {
                    list = new Vector<String>();
                    list.add((String) cell);
                }
                list.add(value);
                values.set(pos, list);
            }
        }
    }

    private final ArrayDeque<Row> open = new ArrayDeque<Row>();
    private final ArrayDeque<Row> ready = new ArrayDeque<Row>();
    private final ArrayList<String> fixedColumns = new ArrayList<String>();
    /**
     * take replaces this with the taken row's own map.
     */
    private HashMap<String, Integer> keyIndex = new HashMap<String, Integer>();
    private int index = 0;
    private int step = 1;

    /** Drops every open and waiting row and the column position counter. */
    public void reset() {
        open.clear();
        ready.clear();
        // A new map rather than clear(), so a map returned earlier by keyIndex() keeps its
        // entries. The step is not reset.
        keyIndex = new HashMap<String, Integer>();
        index = 0;
    }

    /** Declares a column every new row starts with (empty until a value is added). */
    public void add(String column) {
        // Duplicates are ignored; declaration order is the column order of every new row.
        if (!fixedColumns.contains(column)) {
            fixedColumns.add(column);
        }
    }

    /** Adds a value under the given column name to the open row. */
    public void add(String name, String value) {
        Row row = open.peek();
        // With no row open, the value is dropped.
        if (row != null) {
            row.put(name, value);
        }
    }

    /** Adds a value read at the given path under the given column name to the open row. */
    public void add(String path, String name, String value) {
        // Without a column name, the path itself becomes the column name.
        add(name == null ? path : name, value);
    }

    /** Opens a new row at the path, unless the open row is at that path already. */
    public void push(String path) {
        Row top = open.peek();
        // Compared by pathEquals: case counts, and one trailing "/" is ignored. This is what
        // merges an array's row with its element's row.
        if (top != null && PathBuilder.pathEquals(top.path, path)) {
            return;
        }
        Row row = new Row(path);
        // Fixed columns take the first positions, each null until a value arrives.
        for (String column : fixedColumns) {
            row.put(column, null);
        }
        open.push(row);
    }

    /** The path of the open row, or null when no row is open. */
    public String peek() {
        Row row = open.peek();
        return row == null ? null : row.path;
    }

    /** Closes the open row (even one without values); it waits for take. */
    public void pop() {
        // With no row open, nothing happens.
        Row row = open.poll();
        if (row != null) {
            ready.add(row);
        }
    }

    /**
     * Whether a row is open, still empty of its end: values go into it and its end closes it.
     * (The reader names the question this way; false means every row has been closed.)
     */
    public boolean isEmpty() {
        // Inverted from the name: true while a row is open.
        return !open.isEmpty();
    }

    /** Whether a closed row waits to be taken. */
    public boolean hasNext() {
        return !ready.isEmpty();
    }

    /** Hands out the next closed row's values; {@link #keyIndex()} then names their positions. */
    public Vector take() {
        Row row = ready.poll();
        if (row == null) {
            // With no row waiting, keyIndex and the counter are left as they were.
            return new Vector();
        }
        keyIndex = row.keyIndex;
        // The counter moves only when a row is actually taken.
        index += step;
        return row.values;
    }

    /** The column positions of the row taken last (or the ones set with setKeyIndex). */
    public HashMap keyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(HashMap<String, Integer> keyIndex) {
        this.keyIndex = keyIndex;
    }

    /** The running row counter; each take moves it on by the step. */
    public void setIndex(int index) {
        this.index = index;
    }

    public void setStep(int step) {
        this.step = step;
    }

    int getIndex() {
        return index;
    }

    /** Same as escape(text, separator, false): a "/" path as a separator-joined column name. */
    public static String escape(String path, char separator) {
        return escape(path, separator, false);
    }

    /**
     * With singleName set, text is one name: it comes back in brackets when it holds the
     * separator, "/", "[" or "]", else unchanged. Otherwise text is a "/" path, which comes back
     * with its parts (brackets removed) joined by the separator.
     */
    public static String escape(String text, char separator, boolean singleName) {
        if (text == null) {
            return null;
        }
        if (singleName) {
            // With '.' as separator, "a.b" becomes "[a.b]"; "ab" comes back unchanged.
            if (text.indexOf(separator) >= 0 || text.indexOf('/') >= 0 || text.indexOf('[') >= 0 || text.indexOf(']') >= 0) {
                return "[" + text + "]";
            }
            return text;
        }
        StringBuilder sb = new StringBuilder();
        // Parts are joined with no separator before the first: with '.', "/a/b" gives "a.b".
        for (String part : RestSupport.pathParts(text)) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part);
        }
        return sb.toString();
    }
}
