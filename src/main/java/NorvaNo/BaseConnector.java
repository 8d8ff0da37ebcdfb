package NorvaNo;

import java.util.Hashtable;

/**
 * Runs one parsed statement on a connection's session chain. {@link #run()} calls the steps in
 * order: {@link #initialize()}, {@link #initCache()}, {@link #initScopeIdentity()},
 * {@link #onSetup()}, {@link #open()}, {@link #execute()}, {@link #process(Result)} and
 * {@link #onExecuted()}. By default execute() asks {@link #createExecutor()}, which asks
 * {@link #buildQuery()}, which prepares the statement on the session and runs it; subclasses
 * replace the step they do differently (a DUAL table, a local view, SCOPE_IDENTITY ...).
 */
public abstract class BaseConnector {
    protected HttpConnection connection;
    protected SqlStatement statement;
    /** Values of the statement's placeholders. */
    protected Parameters parameters;
    /** Values the statement runs with. */
    protected Parameters options;
    /** Option bits of the run. */
    protected int resultSink;
    /** The statement as prepared on the session, once it is. */
    protected BulkCursor prepared;
    /** The table the statement reads, once resolved. */
    protected ItemDescriptor table;
    /** Columns of the tables the statement reads, by lower-case table name. */
    protected Hashtable<String, ColumnList> tables = new Hashtable<String, ColumnList>();
    protected boolean cacheEnabled;
    protected boolean eventsEnabled;
    /** Told of what the statement did, when {@link #eventsEnabled} is set. */
    protected StatementEventSink eventSink;
    /** Hints for the session links, by code. */
    protected final Hashtable<Integer, String> hints = new Hashtable<Integer, String>();
    private Object plan;

    public void setConnection(HttpConnection connection) {
        this.connection = connection;
    }

    public void setStatement(SqlStatement statement) {
        this.statement = statement;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
        // Both fields take the same object, so setting the parameters also replaces the run
        // values.
        this.options = parameters;
    }

    /** The session chain the statement runs on. */
    public Session getSession() {
        // Each call asks the connection for its session chain again.
        return connection.openSession(false);
    }

    /** The connection the statement runs on. */
    public HttpConnection getConfiguration() {
        return connection;
    }

    /** Runs the steps and gives the statement's rows. */
    public Result run() throws Exception {
        // The order matters: a table set in initialize or onSetup is kept by open(), which
        // resolves one only when none is set.
        initialize();
        initCache();
        initScopeIdentity();
        onSetup();
        open();
        // onExecuted runs only when no step threw. run() never closes the prepared statement; the
        // caller must call close().
        Result result = process(execute());
        onExecuted();
        return result;
    }

    /** Checks the statement; subclasses also load what they need. */
    public void initialize() throws Exception {
        validateStatement(statement);
    }

    /** Caching is on with the connection's AutoCache property. */
    public void initCache() throws Exception {
        // Without a connection, caching is off.
        cacheEnabled = connection != null && connection.getBoolSetting("AutoCache", false);
    }

    public void initScopeIdentity() throws Exception {
    }

    protected void onSetup() throws Exception {
    }

    /** Resolves the statement's table. */
    public void open() throws Exception {
        if (table == null) {
            table = resolveTable();
        }
    }

    public Result execute() throws Exception {
        return createExecutor();
    }

    public Result createExecutor() throws Exception {
        return buildQuery();
    }

    /** Prepares the statement on the session and runs it with the values. */
    public Result buildQuery() throws Exception {
        Session session = getSession();
        // Kept in the field so that close() can release it.
        prepared = session.prepare(new QueryRequest(statement, parameters, null, null));
        // Null run values are passed on as empty Parameters.
        return session.execute(prepared, options == null ? new Parameters() : options, resultSink);
    }

    protected Result process(Result previousResult) throws Exception {
        return previousResult;
    }

    public void onExecuted() throws Exception {
    }

    /** Closes the prepared statement. */
    public void close() throws Exception {
        if (prepared != null) {
            prepared.close();
            // Cleared, so a second close does nothing.
            prepared = null;
        }
    }

    /** Throws when there is no statement to run. */
    protected void validateStatement(SqlStatement statement) throws Exception {
        if (statement == null) {
            throw new rssbus.RSBException("RSB", "There is no statement to run.");
        }
    }

    /** The table the statement names, or null. */
    protected ItemDescriptor resolveTable() throws Exception {
        return getTableDescriptor();
    }

    /** The table the statement names, or null. */
    protected ItemDescriptor getTableDescriptor() throws Exception {
        return statement == null ? null : statement.getTable();
    }

    /** Adds a hint for the session links. */
    protected void addHint(int code, String value) {
        // A second hint with the same code replaces the first.
        hints.put(code, value);
    }

    /** The plan the statement runs by, once built. */
    protected void setPlan(Object plan) {
        this.plan = plan;
    }
}
