package NorvaNo;

/**
 * An expression computed from others against a row (see {@link LogicalExpression}). Its value
 * without a row is known only when it is constant.
 */
public abstract class AbstractExpression implements Expression {

    @Override
    public abstract Object evaluate(EvalContext context, Result row) throws Exception;

    @Override
    public abstract ValueType getResultType(EvalContext context) throws Exception;

    @Override
    public abstract boolean isConstant() throws Exception;

    /** The value for no row when the expression is constant; null otherwise. */
    @Override
    public Object getValue() {
        try {
            // Only a constant expression is evaluated here. It gets the default context and a null
            // row.
            return isConstant() ? evaluate(EvalContext.getDefault(), null) : null;
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged. Checked ones are wrapped because getValue
            // declares none.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("The constant expression could not be evaluated: " + e.getMessage(), e);
        }
    }

    /** The java.sql.Types type of {@link #getValue()}. */
    @Override
    public int getType() {
        return ValueMath.sqlTypeOf(getValue());
    }
}
