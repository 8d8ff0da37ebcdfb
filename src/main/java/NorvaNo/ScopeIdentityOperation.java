package NorvaNo;

import java.util.Vector;

/**
 * Builds the query that returns the last inserted identity, using SCOPE_IDENTITY when the
 * connection supports it.
 */
class ScopeIdentityOperation extends BaseConnector {

    private boolean scopeIdentity = false;

    @Override
    public void initScopeIdentity() throws Exception {
        // Must run before buildQuery; otherwise scopeIdentity stays false and the fallback plan is
        // used.
        scopeIdentity = connection.getFunctions().lookup(new ColumnGroup("SCOPE_IDENTITY", new CloneableList<Condition>()))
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
            // The fallback plans the statement text over an empty select with function resolution
            // disabled at the source, so functions are evaluated locally.
            Result step = new ProtocolStep(connection, null)
                    .select(new Column[0], new Vector()).build();
            SourceQueryOperation query = new SourceQueryOperation(connection, null,
                    new Column[0]);
            query.setOption(ResolverOption.SourceResolvesFunctions,
                    "Disable");
            QueryPlan queryPlan = new QueryPlan(connection, statement.getQueryText(),
                    step);
            queryPlan.setResolver(new TableSchemaResolver(step.getSchema()));
            queryPlan.setSourceQuery(query);
            // Left unoptimized so the plan runs the statement exactly as written.
            queryPlan.setOptimized(false);
            queryPlan.build();
            return queryPlan;
        }
    }
}
