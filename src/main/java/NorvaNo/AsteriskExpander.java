package NorvaNo;

/**
 * Writes out SELECT * as the list of the table's columns, so the query names each column it
 * reads.
 */
public final class AsteriskExpander {
    private AsteriskExpander() {
    }

    /**
     * A copy of the statement whose select list, when it is * alone, names the columns of the
     * operation's table instead; the statement itself when there is nothing to expand.
     */
    public static SqlStatement expand(SqlStatement query, BaseQueryOperation operation) throws Exception {
        QueryBuilder select = query.getSelect();
        // Only a lone, unqualified * is expanded. A t.* or a * beside other columns passes through
        // unchanged.
        if (select == null || select.getColumns() == null || select.getColumns().size() != 1
                || !(select.getColumns().get(0) instanceof Wildcard) || select.getColumns().get(0).getTable() != null) {
            return query;
        }
        if (operation.columns == null) {
            // The schema is loaded only when the operation does not know its columns yet.
            operation.loadSchema();
        }
        if (operation.columns == null || operation.columns.length == 0) {
            // When there are still no columns the query keeps its *, so the select list is never
            // empty.
            return query;
        }
        SqlStatement copy = (SqlStatement) query.clone();
        CloneableList<ColumnRef> named = new CloneableList<ColumnRef>();
        for (Column c : operation.columns) {
            // Columns are named in the order of operation.columns.
            named.add(new ColumnRef(c.getName()));
        }
        copy.getSelect().setColumns(named);
        return copy;
    }
}
