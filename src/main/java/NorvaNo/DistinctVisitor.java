package NorvaNo;

import java.util.Set;

/**
 * Drops DISTINCT from a query whose rows are unique anyway: a query of one named table, without
 * GROUP BY or aggregates, that selects every key column of the table as it is (or *). Other
 * queries are left as they are.
 */
final class DistinctVisitor implements ScriptVisitor {
    private final QueryContext context;

    DistinctVisitor(QueryContext context) {
        this.context = context;
    }

    @Override
    public void visitQuery(ClauseBase statement) throws Exception {
        // Only queries built by QueryBuilder are changed; other statements are left as they are.
        if (!(statement instanceof QueryBuilder)) {
            return;
        }
        QueryBuilder query = (QueryBuilder) statement;
        // A join could repeat key values, and GROUP BY or aggregates change which rows exist, so
        // in those cases DISTINCT stays.
        if (!query.isDistinct() || !LocalQueryExecutor.isSingleTable(query) || !query.getGroupBy().isEmpty()
                || query.isAggregateQuery()) {
            return;
        }
        Set<String> keys = context.getKeyColumns(query.getTable());
        // Without known keys, uniqueness cannot be shown, so DISTINCT stays.
        if (keys.isEmpty()) {
            return;
        }
        // Names are compared case-insensitively, so "ID" and "id" count as the same column.
        Set<String> selected = new java.util.TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (ColumnRef c : query.getColumns()) {
            if (c instanceof Wildcard) {
                selected.addAll(keys);
            } else if (c.getExpression() == null && namesTable(c.getTable(), query.getTable())) {
                selected.add(c.getName());
            }
        }
        // Every key column is needed. With key (a, b), selecting only a keeps DISTINCT.
        if (selected.containsAll(keys)) {
            query.setDistinct(false);
        }
    }

    /** True for a column of the query's table: unqualified, or qualified by its name or alias. */
    private static boolean namesTable(String qualifier, TableRef table) {
        if (qualifier == null) {
            return true;
        }
        String name = ItemDescriptor.parse(qualifier).getName();
        // When the table has an alias, only the alias names it; the table's own name counts only
        // when there is no alias.
        return name != null && (name.equalsIgnoreCase(table.getAlias()) || (table.getAlias() == null && name.equalsIgnoreCase(table.getName())));
    }
}
