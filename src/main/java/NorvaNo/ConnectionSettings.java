package NorvaNo;

import java.util.Hashtable;

/**
 * The engine-side connection the driver opens (see {@link ConnectionRegistry}). It is built from
 * the merged, normalised settings and the settings as they came in; {@link #ConnectionSettings(Connection2)}
 * gives a second view of an open connection that shares its settings, variables and sessions.
 */
public class ConnectionSettings extends Connection2 {
    private final Connection2 connection;

    public ConnectionSettings(String kind, String connectionString, Hashtable<String, Object> settings,
                              Hashtable<String, Object> rawSettings) {
        super(kind, connectionString, settings, rawSettings);
        // Null marks this object as the connection itself rather than a view.
        this.connection = null;
    }

    /** A view of an open connection; values set through either are seen by both. */
    public ConnectionSettings(Connection2 connection) {
        super(connection);
        // super(connection) shares the open connection's settings, variables and sessions. The
        // field lets getConnection answer the original.
        this.connection = connection;
    }

    /** The connection this is a view of, or this connection itself. */
    @Override
    public Connection2 getConnection() {
        // For a view this gives the open connection, so callers always reach the same owner.
        return connection != null ? connection : this;
    }
}
