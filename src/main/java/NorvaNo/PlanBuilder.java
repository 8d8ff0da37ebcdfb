package NorvaNo;

/**
 * Makes the plan a statement connector ({@link BaseConnector}) runs its query by: the
 * statement's SELECT run in the driver ({@link LocalQueryExecutor}) over the tables the
 * connector's session reads, each with a SELECT * of its own. The plan runs on
 * {@link LocalQueryExecutor#prepare()}.
 */
final class PlanBuilder {
    private PlanBuilder() {
    }

    static LocalQueryExecutor build(SqlStatement statement, final BaseConnector connector) {
        QueryEvaluator.TableReader reader = new QueryEvaluator.TableReader() {
            @Override
            public QueryEvaluator.Rows read(TableRef table) throws Exception {
                // Each table is read with its own SELECT * through the session; the statement's
                // own SELECT runs locally over those rows.
                return LocalQueryExecutor.readResult(selectAll(table), true, true);
            }

            @Override
            public QueryEvaluator.Rows describe(TableRef table) throws Exception {
                return LocalQueryExecutor.readResult(selectAll(table), true, false);
            }

            private Result selectAll(TableRef table) throws Exception {
                QueryBuilder all = new QueryBuilder(ScriptContext.DEFAULT);
                CloneableList<ColumnRef> star = new CloneableList<ColumnRef>();
                star.add(new Wildcard());
                all.setColumns(star);
                // The alias is left out (null), so the query reads the bare table.
                all.setTable(new TableRef(table.getCatalog(), table.getSchema(), table.getName(), null));
                // The session is fetched when a table is read, not when the plan is built.
                Session session = connector.getSession();
                BulkCursor cursor = session.prepare(new QueryRequest(new SqlStatement(all), QueryRequest.TABLE));
                return session.execute(cursor, new Parameters(), 0);
            }
        };
        return new LocalQueryExecutor(connector.getConfiguration(), statement.getSelect(), reader);
    }
}
