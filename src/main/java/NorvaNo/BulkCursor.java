package NorvaNo;

import java.util.Hashtable;

/**
 * A prepared statement of the session chain: the parsed request, the parameter values it runs
 * with, its timeout and per-statement properties, and the warnings it gathered.
 */
public interface BulkCursor {
    ConnectionBase getConfig();

    /** Identifies the prepared statement, for example "1". */
    String getId();

    void close() throws Exception;

    /** The parsed request the statement runs. */
    QueryRequest getContext();

    /** Same as {@link #getContext()}. */
    default QueryRequest getRequest() {
        return getContext();
    }

    /** The parameter values of the next run, or null. */
    Parameters getStatement();

    void setStatement(Parameters parameters);

    /** Timeout in seconds; 0 for none. */
    int getTimeout();

    void setTimeout(int seconds);

    /** True when the statement goes to the scripts as written (QueryPassthrough). */
    boolean isPassthrough();

    void setPassthrough(boolean passthrough);

    String getProperty(String name);

    void setProperty(String name, String value);

    WarningList getWarnings();

    /**
     * The properties of the request, which the table script receives as inputs; created empty
     * on first use.
     */
    default Hashtable getProperties() {
        QueryRequest request = getRequest();
        // The new table is stored back on the request, so later calls and the script see the same
        // one.
        Hashtable properties = request.getProperties();
        if (properties == null) {
            properties = new Hashtable();
            request.setProperties(properties);
        }
        return properties;
    }

    /** Marks the statement as one that reads all rows of its source at once. */
    default void setBulkMode(boolean bulk) {
        // Stored as the text "true" or "false" under "@bulkmode", alongside the script inputs.
        getProperties().put("@bulkmode", bulk ? "true" : "false");
    }
}
