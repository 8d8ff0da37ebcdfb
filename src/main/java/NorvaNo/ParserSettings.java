package NorvaNo;

import java.util.HashSet;

/**
 * How {@link TypeInferrer} reads values: whether it detects types at all, which types it leaves
 * out, the date and time formats it tries first, the culture of numbers, and whether it knows
 * currency values.
 */
public class ParserSettings {
    /** Whether types are detected; off, every column is a string. */
    public boolean detectTypes = true;
    /** Whether dates in the common non-ISO forms (RFC 1123, US dates) are also recognised. */
    public boolean platformDateTimeParsing = true;
    /** Whether values such as "$1,234.50" are recognised as currency. */
    public boolean detectCurrency = false;
    /** The culture (for example "de-DE") whose decimal separator numbers use; null: ".". */
    public String culture = null;
    /** Date formats (java.text.SimpleDateFormat patterns) tried before the built-in ones. */
    public String[] dateFormats = null;
    /** Time formats tried before the built-in ones. */
    public String[] timeFormats = null;

    /**
     * Holds lower-cased type names; only setIgnoredTypes fills it.
     */
    final HashSet<String> ignoredTypes = new HashSet<String>();

    /** Settings with the defaults. */
    public static ParserSettings create() {
        return new ParserSettings();
    }

    /** Same as {@link #create()}. */
    public static ParserSettings defaults() {
        return new ParserSettings();
    }

    /**
     * Types that are never reported, as a comma separated list (for example "integer,boolean");
     * a value of such a type is reported as the next wider type.
     */
    public void setIgnoredTypes(String types) {
        // Each call replaces the whole set, and null leaves it empty.
        ignoredTypes.clear();
        if (types == null) {
            return;
        }
        // Commas and semicolons both separate. "Integer; boolean," gives integer and boolean, and
        // empty pieces are dropped.
        for (String t : types.split("[,;]")) {
            if (t.trim().length() > 0) {
                ignoredTypes.add(t.trim().toLowerCase());
            }
        }
    }
}
