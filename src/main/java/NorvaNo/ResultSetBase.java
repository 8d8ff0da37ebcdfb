package NorvaNo;

import java.math.BigDecimal;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Base64;

/**
 * Base of results whose values arrive as text (the attributes a script pushes). {@link #initialize()}
 * prepares one {@link Converter} per column that turns a text into the value of a
 * java.sql.Types type; it reads from the connection whether failed conversions give null
 * (IgnoreTypeErrors, ReplaceInvalidValuesWithNull, ReplaceInvalidTypesWithNull, and
 * ReplaceInvalidDatesWithNull for date and time types) and whether values are kept out of error
 * messages (HideCustomerDataInExceptions).
 */
public abstract class ResultSetBase implements Result {
    /**
     * Source of the conversion settings and the logger. When it is null, initialize() reads no
     * settings.
     */
    protected final HttpConnection connection;
    protected ResultListener listener;
    protected Column[] columns = new Column[0];
    protected Converter[] converters = new Converter[0];
    /** When set, close() leaves the rows in place. */
    protected boolean keepOpen;
    /** When set, values are kept out of error messages. */
    protected boolean hideValues;
    protected LoggerBase logger;
    private boolean ignoreTypeErrors;
    private boolean ignoreDateErrors;
    private boolean closed;

    protected ResultSetBase(HttpConnection connection, ResultListener listener) {
        this.connection = connection;
        this.listener = listener;
    }

    /**
     * Prepares the converters for the current columns and reads the conversion settings of the
     * connection. Call it once the columns are known, before values are read.
     */
    public void initialize() throws Exception {
        Column[] cols = getColumns();
        // getColumns() may give null. That counts as no columns, so converters becomes an empty
        // array, never null.
        int n = cols == null ? 0 : cols.length;
        converters = new Converter[n];
        for (int i = 0; i < n; i++) {
            // One converter per column, in column order, so converters[i] belongs to
            // getColumns()[i].
            converters[i] = new Converter(cols[i]);
        }
        // Without a connection the settings below keep their previous values (false on a new
        // object) and logger is not set.
        if (connection != null) {
            hideValues = connection.getBoolSetting("HideCustomerDataInExceptions", false);
            // Any one of these three settings makes failed conversions give null for every type,
            // dates included.
            ignoreTypeErrors = connection.getBoolSetting("IgnoreTypeErrors", false)
                    || connection.getBoolSetting("ReplaceInvalidValuesWithNull", false)
                    || connection.getBoolSetting("ReplaceInvalidTypesWithNull", false);
            ignoreDateErrors = connection.getBoolSetting("ReplaceInvalidDatesWithNull", false);
            logger = connection.getLogger();
        }
        // Reopens the result, so the next close() tells the listener again.
        closed = false;
    }

    /** True when a value that cannot be converted to the type gives null instead of an error. */
    protected boolean ignoresConversionErrors(int sqlType) {
        // The general setting wins over the date setting. With it on, date and time types give
        // null as well.
        if (ignoreTypeErrors) {
            return true;
        }
        switch (sqlType) {
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return ignoreDateErrors;
            default:
                return false;
        }
    }

    /** Moves to the row before the current one; false when there is none. */
    public abstract boolean previous() throws Exception;

    /** True when the given 0-based row has been read already. */
    public abstract boolean hasRecord(int row) throws Exception;

    /** The largest number of rows the result gives; -1 for no limit. */
    public abstract int getMaxRows() throws Exception;

    /** 0-based number of the current row; -1 before the first. */
    public abstract int getRow() throws Exception;

    @Override
    public int getIndex() throws Exception {
        return getRow();
    }

    @Override
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /** Tells the listener, once, that the result is complete. */
    @Override
    public void close() throws Exception {
        // The flag makes repeated close() calls tell the listener only once. Only initialize()
        // resets it.
        if (!closed) {
            closed = true;
            if (listener != null) {
                listener.onResult(this);
            }
        }
    }

    /**
     * Turns the text of a value into a value of a java.sql.Types type. Numbers are read with a
     * point as decimal separator, booleans from true/false/yes/no/on/off/1/0, dates and times from
     * ISO-8601 text (a space may stand for the "T"), binary values from base64. Types without a
     * special reading give the text itself.
     */
    public static class Converter {
        private final Column column;

        public Converter(Column column) {
            this.column = column;
        }

        public Column getColumn() {
            return column;
        }

        /**
         * The value of text as the given type. For DECIMAL and NUMERIC a scale of 0 or more rounds
         * to that many digits; for text types a size of more than 0 cuts the text to that length.
         * Throws when the text does not read as the type.
         */
        public Object convert(String text, int sqlType, int scale) throws Exception {
            // A missing value gives null for every type. Blank text also gives null for numbers,
            // booleans, dates and times, but not for text or binary types.
            if (text == null) {
                return null;
            }
            String t = text.trim();
            switch (sqlType) {
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGVARCHAR:
                case Types.LONGNVARCHAR:
                case Types.CLOB:
                case Types.NCLOB:
                    // Text types keep the untrimmed text and use scale as the largest length:
                    // "abcdef" with 3 gives "abc". A scale of 0 or less keeps it whole.
                    return scale > 0 && text.length() > scale ? text.substring(0, scale) : text;
                case Types.INTEGER:
                    // Reading through BigDecimal accepts "12.0" and "1.2E1" as 12. "12.5", or a
                    // value outside the range, throws ArithmeticException instead of being cut.
                    return t.isEmpty() ? null : Integer.valueOf(new BigDecimal(t).intValueExact());
                case Types.SMALLINT:
                    return t.isEmpty() ? null : Short.valueOf(new BigDecimal(t).shortValueExact());
                case Types.TINYINT:
                    return t.isEmpty() ? null : Byte.valueOf(new BigDecimal(t).byteValueExact());
                case Types.BIGINT:
                    return t.isEmpty() ? null : Long.valueOf(new BigDecimal(t).longValueExact());
                case Types.DOUBLE:
                case Types.FLOAT:
                    // Only a point is read as the decimal separator. Text such as "1,5" throws
                    // NumberFormatException.
                    return t.isEmpty() ? null : Double.valueOf(t);
                case Types.REAL:
                    return t.isEmpty() ? null : Float.valueOf(t);
                case Types.DECIMAL:
                case Types.NUMERIC: {
                    if (t.isEmpty()) {
                        return null;
                    }
                    BigDecimal d = new BigDecimal(t);
                    // Rounds only when the text has more digits than the scale: "1.235" with 2
                    // gives 1.24, "1.2" with 2 stays 1.2, and a negative scale keeps every digit.
                    return scale >= 0 && d.scale() > scale ? d.setScale(scale, java.math.RoundingMode.HALF_UP) : d;
                }
                case Types.BIT:
                case Types.BOOLEAN:
                    return t.isEmpty() ? null : Boolean.valueOf(toBoolean(t));
                case Types.DATE:
                    // Offsets are moved to the system zone first, so the date kept can differ from
                    // the one written in the text.
                    return t.isEmpty() ? null : java.sql.Date.valueOf(toDateTime(t).toLocalDate());
                case Types.TIME:
                    return t.isEmpty() ? null : java.sql.Time.valueOf(toTime(t));
                case Types.TIMESTAMP:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    return t.isEmpty() ? null : java.sql.Timestamp.valueOf(toDateTime(t));
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                    // There is no empty check here: blank text gives an empty array, and text that
                    // is not base64 throws IllegalArgumentException.
                    return Base64.getDecoder().decode(t);
                default:
                    return text;
            }
        }

        private static boolean toBoolean(String t) throws Exception {
            switch (t.toLowerCase()) {
                case "true":
                case "yes":
                case "on":
                case "1":
                // "-1" also reads as true. Any other number throws.
                case "-1":
                    return true;
                case "false":
                case "no":
                case "off":
                case "0":
                    return false;
                default:
                    throw new IllegalArgumentException("'" + t + "' is not a boolean value.");
            }
        }

        /**
         * Reads a date, a date-time or a date-time with offset (ISO-8601, or month/day/year with an
         * optional time); offsets are moved to local time.
         */
        static LocalDateTime toDateTime(String t) {
            // The ISO parsers need a "T" between date and time. This lets "yyyy-MM-dd HH:mm:ss"
            // text be read too.
            String s = t.replace(' ', 'T');
            try {
                // The offset form is tried first, then a named zone, then no zone. Each failure
                // falls through to the next reading.
                return OffsetDateTime.parse(s).atZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalDateTime();
            } catch (DateTimeParseException ex) {
                // not with an offset
            }
            try {
                return ZonedDateTime.parse(s).withZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalDateTime();
            } catch (DateTimeParseException ex) {
                // not with a zone
            }
            try {
                return LocalDateTime.parse(s);
            } catch (DateTimeParseException ex) {
                // not a date-time
            }
            // A trailing "Z" left after the readings above is dropped before the date-only
            // reading.
            if (s.endsWith("Z")) {
                s = s.substring(0, s.length() - 1);
            }
            // Matched against t rather than s, because the pattern needs the space between date
            // and time that s has replaced.
            if (US_DATE.matcher(t).matches()) {
                // the month/day/year form the CSV writer uses when DateStringFormat is not set
                java.time.temporal.TemporalAccessor d = DateTimeFormatter.ofPattern("M/d/yyyy[ H:mm[:ss]]").parse(t.trim());
                // A date with no time part gives midnight.
                return LocalDate.from(d).atTime(d.isSupported(java.time.temporal.ChronoField.HOUR_OF_DAY)
                        ? LocalTime.from(d) : LocalTime.MIDNIGHT);
            }
            // Last reading: only the first 10 characters are read as yyyy-MM-dd, so any time that
            // did not read above is dropped and midnight is used. Other text throws
            // DateTimeParseException.
            return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s, DateTimeFormatter.ISO_LOCAL_DATE)
                    .atStartOfDay();
        }

        /**
         * One or two digit month and day, a four digit year, and an optional H:mm or H:mm:ss time
         * after a single space.
         */
        private static final java.util.regex.Pattern US_DATE =
                java.util.regex.Pattern.compile("\\s*\\d{1,2}/\\d{1,2}/\\d{4}( \\d{1,2}:\\d{2}(:\\d{2})?)?\\s*");

        private static LocalTime toTime(String t) {
            try {
                // A plain time such as "13:45" or "13:45:30" reads directly. Anything else is read
                // as a date-time and its time kept, so a bare date gives midnight.
                return LocalTime.parse(t);
            } catch (DateTimeParseException ex) {
                return toDateTime(t).toLocalTime();
            }
        }
    }
}
