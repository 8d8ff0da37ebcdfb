package NorvaNo;

import java.util.Hashtable;

/**
 * The engine part of the connection: it owns the session chain that runs statements and answers
 * metadata ({@link #openSession(boolean)}), the type mapper that sizes columns, and the views of
 * that chain other parts use (tables, the metadata cache, a cursor provider).
 */
public abstract class HttpConnection extends ConnectionConfig {
    /** The connection whose sessions this one uses, when it is a view of another connection. */
    private final HttpConnection owner;
    /**
     * Built on first use and owned only by the root connection. Views never set these and go to
     * their owner instead.
     */
    private Session session;
    private Session decoratedSession;
    private TypeMapper typeMapper;
    private final MetadataCache metadataCache = new MetadataCache();
    private volatile ExecutionResult lastResult;
    private volatile Object lastIdentity;

    protected HttpConnection(String kind, String connectionString, Hashtable<String, Object> settings,
                             Hashtable<String, Object> rawSettings) {
        super(kind, connectionString, settings, rawSettings);
        this.owner = null;
    }

    /** Shares the settings, variables and session chains of another connection. */
    protected HttpConnection(HttpConnection other) {
        super(other);
        // Always the root, never a view: a view made from view B of A gets owner A, so delegation
        // is one step.
        this.owner = other.owner != null ? other.owner : other;
    }

    /** The script-side view of this connection. */
    public abstract Connection2 getConnection();

    /** The name the connection was made under (the kind given to the registry, e.g. "JDBC Driver"). */
    public String getName() {
        return kind;
    }

    /**
     * The session chain of the connection, built on first use: with decorated set, the chain
     * begins with a {@link DecoratedSession}.
     */
    public Session openSession(boolean decorated) {
        if (owner != null) {
            return owner.openSession(decorated);
        }
        // Locked so two threads cannot build two chains. Views lock their owner through this same
        // call.
        synchronized (this) {
            return openOwnSession(decorated);
        }
    }

    private Session openOwnSession(boolean decorated) {
        if (decorated) {
            if (decoratedSession == null) {
                decoratedSession = ConnectorFactory.createConnection(this, ConnectionType.DECORATED);
            }
            return decoratedSession;
        }
        if (session == null) {
            session = ConnectorFactory.createConnection(this, ConnectionType.DEFAULT);
        }
        return session;
    }

    /**
     * Closes the session chains (the sys_disconnect script runs) and the log file; the next use
     * builds new ones.
     */
    public void closeSessions() throws Exception {
        if (owner != null) {
            owner.closeSessions();
            return;
        }
        Session s;
        Session d;
        synchronized (this) {
            // Taken and cleared under the lock but closed outside it, so a concurrent openSession
            // builds a new chain rather than getting one being closed.
            s = session;
            d = decoratedSession;
            session = null;
            decoratedSession = null;
        }
        Exception failure = null;
        // The decorated chain goes first. Each one is closed even if the other failed, and the
        // first failure is rethrown after the logger is released.
        for (Session x : new Session[] { d, s }) {
            if (x == null) {
                continue;
            }
            try {
                x.onDisconnect();
                // If onDisconnect throws, close is skipped for that session.
                x.close();
            } catch (Exception ex) {
                if (failure == null) {
                    failure = ex;
                }
            }
        }
        releaseLogger();
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Sizes columns with DefaultColumnSize (2000), DefaultDecimalPrecision (38),
     * DefaultDecimalScale (4) and DefaultBinarySize (2000), the defaults in brackets used when a
     * setting is not given.
     */
    public synchronized TypeMapper getTypeMapper() {
        // Built once from the settings at that time, so later setting changes do not reach it.
        if (typeMapper == null) {
            typeMapper = new TypeMapper(getInt("DefaultColumnSize", 2000), getInt("DefaultDecimalPrecision", 38),
                                        getInt("DefaultDecimalScale", 4), getInt("DefaultBinarySize", 2000));
        }
        return typeMapper;
    }

    @Override
    public ResultTable[] findResultTables(String catalog, String schema, String table) throws Exception {
        return openSession(false).getTables(catalog, schema, table, null);
    }

    /** The columns of a table, as the session chain lists them. */
    public Column[] getColumns(String catalog, String schema, String table) throws Exception {
        return openSession(false).getColumns(catalog, schema, table, null);
    }

    @Override
    public ProcedureColumnList listProcedureColumns(String catalog, String schema, String procedure) throws Exception {
        ProcedureParameter[] params = openSession(false).getProcedureColumns(catalog, schema, procedure);
        // A null answer becomes an empty list.
        return new ProcedureColumnList(params == null ? new ProcedureParameter[0] : params);
    }

    /** Catalogs as the session chain lists them. */
    public CatalogInfo[] getCatalogs() throws Exception {
        return openSession(false).getCatalogs();
    }

    /** Schemas of a catalog as the session chain lists them. */
    public SchemaInfo[] getSchemas(String catalog) throws Exception {
        return openSession(false).getSchemas(catalog);
    }

    /** Tables of type TABLE; the flag is not used. */
    public TableInfoList getTables(String catalog, String schema, String table, boolean refresh) throws Exception {
        return listTables(catalog, schema, table, "TABLE");
    }

    /** Tables of type VIEW; the flag is not used. */
    public TableInfoList getViews(String catalog, String schema, String table, boolean refresh) throws Exception {
        return listTables(catalog, schema, table, "VIEW");
    }

    private TableInfoList listTables(String catalog, String schema, String table, String type) throws Exception {
        TableInfoList list = new TableInfoList();
        ResultTable[] tables = openSession(false).getTables(catalog, schema, table, new String[] { type });
        if (tables != null) {
            for (ResultTable t : tables) {
                list.add(t);
            }
        }
        return list;
    }

    /** The tables and views that match the names; count() tells how many. */
    public TableInfoList getTableCount(String catalog, String schema, String table) throws Exception {
        TableInfoList list = new TableInfoList();
        ResultTable[] tables = findResultTables(catalog, schema, table);
        if (tables != null) {
            for (ResultTable t : tables) {
                list.add(t);
            }
        }
        return list;
    }

    /** The metadata this connection (and every view of it) has looked up, see {@link MetadataCache}. */
    public MetadataCache getMetadataCache() {
        // Views share the root's cache.
        return owner != null ? owner.getMetadataCache() : metadataCache;
    }

    /**
     * The metadata provider of the session chain, whose clear() drops what it has cached; null
     * when the chain has none.
     */
    public SchemaCache getSchemaCache() {
        // Walks the default chain from its head, and the first SchemaCache found wins. The chain
        // is built here if it was not yet.
        for (Session s = openSession(false); s != null; s = s.getNext()) {
            if (s instanceof SchemaCache) {
                return (SchemaCache) s;
            }
        }
        return null;
    }

    /** Told of each finished table statement; it keeps the statement's row count as the last result. */
    public ResultListener getResultListener() {
        return new ResultListener() {
            @Override
            public void onResult(Object extra) throws Exception {
                if (extra instanceof Result) {
                    // the count as the statement finished: rows changed, else rows given
                    Result result = (Result) extra;
                    // A negative rows-affected falls back to the row count: -1 with 10 rows given
                    // keeps 10.
                    int count = result.getRowsAffected() >= 0 ? result.getRowsAffected() : result.getRowCount();
                    // Stored on this object, not the owner, so each view keeps its own last
                    // result.
                    lastResult = () -> count;
                }
            }
        };
    }

    /** The functions the connection's statements can call. */
    public FunctionRegistry getFunctions() {
        return FunctionRegistry.getDefault();
    }

    /** The format date literals of the connection's statements are written in (ISO 8601). */
    public DateTimeFormats getDateFormatter() {
        return TypedValue.DEFAULT_FORMAT;
    }

    /** The row count of the connection's last finished statement (for @@ROWCOUNT), or null before any. */
    public ExecutionResult getLastResult() {
        return lastResult;
    }

    /** The identity (key value) of the row the connection's last INSERT added (for SCOPE_IDENTITY), or null before any. */
    public Object getLastIdentity() {
        return lastIdentity;
    }

    /** Keeps the identity of the row an INSERT added; a null identity leaves the last one. */
    public void setLastIdentity(Object identity) {
        // An INSERT that yields no identity leaves the previous one readable.
        if (identity != null) {
            lastIdentity = identity;
        }
    }

    /** Opens cursors by running statements on the connection's session chain. */
    public ConnectionProvider getProvider() {
        return new ConnectionProvider() {
            @Override
            public DataCursor openCursor(BulkCursor cursor) throws Exception {
                Parameters parameters = cursor.getStatement();
                // A statement without parameters runs with an empty Parameters.
                Result result = openSession(false).execute(cursor, parameters == null ? new Parameters() : parameters, 0);
                return new ResultCursor(result);
            }

            @Override
            public DataCursor openRequestCursor(QueryRequest request) throws Exception {
                // Prepared, then opened through openCursor, so both paths run the same way.
                return openCursor(openSession(false).prepare(request));
            }
        };
    }
}
