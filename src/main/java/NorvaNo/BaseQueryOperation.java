package NorvaNo;

/**
 * Runs a query statement on a connection's session chain a page at a time. {@link #prepare()}
 * finds the table the statement reads and lets {@link #rewrite()} change the statement;
 * {@link #execute()} submits it (once; later pages reuse the prepared statement), fetches the
 * page from {@link #startIndex} ({@link #fetchResult()}) and lets {@link #adjustResult(Result)}
 * change the rows. With {@link #setMode(int) mode} 1 only metadata is wanted; state 2 means the
 * statement can give no rows.
 */
public abstract class BaseQueryOperation {
    /** Run modes: 0 rows, 1 metadata only. */
    public static class Mode {
        private final int value;

        Mode(int value) {
            this.value = value;
        }

        public boolean isMetadataOnly() {
            return value == 1;
        }
    }

    /** How the operation runs: connection properties, and whether the schema is loaded late. */
    public class Settings {
        private boolean deferredLoad;

        /** True when the table's columns are read only when the rows are. */
        public boolean isDeferredLoad() {
            return deferredLoad;
        }

        public void setDeferredLoad(boolean deferredLoad) {
            this.deferredLoad = deferredLoad;
        }

        /** A connection property. */
        public String getProperty(String name) {
            return connection == null ? null : connection.getProperty(name);
        }
    }

    protected HttpConnection connection;
    protected SqlStatement query;
    protected final Settings settings = new Settings();
    protected Mode mode = new Mode(0);
    /** The table the statement reads, once found. */
    protected ResultTable tableInfo;
    /** The statement as prepared on the session, once submitted. */
    protected BulkCursor item;
    /** The rows of the last run. */
    protected Result resultSet;
    /** 0-based row the next page starts at. */
    protected int startIndex;
    /** 0 ready, 2 the statement can give no rows. */
    protected int state;
    /** Columns of the table, once loaded. */
    protected Column[] columns;
    /** Values of the statement's parameters. */
    protected Parameters parameters = new Parameters();

    public void setConnection(HttpConnection connection) {
        this.connection = connection;
    }

    public void setStatement(SqlStatement statement) {
        setQuery(statement);
    }

    public void setQuery(SqlStatement query) {
        this.query = query;
    }

    public void setMode(int mode) {
        this.mode = new Mode(mode);
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters == null ? new Parameters() : parameters;
    }

    public Session getSession() {
        return connection.openSession(false);
    }

    /** Finds the table the statement reads and lets the statement be rewritten. */
    public void prepare() throws Exception {
        TableRef table = query == null ? null : query.getTable();
        if (table != null && table.getName() != null && tableInfo == null) {
            ResultTable[] found = connection.findResultTables(table.getCatalog(), table.getSchema(), table.getName());
            if (found != null) {
                for (ResultTable t : found) {
                    if (t.getName() != null && t.getName().equalsIgnoreCase(table.getName())) {
                        tableInfo = t;
                        break;
                    }
                }
            }
        }
        if (rewrite()) {
            reloadIfNeeded();
        }
    }

    /** Changes the statement before it runs; true when it changed. */
    public boolean rewrite() throws Exception {
        return false;
    }

    /** True when the operation can run the statement. */
    public boolean isSupported() {
        return true;
    }

    /** Gives the statement's parameters their values. */
    protected void bindQuery(SqlStatement query) throws Exception {
        for (Parameter p : parameters) {
            if (p != null && p.getName() != null && !p.getName().isEmpty()) {
                query.setParameter(p.getName(), p.getValue());
            }
        }
    }

    /** Reads the columns of the statement's table. */
    protected void loadSchema() throws Exception {
        if (tableInfo != null) {
            columns = connection.getColumns(tableInfo.getCatalog(), tableInfo.getSchema(), tableInfo.getName());
        }
    }

    /** Forgets the prepared statement and rows, so the next run submits the statement again. */
    protected void reload() throws Exception {
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
        if (item != null) {
            item.close();
            item = null;
        }
    }

    protected void reloadIfNeeded() throws Exception {
        reload();
    }

    /** Runs the statement: loads the schema unless loading is deferred, then fetches the rows. */
    public void execute() throws Exception {
        if (!settings.isDeferredLoad()) {
            loadSchema();
        }
        executeDirect();
    }

    /** Fetches the rows of the statement now; none when the statement can give none. */
    protected void executeDirect() throws Exception {
        if (state == 2) {
            resultSet = new ProtocolStep(connection, null).withColumns(columns, null).build();
        } else {
            resultSet = adjustResult(fetchResult());
        }
    }

    /** Runs the statement and gives its rows. */
    public Result buildQuery() throws Exception {
        execute();
        return resultSet;
    }

    /** The rows of the run as the session gives them, from startIndex, at most a page. */
    protected Result fetchResult() throws Exception {
        Session session = getSession();
        if (item == null) {
            item = submit(session, new QueryRequest(query, getColumnNames(), null, null));
        }
        return session.fetch(item, startIndex, getPageSize());
    }

    /** Changes the rows before they are handed out. */
    protected Result adjustResult(Result result) throws Exception {
        return transformResult(result);
    }

    protected Result transformResult(Result result) throws Exception {
        return result;
    }

    /** Prepares the request on the session. */
    protected BulkCursor submit(Session session, QueryRequest request) throws Exception {
        return prepareResult(session, request);
    }

    protected BulkCursor prepareResult(Session session, QueryRequest request) throws Exception {
        BulkCursor cursor = session.prepare(request);
        cursor.setStatement(parameters);
        return cursor;
    }

    /** The rows of a page: the connection's PageSize, 0 (all rows) when not set. */
    protected int getPageSize() {
        return Math.max(0, connection.getInt("PageSize", 0));
    }

    /** Names of the columns the statement selects, as written; empty for *. */
    protected String[] getColumnNames() {
        QueryBuilder select = query == null ? null : query.getSelect();
        if (select == null || select.getColumns() == null) {
            return new String[0];
        }
        String[] names = new String[select.getColumns().size()];
        for (int i = 0; i < names.length; i++) {
            ColumnRef c = select.getColumns().get(i);
            names[i] = c.hasAlias() ? c.getAlias() : c.getName();
        }
        return names;
    }

    /** The columns of the statement's table, once loaded; null before. */
    protected Column[] getDataMetadata() {
        return columns;
    }

    /** The rows of the last run. */
    public Result getResult() throws Exception {
        return buildQuery();
    }

    /** Closes the rows and the prepared statement. */
    public void release() throws Exception {
        reload();
    }
}
