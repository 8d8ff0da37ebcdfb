package NorvaNo;

/**
 * A link of the engine's session chain. A statement is prepared into a {@link BulkCursor} with
 * {@link #prepare(QueryRequest)} and run with {@link #execute(BulkCursor, Parameters, int)}, which
 * gives the rows as a {@link Result}; metadata calls list catalogs, schemas, tables, columns and
 * procedures. Each link handles what it can and hands the rest to the next link
 * ({@link #getNext()}): {@link DecoratedSession} (optional) -> {@link DefaultSession} (applies
 * the SQL to the rows) -> {@link RsbMetadataProvider} (table and procedure scripts) ->
 * {@link DataConnector} (the sys_* scripts of the provider).
 */
public interface Session {
    /** Statement types, as SqlStatement.getType() reports them. */
    StatementType SELECT = StatementType.SELECT;
    /**
     * These are the StatementType values again, reachable through Session so links can compare
     * getType() results with SELECT, INSERT and the rest.
     */
    StatementType INSERT = StatementType.INSERT;
    StatementType UPDATE = StatementType.UPDATE;
    StatementType DELETE = StatementType.DELETE;
    StatementType UPSERT = StatementType.UPSERT;
    StatementType SELECTINTO = StatementType.SELECTINTO;

    /** Whether a link has been switched off with {@link #setEnabled(boolean)}. */
    final class State {
        /**
         * Volatile, so a switch made on one thread shows on others without a lock.
         */
        private volatile boolean disabled;

        public boolean isDisabled() {
            return disabled;
        }

        /**
         * Package-private: code outside the package can read the flag but changes it only through
         * setEnabled.
         */
        void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }
    }

    /** The next link of the chain, or null at its end. */
    Session getNext();

    /** The connection the chain belongs to. */
    HttpConnection getBulkContext();

    State getState();

    /** Identifies this link of the chain: a random GUID made with the link. */
    String getId();

    boolean isEnabled() throws Exception;

    void setEnabled(boolean enabled) throws Exception;

    void initialize() throws Exception;

    void open() throws Exception;

    void close() throws Exception;

    void dispose() throws Exception;

    void release() throws Exception;

    /** A session for running several statements at once, or null when the chain has none. */
    Session createMultiSession() throws Exception;

    /** Parses nothing: wraps an already parsed request into a cursor that execute() runs. */
    BulkCursor prepare(QueryRequest request) throws Exception;

    /** Runs a prepared statement with its parameter values; options 0 for a plain run. */
    Result execute(BulkCursor cursor, Parameters parameters, int options) throws Exception;

    /** Runs a prepared statement and returns the rows from the given 0-based row on, at most count. */
    Result fetch(BulkCursor cursor, int startRow, int count) throws Exception;

    /** Sets the largest number of rows a statement returns; 0 or less for no limit. */
    void setLimit(int limit) throws Exception;

    void register(ItemDescriptor item) throws Exception;

    /**
     * openQuery and openRequestCursor take a parsed request; openCursor takes a cursor made by
     * prepare(QueryRequest).
     */
    DataCursor openQuery(QueryRequest request) throws Exception;

    DataCursor openCursor(BulkCursor cursor) throws Exception;

    DataCursor openRequestCursor(QueryRequest request) throws Exception;

    // transactions

    boolean getAutoCommit() throws Exception;

    void setAutoCommit(boolean autoCommit) throws Exception;

    /**
     * A transaction runs beginTransaction, then prepare(), then commit or rollback.
     */
    void beginTransaction() throws Exception;

    /** Prepares the running transaction for its commit. */
    void prepare() throws Exception;

    void commit() throws Exception;

    void rollback() throws Exception;

    void setTransactionIsolation(int level) throws Exception;

    void clearState() throws Exception;

    // connection events

    void testConnection() throws Exception;

    void afterConnect() throws Exception;

    void onDisconnect() throws Exception;

    // metadata; names are SQL LIKE patterns unless said otherwise, null matches all

    CatalogInfo[] getCatalogs() throws Exception;

    /**
     * A null catalog lists the schemas of every catalog.
     */
    SchemaInfo[] getSchemas(String catalog) throws Exception;

    ResultTable[] getTables(String catalog, String schema, String table, String[] types) throws Exception;

    /**
     * The catalog, schema, table and column names are LIKE patterns, so a name holding '_' or '%'
     * may also match other tables and columns.
     */
    Column[] getColumns(String catalog, String schema, String table, String column) throws Exception;

    PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception;

    /** Foreign key relations of a table; the option is passed on to the link that answers. */
    ForeignKeyInfo[] getIndexInfo(String catalog, String schema, String table, int option) throws Exception;

    /** Indexes of a table, one entry per index column. */
    IndexInfo[] getIndexInfo(String catalog, String schema, String table) throws Exception;

    /** Columns that change whenever a row changes. */
    IndexInfo[] getVersionColumns(String catalog, String schema, String table) throws Exception;

    /** Columns that identify a row best, for the given scope. */
    RowIdColumn[] getSpecialColumns(String catalog, String schema, String table, int scope) throws Exception;

    /**
     * Procedures and functions are separate lists, and each has its own call for its parameters.
     */
    ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception;

    ProcedureParameter[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception;

    ProcedureInfo[] getFunctions(String catalog, String schema, String function) throws Exception;

    ProcedureParameter[] getFunctionColumns(String catalog, String schema, String function) throws Exception;
}
