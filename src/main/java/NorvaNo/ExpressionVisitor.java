package NorvaNo;

/**
 * Rewrites the conditions of a statement: {@link #rewrite(ClauseBase)} passes each top-level
 * condition (WHERE, HAVING, join ON conditions, also of subqueries in FROM) to
 * {@link #visit(SqlCondition)} and puts the result in its place.
 */
public abstract class ExpressionVisitor {

    /** The condition to use in place of the given one; the default keeps it. */
    protected SqlCondition visit(SqlCondition condition) throws Exception {
        return condition;
    }

    /** Rewrites the conditions of the statement in place. */
    public void rewrite(ClauseBase statement) throws Exception {
        if (statement instanceof QueryBuilder) {
            QueryBuilder q = (QueryBuilder) statement;
            if (q.getWhere() != null) {
                // Whatever visit returns is stored, null included.
                q.setWhere(visit(q.getWhere()));
            }
            if (q.getHaving() != null) {
                q.setHaving(visit(q.getHaving()));
            }
            // Each table's ON condition is rewritten, and a subquery in FROM is rewritten in full,
            // down to any depth.
            for (TableRef t : ParserUtils.allTables(q)) {
                if (t.getJoin() != null && t.getJoin().getCondition() != null) {
                    t.getJoin().setCondition(visit(t.getJoin().getCondition()));
                }
                if (t.getSubquery() != null) {
                    rewrite(t.getSubquery());
                }
            }
        } else if (statement != null && statement.getWhereCondition() != null) {
            // Statements other than queries have only their WHERE condition rewritten.
            statement.setWhereCondition(visit(statement.getWhereCondition()));
        }
    }
}
