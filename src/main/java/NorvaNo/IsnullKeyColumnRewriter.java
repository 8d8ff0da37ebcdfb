package NorvaNo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Simplifies conditions over key columns: a key column is never null, so ISNULL(key, x) (also
 * IFNULL and NVL) in a WHERE, HAVING or ON condition is the key column itself (not for a table an
 * outer join can give as nulls). The source can then take the condition on the column as it is.
 */
final class IsnullKeyColumnRewriter extends ExpressionVisitor {
    private final QueryContext context;
    /** The query whose conditions are being rewritten. */
    private QueryBuilder current;
    /** Key column names by table, as looked up. */
    private final Map<String, Set<String>> keys = new HashMap<String, Set<String>>();

    IsnullKeyColumnRewriter(QueryContext context) {
        this.context = context;
    }

    /** Rewrites the conditions of the statement (and of its derived tables) in place. */
    public void rewrite(SqlStatement statement) throws Exception {
        rewrite(statement.getStatement());
    }

    @Override
    public void rewrite(ClauseBase statement) throws Exception {
        QueryBuilder outer = current;
        current = statement instanceof QueryBuilder ? (QueryBuilder) statement : null;
        try {
            super.rewrite(statement);
        } finally {
            current = outer;
        }
    }

    @Override
    protected SqlCondition visit(SqlCondition condition) throws Exception {
        if (condition instanceof LogicalCondition) {
            LogicalCondition logical = (LogicalCondition) condition;
            AbstractQueryNode left = logical.getLeft() instanceof SqlCondition ? visit((SqlCondition) logical.getLeft()) : logical.getLeft();
            AbstractQueryNode right = logical.getRight() instanceof SqlCondition ? visit((SqlCondition) logical.getRight()) : logical.getRight();
            return left == logical.getLeft() && right == logical.getRight() ? condition : new LogicalCondition(left, logical.getOperator(), right);
        }
        if (condition instanceof Comparison) {
            Comparison c = (Comparison) condition;
            AbstractQueryNode left = minimize(c.getLeft());
            AbstractQueryNode right = minimize(c.getRight());
            if (left == c.getLeft() && right == c.getRight()) {
                return condition;
            }
            Comparison rewritten = new Comparison(left, c.getOperator(), c.getOperatorText(), right);
            rewritten.setEscape(c.getEscape());
            return rewritten;
        }
        return condition;
    }

    /** The key column of ISNULL(key, x), or the node as it is. */
    private AbstractQueryNode minimize(AbstractQueryNode node) throws Exception {
        if (!(node instanceof FunctionCall)) {
            return node;
        }
        FunctionCall call = (FunctionCall) node;
        String name = call.getName();
        if (!("ISNULL".equalsIgnoreCase(name) || "IFNULL".equalsIgnoreCase(name) || "NVL".equalsIgnoreCase(name))
                || call.getArguments().size() != 2 || !(call.getArguments().get(0) instanceof ColumnRef)) {
            return node;
        }
        ColumnRef column = (ColumnRef) call.getArguments().get(0);
        if (column.getExpression() != null || column instanceof Wildcard) {
            return node;
        }
        TableRef table = tableOf(column);
        if (table == null) {
            return node;
        }
        String key = (table.getCatalog() + "." + table.getSchema() + "." + table.getName()).toLowerCase();
        Set<String> names = keys.get(key);
        if (names == null) {
            names = context.getKeyColumns(table);
            keys.put(key, names);
        }
        return names.contains(column.getName()) ? column : node;
    }

    /** The named table of the current query the column belongs to, or null when not known. */
    private TableRef tableOf(ColumnRef column) {
        if (current == null) {
            return null;
        }
        TableRef table;
        if (column.getTable() == null) {
            table = LocalQueryExecutor.isSingleTable(current) ? current.getTable() : null;
        } else {
            table = current.findTable(ItemDescriptor.parse(column.getTable()).getName());
        }
        return table == null || table.getSubquery() != null || table.getNested() != null || isOuterJoined(table) ? null : table;
    }

    /**
     * True when an outer join of the current query can give the table's columns as null, so that
     * its key is not known to be non-null: the table joined by a LEFT or FULL join, or any table
     * of a query with a RIGHT or FULL join.
     */
    private boolean isOuterJoined(TableRef table) {
        for (TableRef t : ParserUtils.allTables(current)) {
            JoinClause join = t.getJoin();
            if (join == null || join.getType() == JoinClause.Type.INNER || join.getType() == JoinClause.Type.CROSS) {
                continue;
            }
            if (join.getType() != JoinClause.Type.LEFT || contains(join.getTable(), table)) {
                return true;
            }
        }
        return false;
    }

    /** True when the table is the joined one or one of its parenthesized group. */
    private static boolean contains(TableRef joined, TableRef table) {
        if (joined == table) {
            return true;
        }
        for (TableRef t = joined == null ? null : joined.getNested(); t != null; t = t.getJoin() == null ? null : t.getJoin().getTable()) {
            if (contains(t, table)) {
                return true;
            }
        }
        return false;
    }
}
