/*
 * Orders and matches plain Java values by trying a fixed series of rules in compare: nulls, two
 * numbers, two timestamps, milliseconds for dates and times, booleans, decimals for a number
 * against another value, byte arrays, and finally text. matches handles date range keywords and
 * the null-aware operators itself and otherwise maps each operator onto compare, like or a
 * substring test. LIKE patterns become regular expressions and are kept in a shared cache of at
 * most 256 entries.
 */
package NorvaNo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Compares plain Java values the way SQL does: numbers by value whatever their class, a number
 * and a numeric string as numbers, dates and times by instant (a string is read as a date when
 * compared with one), booleans with booleans or with 1/0 and true/false text, anything else by
 * its text. Nulls sort first; a comparison with null (other than through
 * {@link Operator#NOT_DISTINCT_FROM} or {@link Operator#DISTINCT_FROM}) does not match.
 */
public class ValueComparator implements Comparator<Object> {

    /**
     * Used only by the final text rule in compare; LIKE and CONTAINS in matches ignore it.
     */
    private final boolean caseSensitive;

    /** Text compares case-sensitively. */
    public ValueComparator() {
        this(true);
    }

    public ValueComparator(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /** Orders two values: negative, zero or positive. Nulls come first. */
    @Override
    public int compare(Object a, Object b) {
        if (a == null || b == null) {
            // Null is below any value: (null, 5) gives -1, (5, null) gives 1 and two nulls give 0.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return compareNumbers((Number) a, (Number) b);
        }
        // Two timestamps use their own ordering before the millisecond rule below, which would
        // drop anything finer than a millisecond.
        if (a instanceof TimestampValue && b instanceof TimestampValue) {
            return ((TimestampValue) a).compareTo((TimestampValue) b);
        }
        // When one side is a date or time, both sides must convert to milliseconds (a string goes
        // through Clock.parse); if either fails, the later rules are tried instead.
        if (isTemporal(a) || isTemporal(b)) {
            Long ma = toMillis(a);
            Long mb = toMillis(b);
            if (ma != null && mb != null) {
                return Long.compare(ma, mb);
            }
        }
        // true against "1" gives 0, and true against 0 gives a positive result; text other than
        // true, false, 1 or 0 skips this rule.
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean ba = toBoolean(a);
            Boolean bb = toBoolean(b);
            if (ba != null && bb != null) {
                return Boolean.compare(ba, bb);
            }
        }
        // A number against a string such as "10" is compared as decimals when both convert;
        // otherwise the text rule decides.
        if (a instanceof Number || b instanceof Number) {
            BigDecimal da = ValueMath.toDecimal(a);
            BigDecimal db = ValueMath.toDecimal(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.compare((byte[]) a, (byte[]) b);
        }
        String sa = ValueMath.toText(a);
        String sb = ValueMath.toText(b);
        return caseSensitive ? sa.compareTo(sb) : sa.compareToIgnoreCase(sb);
    }

    /** True when the two values satisfy the operator (=, <>, <, <=, >, >=, LIKE, IS DISTINCT ...). */
    public boolean matches(Object a, Object b, Operator op) {
        // Only a keyword on the right side with one of these four operators takes this path, and a
        // null left value never matches, even for NOT_EQUAL.
        if (b instanceof DateRangeKeyword && (op == Operator.EQUAL || op == Operator.NOT_EQUAL || op == Operator.IN
                || op == Operator.NOT_IN)) {
            // a date range keyword: = holds within the range, <> outside it
            boolean in = ((DateRangeKeyword) b).contains(a, this);
            return a != null && (op == Operator.EQUAL || op == Operator.IN ? in : !in);
        }
        switch (op) {
            case NOT_DISTINCT_FROM:
                // Two nulls count as equal here, so DISTINCT_FROM below gives true for null
                // against 5 and false for null against null.
                return (a == null && b == null) || (a != null && b != null && compare(a, b) == 0);
            case DISTINCT_FROM:
                return !matches(a, b, Operator.NOT_DISTINCT_FROM);
            default:
                break;
        }
        // Past this point any null operand fails every operator, including NOT_EQUAL and NOT_LIKE.
        if (a == null || b == null) {
            return false;
        }
        switch (op) {
            case EQUAL:
            case IS:
            case IN:
                return compare(a, b) == 0;
            case NOT_EQUAL:
            case IS_NOT:
            case NOT_IN:
                return compare(a, b) != 0;
            case BIGGER:
                return compare(a, b) > 0;
            case BIGGER_EQUAL:
                return compare(a, b) >= 0;
            case SMALLER:
                return compare(a, b) < 0;
            case SMALLER_EQUAL:
                return compare(a, b) <= 0;
            case LIKE:
                // LIKE is always matched ignoring case, whatever caseSensitive says.
                return like(ValueMath.toText(a), ValueMath.toText(b), false);
            case NOT_LIKE:
                return !like(ValueMath.toText(a), ValueMath.toText(b), false);
            case CONTAINS:
                // A plain substring test after lower-casing both sides; % and _ have no special
                // meaning here.
                return ValueMath.toText(a).toLowerCase().contains(ValueMath.toText(b).toLowerCase());
            default:
                return false;
        }
    }

    /**
     * SQL LIKE: % matches any run of characters, _ one character, [abc] and [a-c] one of a set
     * ([^abc] one not in it).
     */
    public static boolean like(String value, String pattern, boolean caseSensitive) {
        if (value == null || pattern == null) {
            return false;
        }
        // The flag prefix keeps the same pattern compiled with and without case apart, as in "0a%"
        // and "1a%".
        String key = (caseSensitive ? "1" : "0") + pattern;
        Pattern compiled;
        synchronized (PATTERNS) {
            compiled = PATTERNS.get(key);
        }
        // Compiling happens outside the lock, so two threads may compile the same pattern; both
        // results are equal and the later put replaces the earlier.
        if (compiled == null) {
            compiled = compileLike(pattern, caseSensitive);
            synchronized (PATTERNS) {
                PATTERNS.put(key, compiled);
            }
        }
        return compiled.matcher(value).matches();
    }

    /** The most recently used LIKE patterns, compiled. */
    private static final java.util.Map<String, Pattern> PATTERNS = new java.util.LinkedHashMap<String, Pattern>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<String, Pattern> eldest) {
            // The map keeps access order, so when a put brings it to 257 entries the least
            // recently used one is dropped, leaving 256.
            return size() > 256;
        }
    };

    private static Pattern compileLike(String pattern, boolean caseSensitive) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else if (c == '[') {
                int close = pattern.indexOf(']', i + 1);
                // A bracket needs a closing ] at least one character later to form a set; "[]" or
                // an unclosed "[" is matched as a literal [.
                if (close > i + 1) {
                    String set = pattern.substring(i + 1, close);
                    boolean negated = set.startsWith("^");
                    if (negated) {
                        set = set.substring(1);
                    }
                    re.append(negated ? "[^" : "[");
                    for (char s : set.toCharArray()) {
                        // Backslash, ], ^, [ and & are escaped so they stay literal inside the
                        // Java class, while - is left alone so ranges such as a-c still work.
                        if ("\\]^[&".indexOf(s) >= 0) {
                            re.append('\\');
                        }
                        re.append(s);
                    }
                    re.append(']');
                    i = close;
                } else {
                    re.append("\\[");
                }
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // DOTALL lets % and _ cross line breaks; because like uses matches, the whole value must
        // fit, so "ab%" matches "abc" but not "xabc".
        int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return Pattern.compile(re.toString(), flags);
    }

    private static int compareNumbers(Number a, Number b) {
        // Doubles are used only when a floating side is NaN or infinite, which BigDecimal cannot
        // hold, and Double.compare then puts NaN above positive infinity; all other pairs are
        // compared as decimals.
        if (isFloating(a) || isFloating(b)) {
            double da = a.doubleValue();
            double db = b.doubleValue();
            if (Double.isNaN(da) || Double.isNaN(db) || Double.isInfinite(da) || Double.isInfinite(db)) {
                return Double.compare(da, db);
            }
        }
        return ValueMath.toDecimal(a).compareTo(ValueMath.toDecimal(b));
    }

    private static boolean isFloating(Number n) {
        return n instanceof Double || n instanceof Float;
    }

    private static boolean isTemporal(Object o) {
        return o instanceof Clock || o instanceof Date || o instanceof TimestampValue;
    }

    /** Milliseconds since 1970 of a date-like value, or null when it is not one. */
    static Long toMillis(Object o) {
        if (o instanceof Clock) {
            return ((Clock) o).getTimeInMillis();
        }
        if (o instanceof Date) {
            return ((Date) o).getTime();
        }
        if (o instanceof TimestampValue) {
            return ((TimestampValue) o).toInstant().toEpochMilli();
        }
        if (o instanceof String) {
            try {
                return Clock.parse((String) o).getTimeInMillis();
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    private static Boolean toBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        String s = ValueMath.toText(o).trim();
        if (s.equalsIgnoreCase("true") || s.equals("1")) {
            return Boolean.TRUE;
        }
        if (s.equalsIgnoreCase("false") || s.equals("0")) {
            return Boolean.FALSE;
        }
        return null;
    }
}
