/*
 * Holds the per-statement state of one connection: its configuration, request context, a numeric
 * id drawn from a shared counter, timeout, statement parameters, the running query and a
 * case-insensitive property map. The passthrough flag starts from the QueryPassthrough connection
 * property and can be changed later. close does nothing.
 */
package NorvaNo;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

public class RsbConnection implements BulkCursor {

    /**
     * Shared by all instances, so ids grow across every connection created in the process.
     */
    private static AtomicLong nextId = new AtomicLong();

    private ConnectionBase config;
    private QueryRequest context;
    private String connectionId;
    private int timeout;
    private Parameters statement;
    private BaseConnector query;
    private boolean passthrough;
    private Hashtable<String, String> properties;

    static {
        nextId.set(0);
    }

    // This will not change.
    private final WarningList warnings = new WarningList(null);

    public RsbConnection(ConnectionBase connection, QueryRequest context) {
        this.config = connection;
        this.context = context;
        this.connectionId = nextConnectionId() + "";
        try {
            // Defaults to false when the property is absent or reading it throws.
            this.passthrough = StringUtil.toBoolean(this.config.getProperty("QueryPassthrough"), false);
        }
        catch (Exception ex) {
            this.passthrough = false;
        }
    }
    private static long nextConnectionId() {
        long id = nextId.incrementAndGet();
        if (id >= Integer.MAX_VALUE) {
            // Start back at zero since the max limit is INT.MAX
            id = 0L;
        }

        return id;
    }

    @Override
    public ConnectionBase getConfig() {
        return this.config;
    }

    @Override
    public String getId() {
        return this.connectionId;
    }

    @Override
    public void close() throws Exception {
        // NOOP
    }

    @Override
    public QueryRequest getContext() {
        return this.context;
    }

    @Override
    public Parameters getStatement() {
        return this.statement;
    }

    @Override
    public void setStatement(Parameters statement) {
        this.statement = statement;
    }

    @Override
    public int getTimeout() {
        return this.timeout;
    }

    @Override
    public void setTimeout(int value) {
        this.timeout = value;
    }

    @Override
    public boolean isPassthrough() {
        return passthrough;
    }

    @Override
    public void setPassthrough(boolean passthrough) {
        this.passthrough = passthrough;
    }

    @Override
    public String getProperty(String name) {
        // Keys are stored lower-cased, so lookup ignores case: setProperty("Timeout", "5") is
        // found by getProperty("TIMEOUT").
        if (this.properties != null && this.properties.containsKey(name.toLowerCase())) {
            return this.properties.get(name.toLowerCase());
        }
        return null;
    }

    @Override
    public void setProperty(String name, String value) {
        // Null or empty names are ignored, and the map is created on first use. Hashtable rejects
        // a null value with a NullPointerException.
        if (!StringUtil.isNullOrEmpty(name)) {
            if (this.properties == null) {
                this.properties = new Hashtable<>();
            }
            name = name.toLowerCase();
            this.properties.put(name, value);
        }
    }

    @Override
    public WarningList getWarnings() {
        return this.warnings;
    }

    /**
     * Package-private, so only code in this package can attach the query.
     */
    void setQuery(BaseConnector query) {
        this.query = query;
    }

    public BaseConnector getQuery() {
        return this.query;
    }
}
