/*
 * Runs a query through the caching connector: initCache adds a CACHE hint when caching is enabled,
 * open may rewrite the statement through the Sqlite provider and then resolves the target table,
 * and execute prepares and runs the statement on a new session. When the statement names a cache
 * target, execute first fills the schema store for that table by running a separate CACHE SCHEMA
 * ONLY query through a RestDriver that shares this connection. open must run before execute, since
 * it sets the table that the schema fill uses.
 */
package NorvaNo;

class CacheQuery extends BaseConnector {
    @Override
    public void initCache() throws Exception {
        super.initCache();
        if (cacheEnabled) {
            addHint(128, "CACHE");
        }
    }

    @Override
    public void open() throws Exception {
        // Gives the checker and execute a parameter object even when the caller supplied none.
        if (parameters == null) {
            parameters = new Parameters();
        }

        CacheChecker checker = new CacheChecker(connection, parameters);

        // Only when the checker asks for it is the statement rebuilt as SQL by the provider named
        // Sqlite and parsed again; otherwise the original parse is kept.
        if (checker.needsRewrite(statement)) {
            // rebuild the statement through the Sqlite provider
            DataProvider dataProvider = DataProvider.createByName("Sqlite");
            String sql = (dataProvider.buildStatementSql(statement.getStatement()));
            statement = SqlStatement.parse(sql);
        }

        this.table = resolveTable();
        super.open();
    }

    @Override
    public Result execute() throws Exception {
        Session session = connection.openSession(false);

        if (statement.getCacheTarget() != null) {
            fillSchemaOnly(session, table);
        }

        try {
            QueryRequest request = new QueryRequest(statement, options, null, null);
            prepared = session.prepare(request);
            return session.execute(prepared, parameters, resultSink);
        } catch (Exception e) {
            // The query text and the error message are both logged before the same exception is
            // rethrown, so callers still see the original failure.
            connection.log(0, LogCategory.QUERY, "Executed query: {0}. ", new Object[]{statement.getQueryText()});
            connection.log(0, LogCategory.ERROR, "Cache failed: {0}.", new Object[]{StringUtil.messageOf(e)});
            throw e;
        }
    }

    /**
     * Fill the schema store with the cache target.
     *
     * @throws Exception
     */
    private void fillSchemaOnly(Session session, ItemDescriptor table) throws Exception {

        // No extra query is run when the schema check reports that no fill is needed.
        if (!SchemaChecks.needsSchemaFill(session, table)) {
            return;
        }

        // The table name goes in square brackets, e.g. a table Orders gives CACHE SCHEMA ONLY
        // SELECT * FROM [Orders].
        String cacheSchemaStr = "CACHE SCHEMA ONLY SELECT * FROM [" + table.getName() + "]";

        BaseConnector connector = new RestDriver();
        connector.setConnection(connection);
        connector.setStatement(SqlStatement.parse(cacheSchemaStr));
        Result result = null;

        try {
            result = connector.run();
            result.close();
        } finally {
            if (result != null) {
                result.close();
            }

            if (connector != null) {
                connector.close();
            }
        }
    }
}
