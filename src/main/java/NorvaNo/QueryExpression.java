package NorvaNo;

/**
 * A query condition that can say which value it gives a column: for "WHERE a = 'x' AND b > 1",
 * valueOf("a") is "x" and valueOf("b") is null (no single value).
 */
public interface QueryExpression {
    /** The value the condition fixes for the column, or null when it fixes none. */
    String valueOf(String column);
}
