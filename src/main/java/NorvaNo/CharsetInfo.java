package NorvaNo;

/**
 * The character sets the driver reports for SHOW CHARACTER SET and SHOW COLLATION, each with its
 * default collation. Text is exchanged as Unicode, so these are the sets a client may ask for.
 */
final class CharsetInfo {
    /**
     * Fields are: name, description, default collation, id, maximum bytes per character, default,
     * compiled, sort length. Lookups return the first match, so names and collations must stay
     * unique across entries. Every entry is a default because each set lists only its default
     * collation.
     */
    static final CharsetInfo[] entries = {
        new CharsetInfo("utf8", "UTF-8 Unicode", "utf8_general_ci", 33, 3, true, true, 1),
        new CharsetInfo("utf8mb4", "UTF-8 Unicode", "utf8mb4_general_ci", 45, 4, true, true, 1),
        new CharsetInfo("latin1", "cp1252 West European", "latin1_swedish_ci", 8, 1, true, true, 1),
        new CharsetInfo("ascii", "US ASCII", "ascii_general_ci", 11, 1, true, true, 1),
        new CharsetInfo("binary", "Binary pseudo charset", "binary", 63, 1, true, true, 1),
    };

    private final String charset;
    private final String description;
    private final String collation;
    private final int id;
    private final int maxLength;
    private final boolean isDefault;
    private final boolean compiled;
    private final int sortLength;

    /**
     * Private, so the table above holds every instance there is.
     */
    private CharsetInfo(String charset, String description, String collation, int id, int maxLength, boolean isDefault,
                        boolean compiled, int sortLength) {
        this.charset = charset;
        this.description = description;
        this.collation = collation;
        this.id = id;
        this.maxLength = maxLength;
        this.isDefault = isDefault;
        this.compiled = compiled;
        this.sortLength = sortLength;
    }

    /** The entry of the character set name (case does not matter), or null. */
    static CharsetInfo forCharset(String name) {
        // A null name matches nothing and gives null.
        for (CharsetInfo c : entries) {
            if (c.charset.equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    /** The entry of the collation name (case does not matter), or null. */
    static CharsetInfo forCollation(String name) {
        for (CharsetInfo c : entries) {
            if (c.collation.equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    String getCharset() {
        return charset;
    }

    String getDescription() {
        return description;
    }

    String getCollation() {
        return collation;
    }

    int getId() {
        return id;
    }

    int getMaxLength() {
        return maxLength;
    }

    boolean isDefault() {
        return isDefault;
    }

    boolean isCompiled() {
        return compiled;
    }

    int getSortLength() {
        return sortLength;
    }
}
