package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the executors of SHOW statements: the metadata they list ({@link #dataSource}) and the
 * current schema. {@link #run(HttpConnection, Session, SqlStatement)} runs a SHOW
 * statement on a connection's session chain and gives its rows.
 */
abstract class ShowExecutorBase {
    /** The tables, views and columns the statement lists. */
    protected MetadataSource dataSource;
    /** The schema the statement is about when it names none. */
    protected String currentSchema;

    void setDataSource(MetadataSource dataSource) {
        this.dataSource = dataSource;
    }

    void setCurrentSchema(String currentSchema) {
        this.currentSchema = currentSchema;
    }

    /**
     * Runs a SHOW statement ({@link QueryResponse}) on the session chain.
     *
     * @throws Exception for a SHOW statement the driver does not answer, or when the metadata
     *     cannot be read.
     */
    static Result run(HttpConnection connection, Session session, SqlStatement statement) throws Exception {
        // The statement must wrap a QueryResponse; anything else fails this cast.
        QueryResponse show = (QueryResponse) statement.getStatement();
        MetadataSource source = new SessionSource(connection, session);
        // The same source is passed to the constructor and then set as the data source.
        ShowQueryExecutor executor = new ShowQueryExecutor(new ServerContext(connection, session), source, 0);
        executor.setDataSource(source);
        // A schema named in the statement wins over the connection's default schema.
        String schema = show.getSchema() != null ? show.getSchema() : connection.getDefaultSchema();
        executor.setCurrentSchema(schema);
        executor.setRequest(statement);
        return executor.execute().toResult(connection);
    }

    /**
     * The metadata of a session chain. Queries run in the driver over the chain's tables;
     * INFORMATION_SCHEMA.ROUTINES (also named without its schema) lists the procedures of the
     * chain.
     */
    static final class SessionSource implements MetadataSource {
        private final HttpConnection connection;
        private final Session session;

        SessionSource(HttpConnection connection, Session session) {
            this.connection = connection;
            this.session = session;
        }

        @Override
        public Result execute(SqlStatement query, Parameters parameters, int options) throws Exception {
            QueryBuilder select = query.getSelect();
            // A statement with no SELECT is refused before anything is read.
            if (select == null) {
                throw ExceptionHelper.create(ErrorCategory.SQL, "Only a query can be run here.");
            }
            LocalQueryExecutor executor = new LocalQueryExecutor(connection, select, new QueryEvaluator.TableReader() {
                @Override
                public QueryEvaluator.Rows read(TableRef table) throws Exception {
                    // ROUTINES is served from the procedure list when it has no schema or
                    // INFORMATION_SCHEMA (in any case).
                    if ((table.getSchema() == null || "INFORMATION_SCHEMA".equalsIgnoreCase(table.getSchema()))
                            && "ROUTINES".equalsIgnoreCase(table.getName())) {
                        return routines();
                    }
                    // Any other table is read in full with SELECT * through the session; the
                    // driver then applies the query to those rows.
                    QueryBuilder all = new QueryBuilder(ScriptContext.DEFAULT);
                    CloneableList<ColumnRef> star = new CloneableList<ColumnRef>();
                    star.add(new Wildcard());
                    all.setColumns(star);
                    all.setTable(new TableRef(table.getCatalog(), table.getSchema(), table.getName(), null));
                    BulkCursor cursor = session.prepare(new QueryRequest(new SqlStatement(all), QueryRequest.TABLE));
                    return LocalQueryExecutor.readResult(session.execute(cursor, new Parameters(), options), true, true);
                }
            });
            // The executor is prepared before it is returned, and it is itself the result.
            executor.prepare();
            return executor;
        }

        /** INFORMATION_SCHEMA.ROUTINES: one row per procedure of the chain. */
        private QueryEvaluator.Rows routines() throws Exception {
            String[] names = {"SPECIFIC_NAME", "ROUTINE_CATALOG", "ROUTINE_SCHEMA", "ROUTINE_NAME", "ROUTINE_TYPE",
                "ROUTINE_DEFINITION", "DEFINER", "CREATED", "LAST_ALTERED", "SECURITY_TYPE", "SQL_MODE", "ROUTINE_COMMENT",
                "CHARACTER_SET_CLIENT", "COLLATION_CONNECTION", "DATABASE_COLLATION"};
            List<Object[]> rows = new ArrayList<Object[]>();
            // Null filters ask for every procedure; a null array gives no rows.
            ProcedureInfo[] procedures = session.getProcedures(null, null, null);
            for (ProcedureInfo p : procedures == null ? new ProcedureInfo[0] : procedures) {
                String schema = p.getSchema() != null ? p.getSchema() : connection.getDefaultSchema();
                // Values follow the order of names. The name fills both SPECIFIC_NAME and
                // ROUTINE_NAME, CREATED and LAST_ALTERED are null, and missing remarks become "".
                rows.add(new Object[] {p.getName(), p.getCatalog(), schema, p.getName(), "PROCEDURE", "", "", null, null,
                    "DEFINER", "", p.getRemarks() == null ? "" : p.getRemarks(), "utf8", "utf8_general_ci", "utf8_general_ci"});
            }
            int[] types = new int[names.length];
            // Every column is typed VARCHAR, including the null dates.
            java.util.Arrays.fill(types, java.sql.Types.VARCHAR);
            return new QueryEvaluator.Rows(names, types, rows);
        }

        @Override
        public ResultTable[] getTables(String catalog, String schema, String table) throws Exception {
            // The session is asked for one type only, and ofType then checks the type again.
            return ofType(session.getTables(catalog, schema, table, new String[] {"TABLE"}), false);
        }

        @Override
        public ResultTable[] getViews(String catalog, String schema, String table) throws Exception {
            return ofType(session.getTables(catalog, schema, table, new String[] {"VIEW"}), true);
        }

        /** The views (or the tables that are not views) of a list. */
        private static ResultTable[] ofType(ResultTable[] tables, boolean views) {
            List<ResultTable> out = new ArrayList<ResultTable>();
            for (ResultTable t : tables == null ? new ResultTable[0] : tables) {
                // The type is compared without regard to case. When views is false, every table
                // not typed VIEW is kept, including one with a null type.
                if ("VIEW".equalsIgnoreCase(t.getType()) == views) {
                    out.add(t);
                }
            }
            return out.toArray(new ResultTable[0]);
        }

        @Override
        public ColumnDefinition[] getColumns(String schema, String catalog, String table) throws Exception {
            // This method takes the schema before the catalog; the session call takes the catalog
            // first.
            return ColumnDefinition.fromColumns(session.getColumns(catalog, schema, table, null));
        }
    }
}
