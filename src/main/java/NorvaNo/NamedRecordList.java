package NorvaNo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Gathers metadata entries (procedures, tables) and, on {@link #finish()}, drops later entries
 * whose catalog, schema and name repeat an earlier one (ignoring case) and orders the rest by
 * catalog, schema and name.
 */
public class NamedRecordList<T extends NamedRecordList.Entry> {
    /** What an entry must tell for de-duplication and ordering. */
    public interface Entry {
        String getCatalog();
        String getSchema();
        String getName();
    }

    protected List<T> items = new ArrayList<T>();

    public void add(T item) {
        items.add(item);
    }

    public int count() {
        return items.size();
    }

    public T get(int index) {
        return items.get(index);
    }

    public void finish() {
        Set<String> seen = new HashSet<String>();
        List<T> unique = new ArrayList<T>(items.size());
        for (T item : items) {
            if (seen.add(keyOf(item))) {
                unique.add(item);
            }
        }
        unique.sort(Comparator.comparing((T e) -> lower(e.getCatalog()))
                .thenComparing(e -> lower(e.getSchema()))
                .thenComparing(e -> lower(e.getName())));
        items = unique;
    }

    /** The entries; the list is live, so entries added to it become part of this list. */
    public List<T> getItems() {
        return items;
    }

    private static String keyOf(Entry e) {
        return lower(e.getCatalog()) + "\u0000" + lower(e.getSchema()) + "\u0000" + lower(e.getName());
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase();
    }
}
