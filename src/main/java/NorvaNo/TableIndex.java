package NorvaNo;

import java.util.HashSet;

/**
 * The names of a list of tables, for lookups that ignore case.
 */
public class TableIndex {
    private final HashSet<String> names = new HashSet<String>();

    public TableIndex(ResultTable[] tables) {
        if (tables != null) {
            for (ResultTable t : tables) {
                if (t != null && t.getName() != null) {
                    // Names are stored lower-cased and lookups are lower-cased too. Null tables
                    // and null names are skipped, and a null lookup is false.
                    names.add(t.getName().toLowerCase());
                }
            }
        }
    }

    public boolean contains(String name) {
        return name != null && names.contains(name.toLowerCase());
    }
}
