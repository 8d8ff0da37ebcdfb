package NorvaNo;

/**
 * Rewrites a function call of a select list into another node: {@link #matches} tells whether
 * the handler takes the column (a column whose expression is the call), {@link #transform} gives
 * the node to use in its place.
 */
public interface FunctionHandler {
    /** The node the column's function call is replaced by. */
    AbstractQueryNode transform(ColumnRef column) throws Exception;

    /** True when the handler rewrites the column's function call. */
    boolean matches(ColumnRef column);
}
