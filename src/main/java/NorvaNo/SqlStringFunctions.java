/*
 * Registers the dialect's text functions with a FunctionRegistry and holds the helpers behind
 * them. registerAll binds each name, or group of alias names, to a lambda through
 * SimpleSqlFunction.register, with the result type and the argument-count range. The lambdas turn
 * arguments into text or int through SimpleSqlFunction.text and integer and pass the longer cases
 * to the private helpers. rtrim is package-visible and also backs LEN and RTRIM.
 */
package NorvaNo;

import java.sql.Types;

/**
 * The text functions of the SQL dialect: lengths, case, trimming, padding, parts of a string,
 * searching and replacing, and joining (LTRIM is the formatter's, see {@link FormatterFunction}). Positions are 1-based as in SQL; a null argument gives a
 * null result unless the function says otherwise (CONCAT skips nulls).
 */
final class SqlStringFunctions {
    private SqlStringFunctions() {
    }

    /**
     * Each call passes the java.sql.Types result type, the smallest and largest argument count, a
     * flag that is true for every function except CONCAT and CONCAT_WS, the evaluating lambda, and
     * the names that share it.
     */
    static void registerAll(FunctionRegistry r) {
        SimpleSqlFunction.register(r, Types.VARCHAR, 1, 1, true, (c, a) -> SimpleSqlFunction.text(a[0]).toUpperCase(),
                "UPPER", "UCASE");
        SimpleSqlFunction.register(r, Types.VARCHAR, 1, 1, true, (c, a) -> SimpleSqlFunction.text(a[0]).toLowerCase(),
                "LOWER", "LCASE");
        // LEN counts after trailing whitespace is cut, so LEN('ab  ') is 2 while LENGTH of the
        // same text is 4.
        SimpleSqlFunction.register(r, Types.INTEGER, 1, 1, true, (c, a) -> rtrim(SimpleSqlFunction.text(a[0])).length(),
                "LEN");
        SimpleSqlFunction.register(r, Types.INTEGER, 1, 1, true, (c, a) -> SimpleSqlFunction.text(a[0]).length(),
                "LENGTH", "CHAR_LENGTH", "CHARACTER_LENGTH");
        SimpleSqlFunction.register(r, Types.VARCHAR, 1, 1, true, (c, a) -> rtrim(SimpleSqlFunction.text(a[0])),
                "RTRIM");
        SimpleSqlFunction.register(r, Types.VARCHAR, 1, 1, true, (c, a) -> SimpleSqlFunction.text(a[0]).trim(),
                "TRIM");
        SimpleSqlFunction.register(r, Types.VARCHAR, 1, 1, true, (c, a) -> new StringBuilder(SimpleSqlFunction.text(a[0])).reverse().toString(),
                "REVERSE");
        SimpleSqlFunction.register(r, Types.VARCHAR, 2, 3, true, (c, a) -> substring("SUBSTRING", a),
                "SUBSTRING", "SUBSTR", "MID");
        SimpleSqlFunction.register(r, Types.VARCHAR, 2, 2, true, (c, a) -> left("LEFT", a),
                "LEFT");
        SimpleSqlFunction.register(r, Types.VARCHAR, 2, 2, true, (c, a) -> right("RIGHT", a),
                "RIGHT");
        SimpleSqlFunction.register(r, Types.VARCHAR, 3, 3, true, (c, a) -> replace(a),
                "REPLACE");
        SimpleSqlFunction.register(r, Types.VARCHAR, 2, 2, true, (c, a) -> repeat("REPLICATE", a),
                "REPLICATE", "REPEAT");
        // SPACE reuses the REPLICATE helper with a single space as the text, so SPACE(3) gives
        // three spaces and a negative count gives null.
        SimpleSqlFunction.register(r, Types.VARCHAR, 1, 1, true, (c, a) -> repeat("SPACE", new Object[] {" ", a[0]}),
                "SPACE");
        SimpleSqlFunction.register(r, Types.VARCHAR, 2, 3, true, (c, a) -> pad("LPAD", a, true),
                "LPAD");
        SimpleSqlFunction.register(r, Types.VARCHAR, 2, 3, true, (c, a) -> pad("RPAD", a, false),
                "RPAD");
        // CHARINDEX and LOCATE take (find, text[, start]); a missing start is passed as null, so
        // indexOf begins at position 1.
        SimpleSqlFunction.register(r, Types.INTEGER, 2, 3, true, (c, a) -> indexOf("CHARINDEX", a[0], a[1], a.length > 2 ? a[2] : null),
                "CHARINDEX");
        SimpleSqlFunction.register(r, Types.INTEGER, 2, 3, true, (c, a) -> indexOf("LOCATE", a[0], a[1], a.length > 2 ? a[2] : null),
                "LOCATE");
        // INSTR takes (text, find), so the arguments are swapped into indexOf's order, and no
        // start position is allowed.
        SimpleSqlFunction.register(r, Types.INTEGER, 2, 2, true, (c, a) -> indexOf("INSTR", a[1], a[0], null),
                "INSTR");
        SimpleSqlFunction.register(r, Types.VARCHAR, 4, 4, true, (c, a) -> stuff(a),
                "STUFF");
        // The integer is narrowed to a 16-bit char, so a code above 65535 wraps: 65601 gives the
        // same character as 65.
        SimpleSqlFunction.register(r, Types.VARCHAR, 1, 1, true, (c, a) -> String.valueOf((char) SimpleSqlFunction.integer("CHAR", a[0])),
                "CHAR", "NCHAR");
        SimpleSqlFunction.register(r, Types.INTEGER, 1, 1, true, (c, a) -> {
            String s = SimpleSqlFunction.text(a[0]);
            // An empty text has no first code point, so the result is null instead of an
            // exception; a surrogate pair yields the full code point.
            return s.isEmpty() ? null : s.codePointAt(0);
        }, "UNICODE");
        // CONCAT and CONCAT_WS pass false as the flag and handle nulls in concat, which skips
        // them.
        SimpleSqlFunction.register(r, Types.VARCHAR, 1, 255, false, (c, a) -> concat(null, a, 0),
                "CONCAT");
        // A null separator makes the whole CONCAT_WS result null; otherwise the values start at
        // index 1.
        SimpleSqlFunction.register(r, Types.VARCHAR, 2, 255, false, (c, a) -> a[0] == null ? null : concat(SimpleSqlFunction.text(a[0]), a, 1),
                "CONCAT_WS");
        // STARTSWITH and ENDSWITH compare case-sensitively, unlike the position functions, which
        // lower-case both texts.
        SimpleSqlFunction.register(r, Types.BOOLEAN, 2, 2, true, (c, a) -> SimpleSqlFunction.text(a[0]).startsWith(SimpleSqlFunction.text(a[1])),
                "STARTSWITH");
        SimpleSqlFunction.register(r, Types.BOOLEAN, 2, 2, true, (c, a) -> SimpleSqlFunction.text(a[0]).endsWith(SimpleSqlFunction.text(a[1])),
                "ENDSWITH");
        r.register(new AsciiCharCode());
    }

    /**
     * Cuts only trailing characters that Character.isWhitespace accepts; an all-blank text becomes
     * empty.
     */
    static String rtrim(String s) {
        int i = s.length();
        while (i > 0 && Character.isWhitespace(s.charAt(i - 1))) {
            i--;
        }
        return s.substring(0, i);
    }

    /** SUBSTRING(text, start[, length]): start 1-based; a start before 1 shortens the length. */
    private static String substring(String name, Object[] a) throws Exception {
        String s = SimpleSqlFunction.text(a[0]);
        int start = SimpleSqlFunction.integer(name, a[1]);
        // The end is exclusive and computed as a long, so a start near Integer.MAX_VALUE plus a
        // length cannot overflow; without a length it runs to the end of the text.
        long end = a.length > 2 ? (long) start + SimpleSqlFunction.integer(name, a[2]) : Long.MAX_VALUE;
        if (a.length > 2 && SimpleSqlFunction.integer(name, a[2]) < 0) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "Invalid length parameter passed to the {0} function.", name);
        }
        // A start below 1 moves up to 1 but the end stays start + length, so SUBSTRING('hello', 0,
        // 3) takes positions 1 to 3 exclusive and gives 'he'.
        long from = Math.max(start, 1);
        long to = Math.min(end, (long) s.length() + 1);
        // A start past the end of the text, or a zero length, leaves from >= to and yields an
        // empty string.
        if (from >= to) {
            return "";
        }
        return s.substring((int) from - 1, (int) to - 1);
    }

    private static String left(String name, Object[] a) throws Exception {
        String s = SimpleSqlFunction.text(a[0]);
        int n = SimpleSqlFunction.integer(name, a[1]);
        if (n < 0) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "Invalid length parameter passed to the {0} function.", name);
        }
        // A count longer than the text returns the whole text.
        return s.substring(0, Math.min(n, s.length()));
    }

    private static String right(String name, Object[] a) throws Exception {
        String s = SimpleSqlFunction.text(a[0]);
        int n = SimpleSqlFunction.integer(name, a[1]);
        if (n < 0) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "Invalid length parameter passed to the {0} function.", name);
        }
        // RIGHT('hello', 2) starts at index 3 and gives 'lo'; a count beyond the length clamps the
        // start to 0.
        return s.substring(Math.max(0, s.length() - n));
    }

    private static String replace(Object[] a) {
        String s = SimpleSqlFunction.text(a[0]);
        String find = SimpleSqlFunction.text(a[1]);
        // An empty search text returns the input unchanged, since String.replace with an empty
        // target would insert the replacement between every character.
        if (find.isEmpty()) {
            return s;
        }
        return s.replace(find, SimpleSqlFunction.text(a[2]));
    }

    private static String repeat(String name, Object[] a) throws Exception {
        int n = SimpleSqlFunction.integer(name, a[1]);
        // A negative count gives null rather than the exception String.repeat would throw.
        if (n < 0) {
            return null;
        }
        return SimpleSqlFunction.text(a[0]).repeat(n);
    }

    /** LPAD/RPAD(text, length[, fill]): padded with the fill (a space by default) or cut to length. */
    private static String pad(String name, Object[] a, boolean leftSide) throws Exception {
        String s = SimpleSqlFunction.text(a[0]);
        int n = SimpleSqlFunction.integer(name, a[1]);
        String fill = a.length > 2 ? SimpleSqlFunction.text(a[2]) : " ";
        if (n < 0) {
            return null;
        }
        // A text at least as long as the target is cut to its first n characters, whichever side
        // is being padded.
        if (s.length() >= n) {
            return s.substring(0, n);
        }
        // An empty fill could never reach the length, so the text comes back unpadded and shorter
        // than n.
        if (fill.isEmpty()) {
            return s;
        }
        StringBuilder padding = new StringBuilder();
        // The fill is repeated until it is long enough and then cut: LPAD('ab', 5, 'xy') builds
        // 'xyxy', cuts it to 'xyx' and returns 'xyxab'.
        while (padding.length() < n - s.length()) {
            padding.append(fill);
        }
        padding.setLength(n - s.length());
        return leftSide ? padding + s : s + padding;
    }

    /** The 1-based position of find in text from the start position on; 0 when not found. */
    private static int indexOf(String name, Object find, Object text, Object start) throws Exception {
        String f = SimpleSqlFunction.text(find);
        String s = SimpleSqlFunction.text(text);
        int from = start == null ? 1 : Math.max(1, SimpleSqlFunction.integer(name, start));
        // A start more than one past the end finds nothing; a start equal to length + 1 still
        // matches an empty find at the end.
        if (from > s.length() + 1) {
            return 0;
        }
        // Both texts are lower-cased for a case-insensitive search and the 0-based index is
        // converted: CHARINDEX('B', 'abcb', 3) searches from index 2, finds 3 and returns 4, while
        // a miss gives -1 + 1 = 0.
        return s.toLowerCase().indexOf(f.toLowerCase(), from - 1) + 1;
    }

    /** STUFF(text, start, length, insert): deletes length characters at start and inserts there. */
    private static String stuff(Object[] a) throws Exception {
        String s = SimpleSqlFunction.text(a[0]);
        int start = SimpleSqlFunction.integer("STUFF", a[1]);
        int length = SimpleSqlFunction.integer("STUFF", a[2]);
        // A start outside the text or a negative length gives null; because start must be at most
        // the length, text cannot be inserted after the last character.
        if (start < 1 || start > s.length() || length < 0) {
            return null;
        }
        // The deleted span stops at the end of the text: STUFF('abcdef', 2, 3, 'XY') keeps 'a',
        // inserts 'XY' and resumes at index 4, giving 'aXYef'.
        int end = Math.min(s.length(), start - 1 + length);
        return s.substring(0, start - 1) + SimpleSqlFunction.text(a[3]) + s.substring(end);
    }

    /** The texts of the arguments from the given one on, nulls skipped, joined by the separator. */
    private static String concat(String separator, Object[] a, int from) {
        // The separator goes only between kept values, so CONCAT_WS('-', 'a', NULL, 'b') gives
        // 'a-b'; when every value is null the result is an empty string.
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (int i = from; i < a.length; i++) {
            if (a[i] == null) {
                continue;
            }
            if (!first && separator != null) {
                sb.append(separator);
            }
            sb.append(SimpleSqlFunction.text(a[i]));
            first = false;
        }
        return sb.toString();
    }
}
