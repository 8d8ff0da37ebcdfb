package NorvaNo;

/**
 * A constant of the row engine: a value, possibly negated (a number written with a leading minus
 * sign). Its type is the java.sql.Types type of the value's Java class.
 */
public class ValueExpression implements Expression {
    private final Object value;
    private final boolean negative;

    public ValueExpression(Object value, boolean negative) {
        this.value = value;
        this.negative = negative;
    }

    /** The value, negated when the constant is negative and the value is a number. */
    @Override
    public Object getValue() {
        // The sign flag touches numbers only; text and other values come back as stored.
        if (!negative || !(value instanceof Number)) {
            return value;
        }
        if (value instanceof java.math.BigDecimal) return ((java.math.BigDecimal) value).negate();
        if (value instanceof java.math.BigInteger) return ((java.math.BigInteger) value).negate();
        // A negated Float comes back as a Double.
        if (value instanceof Double || value instanceof Float) return -((Number) value).doubleValue();
        if (value instanceof Long) return -((Number) value).longValue();
        // Integer, Short and Byte all come back as an Integer.
        return -((Number) value).intValue();
    }

    public boolean isNegative() {
        return negative;
    }

    @Override
    public int getType() {
        return ValueMath.sqlTypeOf(value);
    }

    @Override
    public int getScale() {
        // A negative scale counts as 0: 4E+1 has scale -1 and reports 0.
        return value instanceof java.math.BigDecimal ? Math.max(0, ((java.math.BigDecimal) value).scale()) : 0;
    }
}
