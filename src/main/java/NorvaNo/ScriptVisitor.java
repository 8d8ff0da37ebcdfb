package NorvaNo;

/**
 * Walks a parsed statement: {@link ClauseBase#process(ScriptVisitor)} and the nodes' process
 * methods call these methods for each query, table, column and condition they pass. Every method
 * does nothing unless a visitor overrides it.
 */
public interface ScriptVisitor {
    /** A SELECT statement (also nested ones). */
    default void visitQuery(ClauseBase query) throws Exception {
    }

    /** A statement used as a table (a derived table or subquery source). */
    default void visitView(ClauseBase statement) throws Exception {
    }

    /** A table reference of a FROM clause or the target of a statement. */
    default void visitTable(ItemDescriptor table) throws Exception {
    }

    /** A column reference or a named expression. */
    default void visitColumn(ColumnRef column) throws Exception {
    }

    /** A condition: a comparison, AND/OR or NOT. */
    default void visitComparison(SqlCondition condition) throws Exception {
    }
}
