package NorvaNo;

/**
 * How text values are ordered and compared: with or without regard to case.
 */
public final class Collation {
    private final boolean caseSensitive;

    public Collation(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /** Compares two texts (null first). */
    public int compare(String a, String b) {
        if (a == null || b == null) {
            // Nulls sort first: compare(null, "a") is -1, and two nulls are equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return caseSensitive ? a.compareTo(b) : a.compareToIgnoreCase(b);
    }
}
