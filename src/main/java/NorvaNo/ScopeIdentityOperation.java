/*
 * Builds the query for a scope-identity request. If the connection's function table supports a
 * zero-argument SCOPE_IDENTITY, a MetadataQueryOperation in mode 1 builds it. Otherwise the
 * statement text runs through a local, unoptimized executor over an empty-column select, with
 * source function resolution disabled. initScopeIdentity must run before buildQuery, or the local
 * path is always taken.
 */
package NorvaNo;

import java.util.Vector;

class ScopeIdentityOperation extends BaseConnector {

    private boolean scopeIdentity = false;

    @Override
    public void initScopeIdentity() throws Exception {
        scopeIdentity = connection.getFunctions().lookup(new FunctionCall("SCOPE_IDENTITY", new CloneableList<Condition>()))
                .isSupported();
    }

    @Override
    public Result buildQuery() throws Exception {
        if (scopeIdentity) {
            // SCOPE_IDENTITY() keyword
            MetadataQueryOperation query = new MetadataQueryOperation();
            query.setConnection(connection);
            query.setStatement(statement);
            query.setMode(1);
            query.prepare();
            return query.buildQuery();
        } else {
            Result step = new ProtocolStep(connection, null)
                    .select(new Column[0], new Vector()).build();
            QueryOptions query = new QueryOptions(connection, null,
                    new Column[0]);
            query.set(QueryOption.SourceResolvesFunctions,
                    "Disable");
            LocalQueryExecutor queryPlan = new LocalQueryExecutor(connection, statement.getQueryText(),
                    step);
            queryPlan.setSchemaResolver(new TableSchemaResolver(step.getSchema()));
            queryPlan.setOptions(query);
            queryPlan.setOptimized(false);
            queryPlan.prepare();
            return queryPlan;
        }
    }
}
