package NorvaNo;

/**
 * Shared expressions of the row engine.
 */
public final class ExpressionConstants {
    /**
     * No instances; the class only holds shared expressions.
     */
    private ExpressionConstants() {
    }

    /** The expression that holds no value (what a DISTINCT gives for a value it drops). */
    public static final Expression EMPTY = new ValueExpression(null, false);
}
