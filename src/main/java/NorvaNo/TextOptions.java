package NorvaNo;

/**
 * Choices of the text sources that take one of several modes, read from the item's attributes.
 */
public final class TextOptions
{
    /**
     * Holds only enums and static helpers; never instantiated.
     */
    private TextOptions()
    {
    }

    /** What to do with a row that has fewer values than the table has columns. */
    public enum IncompleteRowMode
    {
        /** The row is kept; missing values are empty. */
        INCLUDE,
        /** The row is left out. */
        IGNORE,
        /** Reading stops with an error naming the row. */
        ERROR
    }

    /** Which white space is cut from unquoted values. */
    public enum TrimSpacesMode
    {
        NONE, LEADING, TRAILING, BOTH
    }

    /**
     * The TrimSpaces attribute: true or both, leading, trailing; anything else (false, none,
     * empty) is none.
     */
    public static TrimSpacesMode parseTrimSpaces(String value)
    {
        // Matching ignores case and surrounding spaces; null counts as empty and so gives NONE.
        String v = value == null ? "" : value.trim().toLowerCase();
        switch (v)
        {
            case "true":
            case "both":
                return TrimSpacesMode.BOTH;
            case "leading":
            // start and end are taken as synonyms of leading and trailing.
            case "start":
                return TrimSpacesMode.LEADING;
            case "trailing":
            case "end":
                return TrimSpacesMode.TRAILING;
            default:
                return TrimSpacesMode.NONE;
        }
    }

    /**
     * The IgnoreIncompleteRows attribute: true (or ignore, skip) leaves such rows out, error
     * stops; anything else keeps them.
     */
    public static IncompleteRowMode parseIncompleteRows(String value)
    {
        // Null counts as empty, so a missing attribute keeps incomplete rows.
        String v = value == null ? "" : value.trim().toLowerCase();
        switch (v)
        {
            // Only the listed words leave rows out; false or any unknown word gives INCLUDE.
            case "true":
            case "ignore":
            case "skip":
                return IncompleteRowMode.IGNORE;
            case "error":
            case "fail":
                return IncompleteRowMode.ERROR;
            default:
                return IncompleteRowMode.INCLUDE;
        }
    }

    /** Cuts white space from the value as the mode says. */
    public static String trim(String value, TrimSpacesMode mode)
    {
        // A null mode counts as NONE, and the same string is given back.
        if (value == null || mode == null || mode == TrimSpacesMode.NONE)
        {
            return value;
        }
        int start = 0;
        int end = value.length();
        if (mode == TrimSpacesMode.LEADING || mode == TrimSpacesMode.BOTH)
        {
            // The test is Character.isWhitespace, not the rule of String.trim, which cuts every
            // character up to space.
            while (start < end && Character.isWhitespace(value.charAt(start)))
            {
                start++;
            }
        }
        if (mode == TrimSpacesMode.TRAILING || mode == TrimSpacesMode.BOTH)
        {
            // Stopping at start means an all-space value in BOTH mode yields "" without crossing
            // over. For "  a  " in BOTH mode, start is 2 and end is 3, giving "a".
            while (end > start && Character.isWhitespace(value.charAt(end - 1)))
            {
                end--;
            }
        }
        return value.substring(start, end);
    }
}
