package NorvaNo;

import java.util.HashMap;
import java.util.Map;

/**
 * The options a table is written to a target with (the WITH list of CACHE and REPLICATE): each
 * option, once given, is on or off.
 */
public class ValueContext {
    /** Drop the table and create it anew before the rows are written. */
    public static final int DROP_EXISTING = 1;
    /** Delete the rows of the table before the new ones are written. */
    public static final int TRUNCATE = 2;
    /** Create the table, write no rows. */
    public static final int SCHEMA_ONLY = 3;

    /** The column whose largest value a copy keeps track of (see MaxColumnReader), or null. */
    public String columnName;

    /**
     * A missing key means the option was never given; hasOption tells that apart from an option
     * given as off.
     */
    private final Map<Integer, Boolean> options = new HashMap<Integer, Boolean>();

    public void setOption(int option, boolean on) {
        // Giving an option again replaces its earlier setting.
        options.put(option, on);
    }

    /** True when the option was given, on or off. */
    public boolean hasOption(int option) {
        return options.containsKey(option);
    }

    /** True when the option was given and is on. */
    public boolean isOptionSet(int option) {
        // A missing option reads as off; equals avoids unboxing a null.
        return Boolean.TRUE.equals(options.get(option));
    }
}
