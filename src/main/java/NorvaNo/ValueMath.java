/*
 * Converts between typed values and plain Java values, and runs SQL arithmetic on plain values.
 * toJava, toTyped and sqlTypeOf move values between TypedValue and Java objects, while CONVERTER,
 * toText and toDecimal read a value as the type a caller asks for. Each arithmetic method goes
 * through numeric or add, then arith, which does the sum in double or BigDecimal math; narrow
 * turns whole results back into Integer or Long. Text that reads as a number counts as a number
 * throughout, and the class keeps no state between calls.
 */
package NorvaNo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.sql.Types;
import java.util.Date;

/**
 * Conversions between typed values and plain Java values, and SQL arithmetic on plain values.
 * A null operand gives a null result. Whole numbers stay whole (int, else long, else BigDecimal),
 * a float or double operand gives a double, anything else a BigDecimal.
 */
public final class ValueMath {
    private ValueMath() {
    }

    /** Reads plain values as the types callers ask for, giving the default when it cannot. */
    public static final ValueConverter CONVERTER = new ValueConverter() {
        @Override
        public String asString(Object value, String defaultValue) {
            return value == null ? defaultValue : toText(value);
        }

        @Override
        public long asLong(Object value, long defaultValue) {
            // The fraction is cut off, so "12.9" reads as 12.
            BigDecimal d = toDecimal(value);
            return d == null ? defaultValue : d.longValue();
        }

        @Override
        public int asInt(Object value, int defaultValue) {
            BigDecimal d = toDecimal(value);
            return d == null ? defaultValue : d.intValue();
        }

        @Override
        public byte[] asBytes(Object value, java.nio.charset.Charset encoding, byte[] defaultValue) {
            // A null value gives the default, but an existing byte array is handed back as it is.
            if (value == null) {
                return defaultValue;
            }
            if (value instanceof byte[]) {
                return (byte[]) value;
            }
            // Text is encoded as UTF-8 when no charset is given.
            return toText(value).getBytes(encoding == null ? java.nio.charset.StandardCharsets.UTF_8 : encoding);
        }

        @Override
        public boolean asBoolean(Object value, boolean defaultValue) {
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            // Any nonzero number is true, so 0.5 gives true and 0 gives false.
            if (value instanceof Number) {
                return ((Number) value).doubleValue() != 0;
            }
            return value == null ? defaultValue : StringUtil.parseBoolean(toText(value), defaultValue);
        }

        @Override
        public double asDouble(Object value, double defaultValue) {
            // Numbers are read directly so that NaN and infinity survive; toDecimal would turn
            // them into null and give the default.
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            BigDecimal d = toDecimal(value);
            return d == null ? defaultValue : d.doubleValue();
        }

        @Override
        public BigDecimal asDecimal(Object value, BigDecimal defaultValue) {
            BigDecimal d = toDecimal(value);
            return d == null ? defaultValue : d;
        }

        @Override
        public Clock asClock(Object value, Clock defaultValue) {
            if (value instanceof Clock) {
                return (Clock) value;
            }
            // A plain Date is wrapped in a Clock; other non-null values are parsed as text.
            if (value instanceof Date) {
                return new Clock((Date) value);
            }
            if (value == null) {
                return defaultValue;
            }
            try {
                return Clock.parse(toText(value));
            } catch (IllegalArgumentException e) {
                return defaultValue;
            }
        }

        /** The index-th element of an array or list; a single value is element 0. */
        @Override
        public Object subValue(Object value, int index, int defaultType, Object data) {
            if (value instanceof Object[]) {
                Object[] a = (Object[]) value;
                return index >= 0 && index < a.length ? a[index] : data;
            }
            if (value instanceof java.util.List) {
                java.util.List<?> l = (java.util.List<?>) value;
                return index >= 0 && index < l.size() ? l.get(index) : data;
            }
            // A single value acts as a one-element list, so index 0 gives the value itself and any
            // other index gives data.
            return index == 0 ? value : data;
        }
    };

    /**
     * The plain Java value of a typed value: a Number for NUMBER, a Boolean for BOOLEAN, a Clock
     * (or the date it holds) for DATETIME, the value as it is otherwise; null for a null value.
     * Text that does not read as its declared type is returned as text.
     */
    public static Object toJava(TypedValue value) {
        if (value == null || value.isNull()) {
            return null;
        }
        Object raw = value.getValue();
        switch (value.getValueType()) {
            case NUMBER:
                if (raw instanceof Number) {
                    return raw;
                }
                // Numeric text is parsed and narrowed: "42" gives Integer 42, "3000000000" gives
                // Long, and "1.5" stays a BigDecimal. Text that does not parse is returned
                // unchanged.
                BigDecimal d = toDecimal(raw);
                return d == null ? raw : narrow(d);
            case BOOLEAN:
                if (raw instanceof Boolean) {
                    return raw;
                }
                String s = toText(raw).trim();
                // Only true/false (any case) and 1/0 are read, after trimming; other text stays as
                // it is.
                if (s.equalsIgnoreCase("true") || s.equals("1")) {
                    return Boolean.TRUE;
                }
                if (s.equalsIgnoreCase("false") || s.equals("0")) {
                    return Boolean.FALSE;
                }
                return raw;
            case DATETIME:
                if (raw instanceof Clock || raw instanceof Date || raw instanceof TimestampValue) {
                    return raw;
                }
                try {
                    return Clock.parse(toText(raw));
                } catch (RuntimeException e) {
                    return raw;
                }
            default:
                return raw;
        }
    }

    /** A typed value holding the plain Java value, typed by its class; null gives a null value. */
    public static TypedValue toTyped(Object value) {
        if (value == null) {
            return TypedValue.nullValue();
        }
        // An existing typed value is passed through without being rewrapped.
        if (value instanceof TypedValue) {
            return (TypedValue) value;
        }
        return new TypedValue(sqlTypeOf(value), value, null);
    }

    /** A typed value of the given java.sql.Types type; null gives a null value. */
    public static TypedValue toTyped(Object value, int sqlType) {
        if (value == null) {
            return TypedValue.nullValue();
        }
        return new TypedValue(sqlType, value, null);
    }

    /** The java.sql.Types type that fits a plain Java value. */
    public static int sqlTypeOf(Object value) {
        if (value == null) {
            return Types.NULL;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return Types.INTEGER;
        }
        if (value instanceof Long || value instanceof BigInteger) {
            return Types.BIGINT;
        }
        if (value instanceof Double || value instanceof Float) {
            return Types.DOUBLE;
        }
        // Any other Number, BigDecimal included, is DECIMAL.
        if (value instanceof Number) {
            return Types.DECIMAL;
        }
        if (value instanceof Boolean) {
            return Types.BOOLEAN;
        }
        // java.sql.Date and java.sql.Time are tested before the general Date check below, because
        // they extend java.util.Date and would otherwise map to TIMESTAMP; java.sql.Timestamp does
        // map to TIMESTAMP there.
        if (value instanceof java.sql.Date) {
            return Types.DATE;
        }
        if (value instanceof java.sql.Time) {
            return Types.TIME;
        }
        if (value instanceof Clock || value instanceof Date || value instanceof TimestampValue) {
            return Types.TIMESTAMP;
        }
        if (value instanceof byte[]) {
            return Types.BINARY;
        }
        return Types.VARCHAR;
    }

    /** The text of a value; dates in ISO form. */
    public static String toText(Object value) {
        if (value == null) {
            return null;
        }
        // toPlainString avoids exponent form, so 1E+3 prints as 1000.
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        // Only a plain java.util.Date is written through Clock; the java.sql subclasses keep their
        // own toString forms.
        if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time)
                && !(value instanceof java.sql.Timestamp)) {
            return new Clock((Date) value).toString();
        }
        if (value instanceof byte[]) {
            StringBuilder sb = new StringBuilder();
            for (byte b : (byte[]) value) {
                // Each byte becomes two uppercase hex digits; the mask makes negative bytes
                // positive, so {10, -1} gives "0AFF".
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        }
        return value.toString();
    }

    /** The value as a BigDecimal, or null when it is not a number or numeric text. */
    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return null;
            }
            // valueOf goes through the shortest decimal text of the double, so 0.1 becomes 0.1 and
            // not its binary expansion; a float is widened first.
            return BigDecimal.valueOf(d);
        }
        // Integer, Long, Short and Byte go through longValue exactly.
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // Text is trimmed, and blank text counts as no number; "1e3" parses to 1E+3.
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A whole BigDecimal as an Integer or Long when it fits; other values as they are. */
    static Object narrow(BigDecimal d) {
        // Only values with no fraction digits narrow: 1E+3 has scale -3 and becomes Integer 1000,
        // while 2.0 keeps scale 1 and stays a BigDecimal.
        if (d.scale() <= 0) {
            try {
                long l = d.longValueExact();
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                    return (int) l;
                }
                return l;
            } catch (ArithmeticException e) {
                return d;
            }
        }
        return d;
    }

    public static Object add(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        // Numeric text counts here, so "5" + "3" gives 8, not "53".
        if (isNumeric(a) && isNumeric(b)) {
            return arith('+', a, b);
        }
        if (a instanceof Clock && isNumeric(b)) {
            // The sum is made on a copy, so the given Clock is not changed; the day count is
            // truncated, so adding 1.5 adds one day.
            Clock c = new Clock(((Clock) a).getTimeInMillis());
            c.addDays(toDecimal(b).intValue());
            return c;
        }
        // Anything else is joined as text: "a" + 1 gives "a1".
        return toText(a) + toText(b);
    }

    /** The sum of the values of two expressions (see {@link #add(Object, Object)}), as a constant. */
    public static Expression add(Expression a, Expression b, EvalContext context) {
        return new ValueExpression(add(a.getValue(), b.getValue()), false);
    }

    /** The value of the expression divided by the number (see {@link #divide(Object, Object)}), as a constant. */
    public static Expression divide(Expression a, long divisor) {
        return new ValueExpression(divide(a.getValue(), divisor), false);
    }

    public static Object subtract(Object a, Object b) {
        return numeric('-', a, b);
    }

    public static Object multiply(Object a, Object b) {
        return numeric('*', a, b);
    }

    /** Division; whole by whole divides to a whole number. */
    public static Object divide(Object a, Object b) {
        return numeric('/', a, b);
    }

    public static Object modulo(Object a, Object b) {
        return numeric('%', a, b);
    }

    /** The value with its sign changed. */
    public static Object negate(Object a) {
        if (a == null) {
            return null;
        }
        // The sign is changed by computing 0 - a; the zero is a whole Integer, so negate(5) stays
        // whole and gives Integer -5.
        return numeric('-', 0, a);
    }

    private static Object numeric(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        // A null operand has already returned null, so only a non-null operand that is not a
        // number throws.
        if (!isNumeric(a) || !isNumeric(b)) {
            throw ExceptionHelper.toRuntimeException(ExceptionHelper.create(ErrorCategory.SQL,
                    "Operand type clash: [{0}] {1} [{2}] needs numbers.", toText(a), String.valueOf(op), toText(b)));
        }
        return arith(op, a, b);
    }

    private static boolean isNumeric(Object o) {
        return o instanceof Number || (o instanceof String && toDecimal(o) != null);
    }

    private static boolean isWhole(Object o) {
        if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte
                || o instanceof BigInteger) {
            return true;
        }
        // Text is whole only without fraction digits: "10" is whole, "10.0" is not. A BigDecimal
        // is never whole, even with scale 0.
        if (o instanceof String) {
            BigDecimal d = toDecimal(o);
            return d != null && d.scale() <= 0;
        }
        return false;
    }

    private static Object arith(char op, Object a, Object b) {
        // A float or double on either side forces double math; a text operand is parsed first, and
        // isNumeric has ensured that this parse does not give null.
        if ((a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)) {
            double x = ((a instanceof Number) ? (Number) a : toDecimal(a)).doubleValue();
            double y = ((b instanceof Number) ? (Number) b : toDecimal(b)).doubleValue();
            switch (op) {
                case '+': return x + y;
                case '-': return x - y;
                case '*': return x * y;
                case '/':
                    // A zero divisor throws even in double math, so 1.0 / 0 raises an error
                    // instead of giving Infinity.
                    checkDivisor(y == 0);
                    return x / y;
                default:
                    checkDivisor(y == 0);
                    return x % y;
            }
        }
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        // Whole arithmetic only when both operands are whole, so BigDecimal 2 + 1 stays a
        // BigDecimal while 5L + 1 narrows to Integer 6.
        boolean whole = isWhole(a) && isWhole(b);
        BigDecimal r;
        switch (op) {
            case '+':
                r = x.add(y);
                break;
            case '-':
                r = x.subtract(y);
                break;
            case '*':
                r = x.multiply(y);
                break;
            case '/':
                checkDivisor(y.signum() == 0);
                // Whole division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3.
                // Other division rounds to 34 significant digits.
                r = whole ? x.divideToIntegralValue(y) : x.divide(y, MathContext.DECIMAL128);
                break;
            default:
                checkDivisor(y.signum() == 0);
                // The remainder takes the sign of the dividend, so -7 % 2 gives -1.
                r = x.remainder(y);
                break;
        }
        // The result is cut to scale 0 and narrowed, so 2147483647 + 1 comes back as a Long.
        if (whole) {
            return narrow(r.setScale(0, java.math.RoundingMode.DOWN));
        }
        // Only quotients are normalized; other decimal results keep their exact scale, so 1.50 * 2
        // gives 3.00.
        return op == '/' ? plain(r) : r;
    }

    /** The value without trailing fraction zeros, never in exponent form (40, not 4E+1). */
    static BigDecimal plain(BigDecimal d) {
        // Stripping can leave a negative scale: 10.0 / 0.25 gives 40.0, which strips to 4E+1, and
        // resetting the scale to 0 brings it back to 40.
        BigDecimal r = d.stripTrailingZeros();
        return r.scale() < 0 ? r.setScale(0) : r;
    }

    private static void checkDivisor(boolean zero) {
        if (zero) {
            throw ExceptionHelper.toRuntimeException(ExceptionHelper.create(ErrorCategory.SQL,
                    "Divide by zero error encountered."));
        }
    }
}
