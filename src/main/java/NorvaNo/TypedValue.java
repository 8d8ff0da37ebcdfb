package NorvaNo;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Represents a strongly typed value, with helper methods for appropriate
 * conversions. If the value is already typed, simply use one of the getXXX
 * methods to return the typed value. If it is a String-typed value, then use
 * the constructor to detect its type.
 */
public final class TypedValue implements DeepCloneable {

    public static final DateTimeFormats DEFAULT_FORMAT =
            new DateTimeFormats("yyyy-MM-dd'T'HH:mm:ss.fffzzz", null, null, null);

    /**
     * These shared instances are handed out by the static accessors, so callers must not change
     * them.
     */
    private static TypedValue NULL_VALUE = new TypedValue(ValueType.NULL, "NULL");

    private static TypedValue EMPTY_STRING_VALUE = new TypedValue(ValueType.STRING, "");

    private static final TypedValue TRUE_VALUE = new TypedValue(ValueType.BOOLEAN, "TRUE");

    private static final TypedValue FALSE_VALUE = new TypedValue(ValueType.BOOLEAN, "FALSE");

    /**
     * The originating SQL type.
     */
    private int sqlType;

    /**
     * The current value.
     */
    private Object value;

    /**
     * The primitive value type.
     */
    private ValueType valueType;

    /**
     * If the feed uses any special conversions, use that conversion here.
     */
    private ValueConverter converter;

    /**
     * The formats used when rendering date/time values.
     */
    private DateTimeFormats dateFormat = null;

    /**
     * The current locale, for locale-specific formatting conditions.
     */
    private Locale locale;

    /**
     * An optional cached copy of the parsed Clock value.
     */
    private Clock cachedNode;

    /**
     * Creates a new TypedValue that attempts to detect the type based on the
     * value provided.
     *
     * @param valueType The generic value type.
     * @param value The value as a string to be loaded into the typed value.
     */
    public TypedValue(ValueType valueType, String value) {
        this(valueType, value, Locale.US);
    }

    /**
     * Creates a new TypedValue that attempts to detect the type based on the
     * value provided.
     *
     * @param valueType The generic value type.
     * @param value The value as a string to be loaded into the typed value.
     * @param locale The current Locale
     */
    public TypedValue(ValueType valueType, String value, Locale locale) {
        // The SQL type here is inferred from the string. For NUMBER it depends on how large the
        // parsed value is, e.g. "42" gives INTEGER, "5000000000" gives BIGINT and "1.5" gives
        // DECIMAL.
        this.valueType = valueType;

        // As we are initializing from Strings, we'll derive the SQL type from the
        //   value type (and, for numbers, from the parsed value).
        if (valueType == ValueType.NUMBER) {
            try {
                Object result = parseNumber(value, locale);
                if (result instanceof Integer) {
                    this.sqlType = Types.INTEGER;
                } else if (result instanceof Long) {
                    this.sqlType = Types.BIGINT;
                } else {
                    this.sqlType = Types.DECIMAL;
                }
            } catch (Exception ex) {
                this.sqlType = Types.DECIMAL;
            }
        } else if (valueType == ValueType.BOOLEAN) {
            this.sqlType = Types.BOOLEAN;
        } else {
            this.sqlType = Types.VARCHAR;
        }

        this.value = value;
        this.locale = locale;
    }

    /**
     * Constructs a new TypedValue instance using the value specified and the
     * type provided.
     *
     * @param sqlType The SQL type of the value.
     * @param value The current value
     * @param dateFormat The formats to use if the value is a date/time value.
     */
    public TypedValue(int sqlType, Object value, DateTimeFormats dateFormat) {
        this(sqlType, value, dateFormat, Locale.US, null);
    }

    /**
     * Constructs a new TypedValue instance using the value specified and the
     * type provided.
     *
     * @param sqlType The SQL type of the value.
     * @param value The current value
     * @param dateFormat The formats to use if the value is a date/time value.
     * @param converter An optional parameter, used if a special conversion needs
     *            to be invoked to be able to handle the value.
     */
    public TypedValue(int sqlType, Object value, DateTimeFormats dateFormat, ValueConverter converter) {
        this(sqlType, value, dateFormat, Locale.US, converter);
    }

    /**
     * Constructs a new TypedValue instance using the value specified and the
     * type provided.
     *
     * @param sqlType The SQL type of the value.
     * @param value The current value
     * @param dateFormat The formats to use if the value is a date/time value;
     *            the default formats are used when null.
     * @param locale The locale to use when formatting
     * @param converter An optional parameter, used if a special conversion needs
     *            to be invoked to be able to handle the value.
     */
    public TypedValue(int sqlType, Object value, DateTimeFormats dateFormat, Locale locale, ValueConverter converter) {
        // Store the SQL type and current value
        this.sqlType = sqlType;
        // The value type comes from the SQL type, except that a null value always maps to NULL.
        this.valueType = toValueType(sqlType, value);
        this.value = value;
        // The locale is used by the formatter to know how to render numbers
        this.locale = locale;

        // A null format falls back to DEFAULT_FORMAT, so formatValue always gets a format for
        // values built by this constructor.
        if (dateFormat != null) {
            this.dateFormat = dateFormat;
        } else {
            this.dateFormat = TypedValue.DEFAULT_FORMAT;
        }
        this.converter = converter;
    }

    /**
     * Used by clone.
     */
    private TypedValue() {
    }

    /**
     * Returns the sqlType (which may be different from the ValueType).
     */
    public int getSqlType() {
        return sqlType;
    }

    /**
     * Returns true if the value is null.
     *
     * @return boolean.
     */
    public boolean isNull() {
        // A NULL value type counts as null even when the value is non-null, as with the "NULL"
        // string in NULL_VALUE.
        return (value == null) || valueType == ValueType.NULL;
    }

    /**
     * Gets the the simple version of the sqlType.
     */
    public ValueType getValueType() {
        return valueType;
    }

    /**
     * If not null, provides any value conversion that needs to be applied.
     */
    public ValueConverter getConverter() {
        return converter;
    }

    /**
     * Gets the locale for this TypedValue. Numeric parsing is locale specific.
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Returns the raw value.
     *
     * @return Object.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Gets a string representation for the current value.
     * 
     * @param defaultValue a String.
     * @return String.
     */
    public String getString(String defaultValue) {
        return getFormattedString(defaultValue, locale);
    }

    /**
     * Gets a string representation for the current value.
     * 
     * @param defaultValue a String.
     * @param locale The locale to format numbers with.
     * @return String.
     */
    public String getFormattedString(String defaultValue, Locale locale) {
        if (isNull()) {
            return defaultValue;
        }

        return formatValue(value, defaultValue, dateFormat, locale);
    }

    /**
     * Formats the specified value.
     * 
     * @param val The instance
     * @param nullRepresentation The string to use when the value is null
     * @param format An optional date format
     * @param locale An optional locale to use when formatting values
     * @return The formatted value
     */
    public static String formatValue(Object val, String nullRepresentation, DateTimeFormats format, Locale locale) {
        if (val == null) {
            return nullRepresentation;
        }

        // if this is a calendar, format and return
        if (format != null) {
            if (val instanceof Clock) {
                Clock cal = (Clock) val;

                // Support for specific date formats
                int type = cal.getDateType();
                // Date type 0 always uses the base pattern. Types 1 and 2 use their own pattern
                // when it is set and fall back to the base pattern otherwise. Any other type falls
                // through to toString.
                if (type == 0) {
                    return cal.format(format.pattern);
                } else if (type == 1) {
                    return cal.format(format.dateTimePattern != null ? format.dateTimePattern
                            : format.pattern);
                } else if (type == 2) {
                    return cal
                            .format(format.zonedPattern != null ? format.zonedPattern
                                    : format.pattern);
                }
            } else if (val instanceof TimestampValue) {
                // Timestamps are only formatted specially when a zoned pattern exists. Otherwise
                // they fall through to toString.
                if (!StringUtil.isNullOrEmpty(format.zonedPattern)) {
                    TimestampValue.FormatOptions overrides =
                            new TimestampValue.FormatOptions();
                    overrides.pattern = format.zonedPattern;
                    return ((TimestampValue) val).format(overrides);
                }
            }
        }

        // Do special formatting for certain numeric types
        if ((locale != null) && ((val instanceof Float) || (val instanceof Double) || (val instanceof BigDecimal))) {
            NumberFormat formatter = NumberFormat.getInstance(locale);
            // We should never reduce the decimal precision
            formatter.setMaximumFractionDigits(Integer.MAX_VALUE);
            // We should not add separators (always use a raw format)
            formatter.setGroupingUsed(false);
            return formatter.format(val);
        }

        // otherwise, just return it as a string value
        return val.toString();
    }

    /**
     * Returns the value as a Clock, parsing and caching it when needed.
     * 
     * @param defaultValue Returned when the value is an empty string
     * @throws Exception is thrown.
     * @return Clock.
     */
    public Clock getNode(Clock defaultValue) throws Exception {
        // The value is parsed into a Clock only once and then cached. A Clock value or an empty
        // string returns early without filling the cache.
        if (cachedNode == null) {
            if (value instanceof Clock) {
                return (Clock) value;
            } else if (value instanceof String && StringUtil.isNullOrEmpty((String) value)) {
                return defaultValue;
            } else {
                // A null string value is passed through to Clock.parse as is.
                cachedNode = Clock.parse(getString((String) null));
            }
        }

        return cachedNode;
    }

    /**
     * Gets an integer representation for the current value.
     * 
     * @param defaultValue a int.
     * @throws Exception is thrown.
     * @return int.
     */
    public int getInt(int defaultValue) throws Exception {
        // A null value reaches the parser as a null string, which leads to defaultValue.
        return parseInt(getString(((String) null)), defaultValue);
    }

    /**
     * Parses an integer from the given string, where the result is the default
     * argument if the value is null.
     * 
     * @param s The string value
     * @param defaultValue The default integer value
     * @throws Exception if numeric parsing fails
     * @return The parsed integer.
     */
    private int parseInt(String s, int defaultValue) throws Exception {
        return StringUtil.parseInt(s, defaultValue, locale);
    }

    /**
     * Gets a long representation for the current value.
     * 
     * @param defaultValue a long.
     * @throws Exception is thrown.
     * @return long.
     */
    public long getLong(long defaultValue) throws Exception {
        return parseLong(getString(((String) null)), defaultValue);
    }

    /**
     * Parses a long from the given string, where the result is the default
     * argument if the value is null.
     * 
     * @param s The string value
     * @param defaultValue The default long value
     * @throws Exception if numeric parsing fails
     * @return The parsed long.
     */
    private long parseLong(String s, long defaultValue) throws Exception {
        return StringUtil.parseLong(s, defaultValue, locale);
    }

    /**
     * Gets a double representation for the current value.
     * 
     * @param defaultValue a double.
     * @throws Exception is thrown.
     * @return double.
     */
    public double getDouble(double defaultValue) throws Exception {
        return StringUtil.parseDouble(getString(((String) null)), defaultValue,
                locale);
    }

    /**
     * Gets a float representation for the current value.
     * 
     * @param defaultValue a float.
     * @throws Exception is thrown.
     * @return Float.
     */
    public float getFloat(float defaultValue) throws Exception {
        return StringUtil.parseFloat(getString(((String) null)), defaultValue,
                locale);
    }

    /**
     * Gets a decimal representation for the current value.
     * 
     * @param defaultValue a BigDecimal.
     * @throws Exception is thrown.
     * @return BigDecimal.
     */
    public BigDecimal getDecimal(BigDecimal defaultValue) throws Exception {
        return parseDecimal(getString(((String) null)), defaultValue);
    }

    /**
     * Parses a decimal value from the current string, parsed according to the
     * locale.
     * 
     * @param s The string value
     * @param defaultValue The default decimal value
     * @throws Exception if numeric parsing fails
     * @return The parsed decimal.
     */
    private BigDecimal parseDecimal(String s, BigDecimal defaultValue) throws Exception {
        return StringUtil.parseDecimal(s, defaultValue, locale);
    }

    /**
     * Gets a primitive representation for the current value.
     * 
     * @param defaultValue a Object.
     * @throws Exception is thrown.
     * @return Object.
     */
    public Object getObject(Object defaultValue) throws Exception {
        // The value is rendered to a string and then parsed again. The SQL type decides the result
        // class: Integer, Long or BigDecimal.
        String s = getString(((String) null));
        if (s == null) {
            return defaultValue;
        }

        // Convert the string back into an object of the appropriate type
        //  (based on SQL Type info)
        switch (sqlType) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                // Return an integer value
                return parseInt(s, 0);
            case Types.BIGINT:
                // Return a long value
                return parseLong(s, 0L);
            default:
                // All other types use a decimal representation
                return parseDecimal(s, StringUtil.DEFAULT_DECIMAL);
        }
    }

    /**
     * Gets a boolean value for the current value.
     * 
     * @param defaultValue a boolean.
     * @throws Exception is thrown.
     * @return boolean.
     */
    public boolean getBoolean(boolean defaultValue) throws Exception {
        return StringUtil.parseBoolean(getString(((String) null)),
                defaultValue);
    }

    /**
     * Returns a static instance of a null value.
     *
     * @return TypedValue.
     */
    public static TypedValue nullValue() {
        return NULL_VALUE;
    }

    public static TypedValue emptyStringValue() {
        return EMPTY_STRING_VALUE;
    }

    /**
     * Returns a static instance of a true value.
     *
     * @return TypedValue.
     */
    public static TypedValue trueValue() {
        return TRUE_VALUE;
    }

    /**
     * Returns a static instance of a false value.
     *
     * @return TypedValue.
     */
    public static TypedValue falseValue() {
        return FALSE_VALUE;
    }

    /**
     * Converts the SQL type to the appropriate value type.
     */
    private static ValueType toValueType(int sqlType, Object value) {
        // If the value is null, we always use the NULL data type
        if (value == null) {
            return ValueType.NULL;
        }

        // Now we'll just look at the type
        switch (sqlType) {
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.FLOAT:
            case Types.DOUBLE:
                return ValueType.NUMBER;
            case Types.BINARY:
                return ValueType.BINARY;
            case Types.NULL:
                return ValueType.NULL;
            case Types.VARCHAR:
                return ValueType.STRING;
            case Types.BOOLEAN:
                return ValueType.BOOLEAN;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return ValueType.DATETIME;
            default:
                return ValueType.UNKNOWN;
        }
    }

    /**
     * Parses the string into a number, using the current locale. This
     * modifies the DecimalFormat instance to also parse BigDecimal values.
     *
     * @param value The string value
     * @param locale An optional locale
     * @throws Exception is thrown.
     * @return Object.
     */
    private static Object parseNumber(String value, Locale locale) throws Exception {
        // Format based on the number format
        NumberFormat nf;
        if (locale != null) {
            nf = NumberFormat.getNumberInstance(locale);
        } else {
            nf = NumberFormat.getInstance();
        }

        // BigDecimal parsing is only enabled when the string contains a '.', the US decimal
        // separator. For other locales the separator may differ, and the parser then returns Long
        // or Double.
        if ((nf instanceof DecimalFormat) && value.indexOf('.') > -1) {
            ((java.text.DecimalFormat) nf).setParseBigDecimal(true);
        }

        Number result = nf.parse(value);

        // A BigDecimal with a fractional part is returned as is; otherwise it is
        // reduced to an int or a long.
        if (result instanceof BigDecimal) {
            BigDecimal dec = (BigDecimal) result;
            // A positive scale keeps the fractional value as is. "3.0" has scale 1, so it stays a
            // BigDecimal and is not reduced to an integer.
            if (dec.scale() > 0) {
                return result;
            } else {
                // longValue truncates silently when the value is beyond the long range.
                result = Long.valueOf(((BigDecimal) result).longValue());

                // If the value fits into an int, we'll return it as an int.
                long lLong = result.longValue();
                if (lLong < Integer.MIN_VALUE || lLong > Integer.MAX_VALUE) {
                    return lLong;
                } else {
                    return result.intValue();
                }
            }
        } else if (result instanceof Double) {
            // For values parsed this way, we'll default to a double representation
            return result;
        } else {
            // try a long first
            long lng = result.longValue();
            // Long.MAX_VALUE gives a Long, while 7 gives an Integer.
            if (lng < Integer.MIN_VALUE || lng > Integer.MAX_VALUE) {
                return Long.valueOf(lng);
            } else {
                return Integer.valueOf((int) lng);
            }
        }
    }

    @Override
    public Object clone() {
        // clone goes through the private no-argument constructor, so no type inference is
        // repeated.
        TypedValue result = new TypedValue();
        result.copyFrom(this);
        return result;
    }

    /**
     * Copies the contents of the specified value into this instance.
     * 
     * @param other another typed value.
     */
    private void copyFrom(TypedValue other) {
        this.sqlType = other.sqlType;
        this.valueType = other.valueType;
        this.value = other.value;
        // The cached Clock is copied by its time and time zone, so the clone does not share that
        // mutable object. The value and formats are shared references.
        this.cachedNode = other.cachedNode == null ? null : new Clock(other.cachedNode.getTimeInMillis());
        if (cachedNode != null) {
            this.cachedNode.setTimeZone(other.cachedNode.getTimeZone());
        }
        this.dateFormat = other.dateFormat;
        // The converter is shared with the clone.
        this.converter = other.converter;
        this.locale = other.locale;
    }
}
