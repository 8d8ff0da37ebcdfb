/*
 * Works out the value of a signed operand: isValid hands the operand to Filter.matches, and
 * getDataType evaluates the operand and converts the result, negating it first when the operator
 * is "-". Cloning deep-copies the operand.
 */
package NorvaNo;

/**
 * A sign before an expression: -x or +x.
 */
public class UnaryExpr extends AbstractQueryNode {
    private String operator;
    private AbstractQueryNode operand;

    public UnaryExpr(String operator, AbstractQueryNode operand) {
        this.operator = operator;
        this.operand = operand;
    }

    public String getOperator() {
        return operator;
    }

    public AbstractQueryNode getOperand() {
        return operand;
    }

    @Override
    public boolean isValid() {
        return Filter.matches(operand, true);
    }

    @Override
    public TypedValue getDataType() {
        Object v = ValueMath.toJava(Filter.evaluate(operand, true));
        if ("-".equals(operator)) {
            return ValueMath.toTyped(ValueMath.negate(v));
        }
        return ValueMath.toTyped(v);
    }

    @Override
    public Object clone() {
        // The operand is left null here because copyFrom replaces it with a clone of this node's
        // operand, so the copy shares no operand node.
        UnaryExpr copy = new UnaryExpr(operator, null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(AbstractQueryNode other) {
        UnaryExpr o = (UnaryExpr) other;
        operator = o.operator;
        operand = o.operand == null ? null : (AbstractQueryNode) o.operand.clone();
    }
}
