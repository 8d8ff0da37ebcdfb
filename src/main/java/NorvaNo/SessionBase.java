/*
 * Base of a session chain link. Every call goes to next when there is one; at the end of the
 * chain, metadata calls return empty arrays and execute throws. Option bits from setOption are
 * ORed into each statement's options on the way down, so every link adds its own bits. fetch and
 * openQuery are built on this object's own execute, prepare and openCursor, so a subclass that
 * overrides those changes them too.
 */
package NorvaNo;

import rssbus.RSBException;

/**
 * Base of the links of the session chain: every call a link does not handle itself goes to the
 * next link; at the end of the chain metadata calls give empty lists and statements fail.
 * Session options set with {@link #setOption(int)} are added to the options of every statement
 * the link runs.
 */
public abstract class SessionBase implements Session {
    /**
     * The cast throws ClassCastException when the connection given is not an HttpConnection.
     */
    protected final HttpConnection connection;
    protected Session next;
    private final State state = new State();
    /**
     * Each link gets its own random id, so the links of one chain have different ids.
     */
    private final String id = java.util.UUID.randomUUID().toString();
    /**
     * Bits are only ever added here; this class has no way to clear them.
     */
    private volatile int sessionOptions;
    private volatile int limit;

    protected SessionBase(ConnectionBase connection, Session next) {
        this.connection = (HttpConnection) connection;
        this.next = next;
    }

    /** Adds an option bit (for example 4 for PKCE sign-in) to every statement this link runs. */
    public void setOption(int option) {
        // Setting a bit that is already set changes nothing.
        sessionOptions |= option;
    }

    /** The options of a statement with the session options added. */
    protected int withSessionOptions(int options) {
        // Example: statement options 1 with session options 4 gives 5.
        return options | sessionOptions;
    }

    /** The row limit set with {@link #setLimit(int)}; 0 for none. */
    protected int getLimit() {
        return limit;
    }

    @Override
    public Session getNext() {
        return next;
    }

    @Override
    public HttpConnection getBulkContext() {
        return connection;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isEnabled() throws Exception {
        return !state.isDisabled();
    }

    @Override
    public void setEnabled(boolean enabled) throws Exception {
        // Enabling or disabling passes down the chain, so turning off one link also turns off
        // every link after it.
        state.setDisabled(!enabled);
        if (next != null) {
            next.setEnabled(enabled);
        }
    }

    @Override
    public void initialize() throws Exception {
        if (next != null) {
            next.initialize();
        }
    }

    @Override
    public void open() throws Exception {
        if (next != null) {
            next.open();
        }
    }

    @Override
    public void close() throws Exception {
        if (next != null) {
            next.close();
        }
    }

    @Override
    public void dispose() throws Exception {
        if (next != null) {
            next.dispose();
        }
    }

    @Override
    public void release() throws Exception {
        if (next != null) {
            next.release();
        }
    }

    @Override
    public Session createMultiSession() throws Exception {
        return next == null ? null : next.createMultiSession();
    }

    @Override
    public BulkCursor prepare(QueryRequest request) throws Exception {
        if (next != null) {
            return next.prepare(request);
        }
        // At the end of the chain, the already parsed request is only wrapped; nothing runs until
        // execute.
        return new RsbConnection(connection, request);
    }

    @Override
    public Result execute(BulkCursor cursor, Parameters parameters, int options) throws Exception {
        // The last link has nowhere to pass the statement, so it must override execute or the
        // statement fails here.
        if (next == null) {
            throw new RSBException("RSB", "No session can run the statement.");
        }
        // The next link gets this link's bits ORed in and then adds its own, so the options keep
        // growing down the chain.
        return next.execute(cursor, parameters, withSessionOptions(options));
    }

    @Override
    public Result fetch(BulkCursor cursor, int startRow, int count) throws Exception {
        Parameters parameters = cursor.getStatement();
        // Runs the whole statement through this object's execute. A cursor with no parameters gets
        // an empty Parameters instead of null.
        Result all = execute(cursor, parameters == null ? new Parameters() : parameters, 0);
        try {
            Column[] columns = all.getColumns();
            java.util.Vector<java.util.Vector> rows = new java.util.Vector<java.util.Vector>();
            int index = 0;
            // count is checked before next(), so no extra row is read once the page is full. With
            // count 0 or less, every remaining row is taken.
            while ((count <= 0 || rows.size() < count) && all.next()) {
                // Example: startRow 2 and count 3 skip rows 0 and 1, keep rows 2, 3 and 4, then
                // stop.
                if (index++ < startRow) {
                    continue;
                }
                java.util.Vector<Object> row = new java.util.Vector<Object>(columns.length);
                for (int c = 0; c < columns.length; c++) {
                    // Copies every column by its 0-based index, so each row has columns.length
                    // values.
                    row.add(all.getValue(c));
                }
                rows.add(row);
            }
            return new ProtocolStep(connection, null).withColumns(columns, rows).build();
        } finally {
            // The full result is closed even when reading or building the page throws.
            all.close();
        }
    }

    @Override
    public void setLimit(int limit) throws Exception {
        // The limit is kept for getLimit and also passed to every later link.
        this.limit = limit;
        if (next != null) {
            next.setLimit(limit);
        }
    }

    @Override
    public void register(ItemDescriptor item) throws Exception {
        if (next != null) {
            next.register(item);
        }
    }

    @Override
    public DataCursor openQuery(QueryRequest request) throws Exception {
        // Goes through this object's prepare and openCursor, so both pass along the chain the same
        // way a direct call would.
        return openCursor(prepare(request));
    }

    @Override
    public DataCursor openCursor(BulkCursor cursor) throws Exception {
        if (next != null) {
            return next.openCursor(cursor);
        }
        Parameters parameters = cursor.getStatement();
        // At the end of the chain, the cursor is built from this object's execute, which in this
        // base throws unless a subclass overrides it.
        return new ResultCursor(execute(cursor, parameters == null ? new Parameters() : parameters, 0));
    }

    @Override
    public DataCursor openRequestCursor(QueryRequest request) throws Exception {
        if (next != null) {
            return next.openRequestCursor(request);
        }
        // At the end of the chain, a request cursor is the same as a plain query cursor.
        return openQuery(request);
    }

    @Override
    public boolean getAutoCommit() throws Exception {
        // With no next link, autocommit is reported as on.
        return next == null || next.getAutoCommit();
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception {
        if (next != null) {
            next.setAutoCommit(autoCommit);
        }
    }

    @Override
    public void beginTransaction() throws Exception {
        if (next != null) {
            next.beginTransaction();
        }
    }

    @Override
    public void prepare() throws Exception {
        if (next != null) {
            next.prepare();
        }
    }

    @Override
    public void commit() throws Exception {
        if (next != null) {
            next.commit();
        }
    }

    @Override
    public void rollback() throws Exception {
        if (next != null) {
            next.rollback();
        }
    }

    @Override
    public void setTransactionIsolation(int level) throws Exception {
        if (next != null) {
            next.setTransactionIsolation(level);
        }
    }

    @Override
    public void clearState() throws Exception {
        if (next != null) {
            next.clearState();
        }
    }

    @Override
    public void testConnection() throws Exception {
        if (next != null) {
            next.testConnection();
        }
    }

    @Override
    public void afterConnect() throws Exception {
        if (next != null) {
            next.afterConnect();
        }
    }

    @Override
    public void onDisconnect() throws Exception {
        if (next != null) {
            next.onDisconnect();
        }
    }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        // Every metadata call at the end of the chain returns an empty array, not null.
        return next == null ? new CatalogInfo[0] : next.getCatalogs();
    }

    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception {
        return next == null ? new SchemaInfo[0] : next.getSchemas(catalog);
    }

    @Override
    public ResultTable[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
        return next == null ? new ResultTable[0] : next.getTables(catalog, schema, table, types);
    }

    @Override
    public Column[] getColumns(String catalog, String schema, String table, String column) throws Exception {
        return next == null ? new Column[0] : next.getColumns(catalog, schema, table, column);
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
        return next == null ? new PrimaryKeyInfo[0] : next.getPrimaryKeys(catalog, schema, table);
    }

    @Override
    public ForeignKeyInfo[] getIndexInfo(String catalog, String schema, String table, int option) throws Exception {
        // The overload with an int option returns foreign key entries, and the option is passed
        // along unchanged.
        return next == null ? new ForeignKeyInfo[0] : next.getIndexInfo(catalog, schema, table, option);
    }

    @Override
    public IndexInfo[] getIndexInfo(String catalog, String schema, String table) throws Exception {
        return next == null ? new IndexInfo[0] : next.getIndexInfo(catalog, schema, table);
    }

    @Override
    public IndexInfo[] getVersionColumns(String catalog, String schema, String table) throws Exception {
        return next == null ? new IndexInfo[0] : next.getVersionColumns(catalog, schema, table);
    }

    @Override
    public RowIdColumn[] getSpecialColumns(String catalog, String schema, String table, int scope) throws Exception {
        // The scope is passed along unchanged; this class does not check it.
        return next == null ? new RowIdColumn[0] : next.getSpecialColumns(catalog, schema, table, scope);
    }

    @Override
    public ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
        return next == null ? new ProcedureInfo[0] : next.getProcedures(catalog, schema, procedure);
    }

    @Override
    public ProcedureParameter[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception {
        return next == null ? new ProcedureParameter[0] : next.getProcedureColumns(catalog, schema, procedure);
    }

    @Override
    public ProcedureInfo[] getFunctions(String catalog, String schema, String function) throws Exception {
        return next == null ? new ProcedureInfo[0] : next.getFunctions(catalog, schema, function);
    }

    @Override
    public ProcedureParameter[] getFunctionColumns(String catalog, String schema, String function) throws Exception {
        // Like the other metadata calls, this passes the arguments down as they are, and an empty
        // array means no link answered.
        return next == null ? new ProcedureParameter[0] : next.getFunctionColumns(catalog, schema, function);
    }
}
