package NorvaNo;

/**
 * NOT condition: true when the condition is false, false when it is true, unknown (a null value)
 * when it is unknown.
 */
public class NotCondition extends SqlCondition {
    private AbstractQueryNode operand;

    public NotCondition(AbstractQueryNode operand) {
        this.operand = operand;
    }

    public AbstractQueryNode getOperand() {
        return operand;
    }

    @Override
    public boolean isValid() {
        return canHandle(false);
    }

    @Override
    public TypedValue getDataType() {
        return create(false);
    }

    @Override
    public boolean canHandle(boolean initial) {
        return Filter.matches(operand, initial);
    }

    @Override
    public TypedValue create(boolean initial) {
        // An operand this pass cannot handle makes the result unknown, not true or false.
        if (!canHandle(initial)) {
            return TypedValue.nullValue();
        }
        Object v = ValueMath.toJava(Filter.evaluate(operand, initial));
        if (v == null) {
            return TypedValue.nullValue();
        }
        // A non-boolean counts as true only when it reads as a nonzero number; a value with no
        // number reading counts as false, so its NOT is true.
        boolean b = v instanceof Boolean ? (Boolean) v : ValueMath.toDecimal(v) != null && ValueMath.toDecimal(v).signum() != 0;
        return b ? TypedValue.falseValue() : TypedValue.trueValue();
    }

    @Override
    public void process(ScriptVisitor visitor) throws Exception {
        visitor.visitComparison(this);
        if (operand != null) {
            operand.process(visitor);
        }
    }

    @Override
    public Object clone() {
        // The operand starts null; copyFrom then puts in a clone of the source's operand, or null
        // when the source has none.
        NotCondition copy = new NotCondition(null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(AbstractQueryNode other) {
        NotCondition o = (NotCondition) other;
        operand = o.operand == null ? null : (AbstractQueryNode) o.operand.clone();
    }
}
