package NorvaNo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The metadata one connection has looked up (what its sys_tables, sys_tablecolumns, sys_sps and
 * sys_spparams scripts gave), kept after the first lookup so that later statements do not read the
 * source again. A lookup that fails or finds nothing is not kept. The ClearMetadataCache procedure
 * drops it: all of it, one type (its CacheType values: Tables, Views, TableColumns, Procedures,
 * ProcedureParameters) or what concerns one table or procedure.
 */
public class MetadataCache {
    /** A lookup that runs when the cache has no answer. */
    public interface Lookup<T> {
        T run() throws Exception;
    }

    /** What a lookup gave, with the type and the table or procedure name (or pattern) it was for. */
    private static final class Entry {
        final String type;
        final String name;
        final Object value;

        Entry(String type, String name, Object value) {
            this.type = type;
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Concurrent map: two threads that miss the same key together both run the lookup, and the
     * later put wins.
     */
    private final Map<Object, Entry> entries = new ConcurrentHashMap<Object, Entry>();

    /**
     * The value kept for the type and key; without one, runs the lookup and keeps its value unless
     * it is null or empty. The name is the table or procedure the lookup is for (null for all).
     */
    @SuppressWarnings("unchecked")
    public <T> T lookup(String type, String name, Object key, Lookup<T> lookup) throws Exception {
        // Arrays.asList compares by elements, so an equal type and key find the same entry; key
        // needs equals and hashCode.
        Object k = Arrays.asList(type, key);
        Entry entry = entries.get(k);
        if (entry != null) {
            return (T) entry.value;
        }
        T value = lookup.run();
        // Null and empty results are not kept, so the next call runs the lookup again.
        if (value != null && !(value instanceof Collection && ((Collection<?>) value).isEmpty())) {
            entries.put(k, new Entry(type, name, value));
        }
        return value;
    }

    /**
     * Drops what is kept of a type ("All" or null for every type; "Views" are kept with "Tables"):
     * without a name all of it, with a name what was looked up for that table or procedure and
     * the lookups of all of them or of a pattern that matches it.
     */
    public void clear(String type, String name) {
        // Views are stored under Tables, so clearing Views clears them.
        String t = "Views".equalsIgnoreCase(type) ? "Tables" : type;
        // Entries with a null name were lookups of everything; clearing any name drops them too.
        entries.values().removeIf(e -> (t == null || "All".equalsIgnoreCase(t) || t.equalsIgnoreCase(e.type))
                && (name == null || e.name == null || ValueComparator.like(name, e.name, false)));
    }
}
