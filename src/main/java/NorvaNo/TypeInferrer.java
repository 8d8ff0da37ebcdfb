package NorvaNo;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Infers the type of columns from the values seen in them. Each value is classified (boolean,
 * integer, long, double, decimal, currency, date, datetime, time or string) and the column type
 * widens to hold every value seen: integer, long, double and decimal widen to the larger number
 * type, currency takes numbers in, date and datetime widen to datetime, and anything else that
 * disagrees makes the column a string. Empty and null values do not change a type; a column with
 * no value is a string. The inferrer also keeps each column's size (the longest value of a
 * string, the precision of a number).
 */
public class TypeInferrer {
    /**
     * No leading zeros: "007" fails here and in looksNumeric, so it stays text.
     */
    private static final Pattern INTEGER = Pattern.compile("[-+]?(0|[1-9][0-9]*)");
    private static final Pattern ISO_DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Pattern ISO_DATETIME = Pattern.compile(
            "\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}(:\\d{2}(\\.\\d{1,9})?)?(Z|[+-]\\d{2}(:?\\d{2})?)?");
    private static final Pattern ISO_TIME = Pattern.compile("\\d{2}:\\d{2}(:\\d{2}(\\.\\d{1,9})?)?");
    private static final Pattern CURRENCY = Pattern.compile("[-+]?[$\u20ac\u00a3\u00a5]\\s?[-+]?[0-9][0-9,]*(\\.[0-9]+)?|[-+]?[0-9][0-9,]*(\\.[0-9]+)?\\s?[$\u20ac\u00a3\u00a5]");
    private static final String[] PLATFORM_DATETIMES = {"EEE, dd MMM yyyy HH:mm:ss zzz", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy hh:mm:ss a"};
    private static final String[] PLATFORM_DATES = {"MM/dd/yyyy"};

    private static final int DEFAULT_STRING_SIZE = 2000;

    private final ParserSettings settings;
    private final char decimalSeparator;
    private final HashMap<String, String> types = new HashMap<String, String>();
    private final HashMap<String, Integer> lengths = new HashMap<String, Integer>();

    public TypeInferrer(ParserSettings settings) {
        this.settings = settings == null ? ParserSettings.create() : settings;
        // A tag such as "de_DE" becomes "de-DE", which gives ',' as separator.
        if (!StringUtil.isNullOrEmpty(this.settings.culture)) {
            decimalSeparator = DecimalFormatSymbols.getInstance(Locale.forLanguageTag(this.settings.culture.replace('_', '-'))).getDecimalSeparator();
        } else {
            decimalSeparator = '.';
        }
    }

    /** Takes a value of the column into account and returns the column's type so far. */
    public String inferType(String column, String value) {
        // The length is taken before trimming and even for blank values, so blanks can raise the
        // size but never the type.
        if (value != null) {
            int len = value.length();
            Integer old = lengths.get(column);
            if (old == null || len > old) {
                lengths.put(column, len);
            }
        }
        String current = types.get(column);
        // A blank first value returns "string" without storing it, so the first real value still
        // sets the type.
        if (value == null || value.trim().length() == 0) {
            if (current == null) {
                return "string";
            }
            return current;
        }
        // With detection off, every non-blank value is a string.
        String type = settings.detectTypes ? classify(value.trim()) : "string";
        String merged = current == null ? type : widen(current, type);
        types.put(column, merged);
        return merged;
    }

    /** Same as {@link #inferType(String, String)}. */
    public String detectType(String column, String value) {
        return inferType(column, value);
    }

    /** Same as {@link #inferType(String, String)}, for callers that do not need the type. */
    public void addValue(String column, String value) {
        inferType(column, value);
    }

    /** Fixes the column's type; later values can only widen it. */
    public void setType(String column, String type) {
        // Nothing checks the type given; later values widen from it through widen.
        types.put(column, type);
    }

    /** The column's type so far; "string" for a column without values. */
    public String getType(String column) {
        String t = types.get(column);
        return t == null ? "string" : t;
    }

    /**
     * The column's size: for strings the longest value (at least 2000), for numbers their
     * precision, 0 for the types that have no size.
     */
    public int getSize(String column) {
        String t = getType(column);
        int len = lengths.containsKey(column) ? lengths.get(column) : 0;
        switch (t) {
            case "string":
                // For a string column the longest value is 2500 gives 2500, and 12 gives 2000.
                return Math.max(DEFAULT_STRING_SIZE, len);
            case "integer":
                return 10;
            case "long":
                return 19;
            case "double":
                return 15;
            case "decimal":
            case "currency":
                // Decimal and currency get at least 38, more when a value's text is longer.
                return Math.max(len, 38);
            default:
                return len;
        }
    }

    /** Same as {@link #getSize(String)}. */
    public int getLength(String column) {
        return getSize(column);
    }

    private String classify(String v) {
        String t = rawClass(v);
        // a left-out type is reported as the next wider one
        while (settings.ignoredTypes.contains(t) && !t.equals("string")) {
            t = wider(t);
        }
        return t;
    }

    private static String wider(String t) {
        switch (t) {
            case "integer": return "long";
            case "long": return "double";
            case "double": return "decimal";
            case "date": return "datetime";
            default: return "string";
        }
    }

    private String rawClass(String v) {
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) {
            return "boolean";
        }
        if (INTEGER.matcher(v).matches()) {
            try {
                // A value beyond the long range throws here and is reported as decimal.
                // "3000000000" is long; a 20-digit value is decimal.
                long l = Long.parseLong(v.startsWith("+") ? v.substring(1) : v);
                return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? "integer" : "long";
            } catch (NumberFormatException e) {
                return "decimal";
            }
        }
        // The culture's separator becomes '.' so BigDecimal can parse "1,5" in a comma culture.
        String n = decimalSeparator == '.' ? v : v.replace(decimalSeparator, '.');
        if (looksNumeric(n)) {
            try {
                BigDecimal d = new BigDecimal(n);
                // Precision is the count of significant digits: "3.14" has 3 and is double, while
                // "1234567890.1234567" has 17 and is decimal.
                return d.precision() > 15 ? "decimal" : "double";
            } catch (NumberFormatException e) {
                // not a number after all
            }
        }
        if (settings.detectCurrency && CURRENCY.matcher(v).matches()) {
            return "currency";
        }
        // Configured formats are tried before the ISO and platform shapes, so they win.
        if (matchesFormats(v, settings.dateFormats)) {
            return "date";
        }
        if (matchesFormats(v, settings.timeFormats)) {
            return "time";
        }
        // The strict parse rejects an ISO-shaped date whose month or day is out of range.
        if (ISO_DATE.matcher(v).matches() && validDate(v, "yyyy-MM-dd")) {
            return "date";
        }
        // ISO datetime and time are matched by shape alone.
        if (ISO_DATETIME.matcher(v).matches()) {
            return "datetime";
        }
        if (ISO_TIME.matcher(v).matches()) {
            return "time";
        }
        if (settings.platformDateTimeParsing) {
            if (matchesFormats(v, PLATFORM_DATETIMES)) {
                return "datetime";
            }
            if (matchesFormats(v, PLATFORM_DATES)) {
                return "date";
            }
        }
        return "string";
    }

    /**
     * Only the characters are screened here; BigDecimal decides the rest, and a failure falls
     * through to the other classes.
     */
    private static boolean looksNumeric(String v) {
        if (v.isEmpty()) {
            return false;
        }
        char c = v.charAt(0);
        if (!(Character.isDigit(c) || c == '-' || c == '+' || c == '.')) {
            return false;
        }
        for (int i = 0; i < v.length(); i++) {
            char x = v.charAt(i);
            if (!(Character.isDigit(x) || x == '.' || x == 'e' || x == 'E' || x == '-' || x == '+')) {
                return false;
            }
        }
        // a leading zero before more digits ("007") is text, not a number
        String digits = v.startsWith("-") || v.startsWith("+") ? v.substring(1) : v;
        return !(digits.length() > 1 && digits.charAt(0) == '0' && Character.isDigit(digits.charAt(1)));
    }

    private static boolean matchesFormats(String v, String[] formats) {
        if (formats == null) {
            return false;
        }
        for (String f : formats) {
            if (!StringUtil.isNullOrEmpty(f) && validDate(v, f.trim())) {
                return true;
            }
        }
        return false;
    }

    private static boolean validDate(String v, String format) {
        try {
            // Locale.US keeps month and day names English whatever the culture. Strict parsing
            // stops out-of-range fields from rolling over.
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            sdf.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            // The whole value must be consumed, so trailing text fails; an invalid pattern also
            // returns false.
            return sdf.parse(v, pos) != null && pos.getIndex() == v.length();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * -1 for every non-number, so widen compares ranks only when both sides are numbers.
     */
    private static int rank(String t) {
        switch (t) {
            case "integer": return 1;
            case "long": return 2;
            case "double": return 3;
            case "decimal": return 4;
            case "currency": return 5;
            default: return -1;
        }
    }

    private static String widen(String a, String b) {
        if (a.equals(b)) {
            return a;
        }
        if (a.equals("string") || b.equals("string")) {
            return "string";
        }
        int ra = rank(a);
        int rb = rank(b);
        if (ra > 0 && rb > 0) {
            // Currency ranks highest: integer with currency gives currency, and double with
            // decimal gives decimal.
            return ra >= rb ? a : b;
        }
        // Only date and datetime merge; any other mix, such as boolean with integer or time with
        // date, becomes string.
        if ((a.equals("date") && b.equals("datetime")) || (a.equals("datetime") && b.equals("date"))) {
            return "datetime";
        }
        return "string";
    }
}
