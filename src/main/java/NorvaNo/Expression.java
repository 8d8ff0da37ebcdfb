package NorvaNo;

/**
 * A node of an expression of the row engine (node filters, distinct cursors, element sources):
 * a value (a constant, a group of values, a column's value) or something computed from other
 * expressions against a row. A value knows its java.sql.Types type and scale; every expression
 * gives its value for a row ({@link #evaluate}), the kind of that value ({@link #getResultType})
 * and whether it is the same for every row ({@link #isConstant}). A value evaluates to itself.
 */
public interface Expression {

    /** The value the expression holds (for a computed expression: its value with no row), or null. */
    Object getValue();

    /** The java.sql.Types type of the value. */
    int getType();

    /** Whether the expression holds no value. */
    default boolean isNull() {
        // A value of null makes the expression null, whatever its type.
        return getValue() == null;
    }

    /** The number of digits after the decimal point of a numeric value; 0 for others. */
    default int getScale() {
        return 0;
    }

    /** Where the expression ranks among others that could give a value (higher first); 0 by default. */
    default int getPriority() {
        return 0;
    }

    /** The value of the expression for the row. */
    default Object evaluate(EvalContext context, Result row) throws Exception {
        // By default the row and context are ignored, and the expression gives its value.
        return getValue();
    }

    /** The kind of value the expression gives. */
    default ValueType getResultType(EvalContext context) throws Exception {
        // The kind comes from the held value and its java.sql.Types type.
        return ValueMath.toTyped(getValue(), getType()).getValueType();
    }

    /**
     * Orders the value of this expression against that of another the way SQL compares values
     * (text case-sensitively when the context is): negative, zero or positive; nulls first.
     */
    default int compareWith(Expression other, EvalContext context) {
        // A null context compares text ignoring case. The other expression must not be null
        // itself; only its value may be.
        return new ValueComparator(context != null && context.isCaseSensitive()).compare(getValue(), other.getValue());
    }

    /** Whether the expression gives the same value for every row. */
    default boolean isConstant() throws Exception {
        // By default an expression is the same for every row.
        return true;
    }
}
