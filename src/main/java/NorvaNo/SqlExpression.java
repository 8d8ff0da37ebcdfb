package NorvaNo;

/**
 * A node of a typed expression: its value for a row of a result ({@link #evaluate}) and the type
 * of that value ({@link #resolveExpression}).
 */
public abstract class SqlExpression {
    /** The value for the current row of the result. */
    public abstract Object evaluate(ExecutionContext context, Result row) throws Exception;

    /** The type of the value. */
    public abstract ColumnType resolveExpression(ExecutionContext context) throws Exception;
}
