/*
 * Turns a parsed data-changing statement into one or more SQL strings with ? placeholders and runs
 * them on a JdbcTarget inside a single transaction. execute checks the statement kind and the
 * target's permission, records how the target table is written, then hands off to insert, upsert,
 * update, delete or merge. Each of these builds text through the recursive write helpers, which
 * append to a StringBuilder and add every bound value to a params list in the same order as its
 * placeholder. The fields dialect, targetSql and targetNames are set by execute before any writer
 * runs, and every writer depends on them.
 */
package NorvaNo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a parsed INSERT, UPSERT, UPDATE, DELETE or MERGE on the tables of a target database,
 * written in the target's dialect with every value of the statement bound as a parameter.
 * UPSERT updates the row with the same primary key and inserts when there is none; MERGE runs as
 * its WHEN clauses in standard SQL (UPDATE and DELETE of the matched rows, then INSERT ... SELECT
 * of the source rows that match none), so that targets without a MERGE statement take it too.
 */
class TargetStatement {
    /**
     * Supplies the dialect, table formatting, metadata, statement execution and transaction
     * control.
     */
    private final JdbcTarget target;
    /**
     * Re-read at the start of each execute; every quoted name in the generated SQL comes from its
     * quoteName.
     */
    private AbstractDialect dialect;
    /** Qualifiers that stand for the statement's target table, written as the table's name. */
    private final List<String> targetNames = new ArrayList<String>();
    /**
     * The target table as formatTableName writes it; used as the statement's table and in place of
     * any qualifier listed in targetNames.
     */
    private String targetSql;

    TargetStatement(JdbcTarget target) {
        this.target = target;
    }

    /**
     * Runs the statement in one transaction and gives the number of rows it changed.
     *
     * @throws Exception when the statement is of another kind, or the target refuses it.
     */
    int execute(ClauseBase statement) throws Exception {
        // Must be set before any SQL is written, because every writer quotes names through it.
        dialect = target.getDialect();
        // For inserts the operation name, INSERT or UPSERT, is the kind; every statement that is
        // not an insert, update or delete is checked as MERGE here, and one of another kind is
        // refused only at the final else below.
        String kind = statement instanceof InsertStatement ? ((InsertStatement) statement).getOperationName()
                : statement instanceof UpdateStatement ? "UPDATE" : statement instanceof DeleteStatement ? "DELETE" : "MERGE";
        if (!target.getConnectionInfo().allows(kind)) {
            throw ExceptionHelper.create(ErrorCategory.STMT, "The cache database does not take {0} statements.", kind);
        }
        // Checked before auto-commit is touched, so a refusal here leaves the connection as it
        // was.
        TableRef table = statement.getTable();
        if (table == null || table.getName() == null) {
            throw ExceptionHelper.create(ErrorCategory.STMT, "The statement names no table.");
        }
        targetSql = target.formatTableName(table);
        // Both the name and the alias are recorded so that a column qualified by either one is
        // written against targetSql.
        targetNames.add(table.getName());
        if (table.getAlias() != null) {
            targetNames.add(table.getAlias());
        }
        // The earlier mode is kept so the finally block can put it back.
        boolean autoCommit = target.isAutoCommit();
        // Upsert and merge may run several statements; turning auto-commit off makes them succeed
        // or fail together.
        target.setAutoCommit(false);
        try {
            int count;
            if (statement instanceof InsertStatement) {
                InsertStatement insert = (InsertStatement) statement;
                count = "UPSERT".equals(insert.getOperationName()) ? upsert(insert) : insert(insert);
            } else if (statement instanceof UpdateStatement) {
                count = update((UpdateStatement) statement);
            } else if (statement instanceof DeleteStatement) {
                count = delete((DeleteStatement) statement);
            } else if (statement instanceof MergeStatement) {
                count = merge((MergeStatement) statement);
            } else {
                throw ExceptionHelper.create(ErrorCategory.STMT, "The cache database does not run this statement.");
            }
            // Commit happens only after every generated statement has run.
            target.commitTransaction();
            return count;
        } catch (Exception e) {
            // Any failure, including one raised while writing SQL, undoes everything this call
            // ran, and the same exception is rethrown.
            target.rollbackTransaction();
            throw e;
        } finally {
            // Runs on success and on failure, so the connection goes back to the mode it had
            // before.
            TableOps.setAutoCommit(target, autoCommit);
        }
    }

    /**
     * Quotes each name and joins them with ", ", a separator being added only once the builder
     * holds text; an empty list gives an empty string.
     */
    private String columnList(List<ColumnRef> columns) {
        StringBuilder sb = new StringBuilder();
        for (ColumnRef c : columns) {
            sb.append(sb.length() > 0 ? ", " : "").append(dialect.quoteName(c.getName()));
        }
        return sb.toString();
    }

    private int insert(InsertStatement insert) throws Exception {
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(targetSql);
        // Without a column list the parenthesised list is left out, so the values follow the
        // table's own column order.
        if (!insert.getColumns().isEmpty()) {
            sb.append(" (").append(columnList(insert.getColumns())).append(')');
        }
        List<Object> params = new ArrayList<Object>();
        if (insert.getSelect() != null) {
            sb.append(' ');
            // The SELECT shares params with the outer statement, so its placeholders keep their
            // text order.
            writeSelect(sb, insert.getSelect(), params);
        } else {
            sb.append(" VALUES ");
            boolean firstRow = true;
            for (List<AbstractQueryNode> row : insert.getRows()) {
                // Rows are separated as "(..), (..)"; two rows of two values give "VALUES (?, ?),
                // (?, ?)" with four params in row order.
                sb.append(firstRow ? "(" : ", (");
                firstRow = false;
                writeList(sb, row, params);
                sb.append(')');
            }
        }
        return target.executeUpdate(sb.toString(), params);
    }

    /** Each row updates the row of the same primary key, or is inserted when there is none. */
    private int upsert(InsertStatement insert) throws Exception {
        // A column list is required because key columns are recognised by their position in it.
        if (insert.getSelect() != null || insert.getColumns().isEmpty()) {
            throw ExceptionHelper.create(ErrorCategory.STMT, "UPSERT on the cache takes a column list and VALUES.");
        }
        List<String> keys = new ArrayList<String>();
        // Key columns come from the target's own column metadata, not from the statement.
        for (Column c : target.getColumns(insert.getTable())) {
            if (c.isKey()) {
                keys.add(c.getName());
            }
        }
        List<ColumnRef> columns = insert.getColumns();
        int count = 0;
        // Each row runs its own UPDATE and, when that changes nothing, its own INSERT.
        for (List<AbstractQueryNode> row : insert.getRows()) {
            StringBuilder set = new StringBuilder();
            StringBuilder where = new StringBuilder();
            List<Object> setParams = new ArrayList<Object>();
            List<Object> whereParams = new ArrayList<Object>();
            // Columns and values are paired up to the shorter list; the INSERT below still writes
            // the whole row.
            for (int i = 0; i < columns.size() && i < row.size(); i++) {
                String name = columns.get(i).getName();
                boolean key = false;
                // Names are matched to key columns case-insensitively.
                for (String k : keys) {
                    key |= k.equalsIgnoreCase(name);
                }
                // Key columns go into WHERE joined by AND, the others into SET joined by ", ". For
                // columns (id, name) with key id and row (1, 'x'): SET "name" = ? with ['x'] and
                // WHERE "id" = ? with [1].
                StringBuilder part = key ? where : set;
                part.append(part.length() > 0 ? (key ? " AND " : ", ") : "").append(dialect.quoteName(name)).append(" = ");
                write(part, row.get(i), key ? whereParams : setParams);
            }
            int changed = 0;
            // With no key on the table, or no key column in the row, the UPDATE is skipped and the
            // row is inserted.
            if (!keys.isEmpty() && where.length() > 0) {
                // When every given column is a key, SET would be empty; assigning the first column
                // to itself keeps the UPDATE valid, so its row count still shows whether the key
                // exists.
                if (set.length() == 0) {
                    set.append(dialect.quoteName(columns.get(0).getName())).append(" = ")
                       .append(dialect.quoteName(columns.get(0).getName()));
                }
                // SET comes before WHERE in the text, so the WHERE values are appended after the
                // SET values.
                setParams.addAll(whereParams);
                changed = target.executeUpdate("UPDATE " + targetSql + " SET " + set + " WHERE " + where, setParams);
            }
            if (changed == 0) {
                StringBuilder sb = new StringBuilder("INSERT INTO ").append(targetSql).append(" (")
                        .append(columnList(columns)).append(") VALUES (");
                List<Object> params = new ArrayList<Object>();
                writeList(sb, row, params);
                // The INSERT builds a fresh params list from the full row, independent of the
                // UPDATE's lists.
                changed = target.executeUpdate(sb.append(')').toString(), params);
            }
            // Adds whatever the UPDATE or the INSERT reported for this row.
            count += changed;
        }
        return count;
    }

    private int update(UpdateStatement update) throws Exception {
        StringBuilder sb = new StringBuilder("UPDATE ").append(targetSql).append(" SET ");
        List<Object> params = new ArrayList<Object>();
        // No merge is given, so each assignment is written as a plain expression.
        writeAssignments(sb, update.getAssignments(), params, null, null);
        if (update.getWhereCondition() != null) {
            sb.append(" WHERE ");
            write(sb, update.getWhereCondition(), params);
        }
        return target.executeUpdate(sb.toString(), params);
    }

    private int delete(DeleteStatement delete) throws Exception {
        StringBuilder sb = new StringBuilder("DELETE FROM ").append(targetSql);
        List<Object> params = new ArrayList<Object>();
        // When a subquery is present the statement becomes DELETE ... WHERE EXISTS (subquery), and
        // the WHERE condition is not written.
        if (delete.getSubquery() != null) {
            sb.append(" WHERE EXISTS (");
            writeSelect(sb, delete.getSubquery(), params);
            sb.append(')');
        } else if (delete.getWhereCondition() != null) {
            sb.append(" WHERE ");
            write(sb, delete.getWhereCondition(), params);
        }
        return target.executeUpdate(sb.toString(), params);
    }

    /**
     * MERGE INTO t USING s ON c WHEN MATCHED THEN UPDATE SET ... | DELETE WHEN NOT MATCHED THEN
     * INSERT (...) VALUES (...), as UPDATE/DELETE of t's rows for which some s row holds c, then
     * INSERT of the s rows for which no t row holds c.
     */
    private int merge(MergeStatement merge) throws Exception {
        TableRef source = merge.getSource();
        // The source is always given a correlation name, its alias or else its own name, so
        // qualifiers in the ON condition can name it.
        String sourceSql = target.formatTableName(source) + " AS " + dialect.quoteName(source.getAlias() != null ? source.getAlias() : source.getName());
        int count = 0;
        // Update and delete clauses are gathered first and insert clauses after, so the matched
        // clauses run before new source rows are added.
        List<MergeClause> clauses = new ArrayList<MergeClause>();
        for (MergeClause c : merge.getWhenClauses()) {
            if (!(c instanceof MergeInsertClause)) {
                clauses.add(c);
            }
        }
        for (MergeClause c : merge.getWhenClauses()) {
            if (c instanceof MergeInsertClause) {
                clauses.add(c);
            }
        }
        // Each clause becomes a separate statement with its own params, and their row counts are
        // summed.
        for (MergeClause clause : clauses) {
            List<Object> params = new ArrayList<Object>();
            StringBuilder sb = new StringBuilder();
            if (clause instanceof MergeUpdateClause) {
                sb.append("UPDATE ").append(targetSql).append(" SET ");
                writeAssignments(sb, ((MergeUpdateClause) clause).getAssignments(), params, merge, sourceSql);
                // A target row counts as matched when some source row satisfies ON; target
                // qualifiers in ON are written as targetSql, which ties the subquery to the outer
                // row.
                sb.append(" WHERE EXISTS (SELECT 1 FROM ").append(sourceSql).append(" WHERE ");
                write(sb, merge.getOn(), params);
                sb.append(')');
            } else if (clause instanceof MergeInsertClause) {
                List<ColumnRef> values = ((MergeInsertClause) clause).getValues();
                // Each insert column is named from the clause entry, and its value is that entry's
                // expression evaluated over the source row.
                sb.append("INSERT INTO ").append(targetSql).append(" (").append(columnList(values)).append(") SELECT ");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i > 0 ? ", " : "");
                    write(sb, values.get(i).getExpression(), params);
                }
                // Only source rows for which no target row satisfies ON are inserted.
                sb.append(" FROM ").append(sourceSql).append(" WHERE NOT EXISTS (SELECT 1 FROM ").append(targetSql).append(" WHERE ");
                write(sb, merge.getOn(), params);
                sb.append(')');
            } else {
                // Any clause that is neither update nor insert is run as a delete of the matched
                // rows.
                sb.append("DELETE FROM ").append(targetSql).append(" WHERE EXISTS (SELECT 1 FROM ").append(sourceSql).append(" WHERE ");
                write(sb, merge.getOn(), params);
                sb.append(')');
            }
            count += target.executeUpdate(sb.toString(), params);
        }
        return count;
    }

    /**
     * col = expr, ...; for MERGE (a merge given), each value is read from the matching source
     * row: col = (SELECT expr FROM source WHERE on).
     */
    private void writeAssignments(StringBuilder sb, List<ColumnRef> assignments, List<Object> params,
                                  MergeStatement merge, String sourceSql) throws Exception {
        // In the merge case each value is a scalar subquery, and ON is written once per
        // assignment, so its params repeat for each one: two assignments give two copies of the ON
        // values.
        boolean first = true;
        for (ColumnRef a : assignments) {
            sb.append(first ? "" : ", ").append(dialect.quoteName(a.getName())).append(" = ");
            first = false;
            if (merge != null) {
                sb.append("(SELECT ");
                write(sb, a.getExpression(), params);
                sb.append(" FROM ").append(sourceSql).append(" WHERE ");
                write(sb, merge.getOn(), params);
                sb.append(')');
            } else {
                write(sb, a.getExpression(), params);
            }
        }
    }

    private void writeList(StringBuilder sb, List<AbstractQueryNode> nodes, List<Object> params) throws Exception {
        // Comma-separated; an empty list appends nothing.
        for (int i = 0; i < nodes.size(); i++) {
            sb.append(i > 0 ? ", " : "");
            write(sb, nodes.get(i), params);
        }
    }

    /**
     * Writes SELECT, FROM, WHERE, GROUP BY, HAVING, ORDER BY, LIMIT and OFFSET in that order,
     * adding values to params in the same text order; LIMIT and OFFSET are written in that form
     * for every dialect.
     */
    private void writeSelect(StringBuilder sb, QueryBuilder q, List<Object> params) throws Exception {
        sb.append("SELECT ");
        if (q.isDistinct()) {
            sb.append("DISTINCT ");
        }
        List<ColumnRef> cols = q.getColumns();
        for (int i = 0; i < cols.size(); i++) {
            sb.append(i > 0 ? ", " : "");
            write(sb, cols.get(i), params);
            // A wildcard takes no alias, so one is never written after "*".
            if (cols.get(i).hasAlias() && !(cols.get(i) instanceof Wildcard)) {
                sb.append(" AS ").append(dialect.quoteName(cols.get(i).getAlias()));
            }
        }
        if (!q.getTables().isEmpty()) {
            sb.append(" FROM ");
            // Listed tables are joined by commas; explicit joins are written inside writeTable.
            for (int i = 0; i < q.getTables().size(); i++) {
                sb.append(i > 0 ? ", " : "");
                writeTable(sb, q.getTables().get(i), params);
            }
        }
        if (q.getWhere() != null) {
            sb.append(" WHERE ");
            write(sb, q.getWhere(), params);
        }
        if (!q.getGroupBy().isEmpty()) {
            sb.append(" GROUP BY ");
            writeList(sb, q.getGroupBy(), params);
        }
        if (q.getHaving() != null) {
            sb.append(" HAVING ");
            write(sb, q.getHaving(), params);
        }
        if (!q.getOrderBy().isEmpty()) {
            sb.append(" ORDER BY ");
            for (int i = 0; i < q.getOrderBy().size(); i++) {
                OrderByItem o = q.getOrderBy().get(i);
                sb.append(i > 0 ? ", " : "");
                write(sb, o.getExpression(), params);
                if (o.isDescending()) {
                    sb.append(" DESC");
                }
            }
        }
        if (q.getLimitExpression() != null) {
            sb.append(" LIMIT ");
            write(sb, q.getLimitExpression(), params);
        }
        if (q.getOffsetExpression() != null) {
            sb.append(" OFFSET ");
            write(sb, q.getOffsetExpression(), params);
        }
    }

    /**
     * A table is a parenthesised subquery, a parenthesised nested table, or a formatted name,
     * followed by its alias and its join; the joined table is written by the same method, so a
     * chain of joins is followed to its end.
     */
    private void writeTable(StringBuilder sb, TableRef t, List<Object> params) throws Exception {
        if (t.getSubquery() != null) {
            sb.append('(');
            writeSelect(sb, t.getSubquery(), params);
            sb.append(')');
        } else if (t.getNested() != null) {
            sb.append('(');
            writeTable(sb, t.getNested(), params);
            sb.append(')');
        } else {
            sb.append(target.formatTableName(t));
        }
        // An alias identical to the table name, compared case-sensitively, is left out.
        if (t.hasAlias() && !t.getAlias().equals(t.getName())) {
            sb.append(" AS ").append(dialect.quoteName(t.getAlias()));
        }
        JoinClause j = t.getJoin();
        if (j != null && j.getTable() != null) {
            // The join type's enum constant name is written as the join keyword.
            sb.append(' ').append(j.getType().name()).append(" JOIN ");
            writeTable(sb, j.getTable(), params);
            if (j.getCondition() != null) {
                sb.append(" ON ");
                write(sb, j.getCondition(), params);
            }
        }
    }

    /**
     * A qualifier matching the target's name or alias case-insensitively is replaced by targetSql;
     * any other is quoted as given. A dot is always appended.
     */
    private void writeQualifier(StringBuilder sb, String qualifier) throws Exception {
        for (String name : targetNames) {
            if (name.equalsIgnoreCase(qualifier)) {
                sb.append(targetSql).append('.');
                return;
            }
        }
        sb.append(dialect.quoteName(qualifier)).append('.');
    }

    /** Writes an expression; its values become ? parameters. */
    private void write(StringBuilder sb, AbstractQueryNode node, List<Object> params) throws Exception {
        // A missing node is written as the SQL literal NULL.
        if (node == null) {
            sb.append("NULL");
        } else if (node instanceof QueryBuilder) {
            sb.append('(');
            writeSelect(sb, (QueryBuilder) node, params);
            sb.append(')');
        } else if (node instanceof Wildcard) {
            String t = ((Wildcard) node).getTable();
            if (t != null) {
                writeQualifier(sb, t);
            }
            sb.append('*');
        } else if (node instanceof ColumnRef) {
            ColumnRef c = (ColumnRef) node;
            // A column carrying an expression writes only that expression; callers add any alias.
            if (c.getExpression() != null) {
                write(sb, c.getExpression(), params);
            } else {
                if (c.getTable() != null) {
                    writeQualifier(sb, c.getTable());
                }
                sb.append(dialect.quoteName(c.getName()));
            }
        } else if (node instanceof ColumnReference) {
            // Literals: null and boolean values are written inline, and every other value becomes
            // a ? with its Java value added to params.
            TypedValue v = node.getDataType();
            if (v == null || v.isNull()) {
                sb.append("NULL");
            } else if (v.getValueType() == ValueType.BOOLEAN) {
                sb.append(Boolean.TRUE.equals(ValueMath.toJava(v)) ? "TRUE" : "FALSE");
            } else {
                Object value = ValueMath.toJava(v);
                if (value instanceof Clock) {
                    // Clock values are bound as java.sql.Timestamp built from their milliseconds.
                    value = new Timestamp(((Clock) value).getTimeInMillis());
                }
                sb.append('?');
                params.add(value);
            }
        } else if (node instanceof FunctionCall) {
            writeCall(sb, (FunctionCall) node, params);
        } else if (node instanceof BinaryExpr) {
            BinaryExpr b = (BinaryExpr) node;
            // Binary expressions are always parenthesised, so the tree's grouping holds in the
            // text: a + b * c parsed as a + (b * c) is written (a + (b * c)).
            sb.append('(');
            write(sb, b.getLeft(), params);
            sb.append(' ').append(b.getOperator()).append(' ');
            write(sb, b.getRight(), params);
            sb.append(')');
        } else if (node instanceof UnaryExpr) {
            // The operator is followed by a space and the operand, without parentheses.
            sb.append(((UnaryExpr) node).getOperator()).append(' ');
            write(sb, ((UnaryExpr) node).getOperand(), params);
        } else if (node instanceof Comparison) {
            writeComparison(sb, (Comparison) node, params);
        } else if (node instanceof NotCondition) {
            sb.append("NOT (");
            write(sb, ((NotCondition) node).getOperand(), params);
            sb.append(')');
        } else if (node instanceof LogicalCondition) {
            LogicalCondition l = (LogicalCondition) node;
            sb.append('(');
            write(sb, l.getLeft(), params);
            // Any operator other than Or is written as AND.
            sb.append(l.getOperator() == LogicalOperator.Or ? " OR " : " AND ");
            write(sb, l.getRight(), params);
            sb.append(')');
        } else if (node instanceof CompositeNode) {
            sb.append('(');
            // The children are written as a parenthesised, comma-separated list, such as the
            // values of an IN list: (?, ?, ?).
            AbstractQueryNode[] items = ((CompositeNode) node).getChildren();
            for (int i = 0; i < items.length; i++) {
                sb.append(i > 0 ? ", " : "");
                write(sb, items[i], params);
            }
            sb.append(')');
        } else {
            // An unknown node kind stops the statement, and execute then rolls back.
            throw ExceptionHelper.create(ErrorCategory.STMT, "The cache database cannot take the expression [{0}].",
                                         ParserUtils.toSql(node));
        }
    }

    private void writeComparison(StringBuilder sb, Comparison c, List<Object> params) throws Exception {
        AbstractQueryNode left = c.getLeft();
        AbstractQueryNode right = c.getRight();
        // EXISTS arrives as a function call on the left side; only its first argument is written,
        // and the operator and right side are not.
        if (left instanceof FunctionCall && ((FunctionCall) left).isExists()) {
            sb.append("EXISTS ");
            write(sb, ((FunctionCall) left).getArguments().get(0), params);
            return;
        }
        Operator op = c.getOperator();
        // After IS or IS NOT a literal is written inline, not as a placeholder; null gives NULL,
        // true gives TRUE, and any other value gives FALSE.
        if ((op == Operator.IS || op == Operator.IS_NOT) && right instanceof ColumnReference) {
            write(sb, left, params);
            TypedValue v = right.getDataType();
            String what = v == null || v.isNull() ? "NULL" : Boolean.TRUE.equals(ValueMath.toJava(v)) ? "TRUE" : "FALSE";
            sb.append(op == Operator.IS ? " IS " : " IS NOT ").append(what);
            return;
        }
        write(sb, left, params);
        // For Operator.NONE the operator text kept with the comparison is written instead of the
        // enum's text.
        sb.append(' ').append(op == Operator.NONE ? c.getOperatorText() : op.getText()).append(' ');
        write(sb, right, params);
        if (c.getEscape() != null) {
            sb.append(" ESCAPE ");
            write(sb, c.getEscape(), params);
        }
    }

    private void writeCall(StringBuilder sb, FunctionCall g, List<Object> params) throws Exception {
        List<AbstractQueryNode> args = g.getArguments();
        // CASE arguments are the operand, then WHEN/THEN pairs, then an optional ELSE. For [null,
        // c1, r1, r2]: the pair loop writes c1 and r1, stops at i = 3 since 4 < 4 fails, and 3 < 4
        // writes ELSE r2, giving CASE WHEN c1 THEN r1 ELSE r2 END.
        if ("CASE".equals(g.getName())) {
            sb.append("CASE");
            AbstractQueryNode operand = args.isEmpty() ? null : args.get(0);
            // A null-literal operand marks a searched CASE and is left out.
            if (!(operand instanceof ColumnReference && operand.getDataType().isNull())) {
                sb.append(' ');
                write(sb, operand, params);
            }
            int i;
            for (i = 1; i + 1 < args.size(); i += 2) {
                sb.append(" WHEN ");
                write(sb, args.get(i), params);
                sb.append(" THEN ");
                write(sb, args.get(i + 1), params);
            }
            if (i < args.size()) {
                sb.append(" ELSE ");
                write(sb, args.get(i), params);
            }
            sb.append(" END");
            return;
        }
        if ("CAST".equals(g.getName()) && args.size() == 2) {
            sb.append("CAST(");
            write(sb, args.get(0), params);
            // The target type is the second argument's value written as text.
            sb.append(" AS ").append(args.get(1).getDataType().getString("")).append(')');
            return;
        }
        // Every other function is written as name(DISTINCT args) or name(args).
        sb.append(g.getName()).append('(');
        if (g.isDistinct()) {
            sb.append("DISTINCT ");
        }
        writeList(sb, args, params);
        sb.append(')');
    }
}
