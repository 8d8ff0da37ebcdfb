/*
 * Wraps a value as an expression with a fixed priority. A copy keeps the value but takes a new
 * priority and sign.
 */
package NorvaNo;

public class IntValue extends ValueExpression implements Expression {

    private int priority;

    public IntValue(Object value) {
        // The default priority is -99, and the value is not negative.
        this(value, -99, false);
    }

    public IntValue(Object value, int priority, boolean negative) {
        super(value, negative);
        this.priority = priority;
    }

    @Override
    public int getPriority() {
        return this.priority;
    }

    /**
     * Throws through Validation.check when the value is null, so only non-null values can be
     * copied.
     */
    protected IntValue copyWith(int p, boolean shouldBeNegative) {
        Validation.check(!isNull(), "When copied, the value must be not null");
        return new IntValue(getValue(), p, shouldBeNegative);
    }

}
