package NorvaNo;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Makes the engine-side connections the driver opens and remembers, by connection string, the
 * settings of the last one made, for as long as that connection is in use. A second connection
 * with the same connection string starts from those settings, so defaults and properties merged
 * for the first are not merged again.
 */
public class ConnectionRegistry {
    private static final ConnectionRegistry instance = new ConnectionRegistry();

    /**
     * Weak references keep an entry from holding a closed connection in memory. Cleared entries
     * are removed lazily in findConnection and release.
     */
    private final Hashtable<String, WeakReference<ConnectionSettings>> connections =
            new Hashtable<String, WeakReference<ConnectionSettings>>();

    public static ConnectionRegistry getInstance() {
        return instance;
    }

    /** The open connection made with this connection string, or null. */
    public synchronized ConnectionSettings findConnection(String connectionString) {
        if (connectionString == null) {
            return null;
        }
        WeakReference<ConnectionSettings> ref = connections.get(connectionString);
        ConnectionSettings found = ref == null ? null : ref.get();
        // The connection was collected, so its stale entry is dropped.
        if (ref != null && found == null) {
            connections.remove(connectionString);
        }
        return found;
    }

    /**
     * Forgets a connection that was closed, so that a later connection with its connection string
     * starts from its own settings again.
     */
    public synchronized void release(ConnectionSettings closed) {
        if (closed == null || closed.connectionString == null) {
            return;
        }
        WeakReference<ConnectionSettings> ref = connections.get(closed.connectionString);
        // The entry is removed only if it still names this connection (or was cleared). Closing an
        // older connection thus never forgets a newer one made with the same string.
        if (ref != null && (ref.get() == closed || ref.get() == null)) {
            connections.remove(closed.connectionString);
        }
    }

    /**
     * A new connection of the given kind ("JDBC Driver") from the merged settings and the
     * settings as they came in. When a connection with the same connection string is open, its
     * settings are the base and the given ones are put over them.
     */
    public synchronized ConnectionSettings create(String kind, String connectionString, Hashtable<String, Object> settings,
                                                  Hashtable<String, Object> rawSettings) {
        // A fresh table, so the open connection's own settings are never changed.
        Hashtable<String, Object> merged = new Hashtable<String, Object>();
        ConnectionSettings existing = findConnection(connectionString);
        if (existing != null) {
            // The open connection's settings are copied first so that the given settings override
            // them. They are already normalised keys.
            for (Enumeration<String> e = existing.settings.keys(); e.hasMoreElements();) {
                String key = e.nextElement();
                merged.put(key, existing.settings.get(key));
            }
        }
        if (settings != null) {
            for (Enumeration<String> e = settings.keys(); e.hasMoreElements();) {
                String key = e.nextElement();
                Object value = settings.get(key);
                // Null values are skipped, since a Hashtable cannot hold them. A null therefore
                // never clears an inherited value.
                if (value != null) {
                    merged.put(ConnectionBase.normalize(key), value);
                }
            }
        }
        ConnectionSettings created = new ConnectionSettings(kind, connectionString, merged, rawSettings);
        // A Hashtable cannot take a null key, so a connection without a connection string is never
        // remembered.
        if (connectionString != null) {
            // The newest connection replaces any earlier entry for the same string.
            connections.put(connectionString, new WeakReference<ConnectionSettings>(created));
        }
        return created;
    }
}
