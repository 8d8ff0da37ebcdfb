package NorvaNo;

import java.util.Hashtable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The script-side view of the connection: what table and procedure operations read from the
 * "connection" object of their context.
 */
public abstract class Connection2 extends HttpConnection {
    /**
     * Shared by every connection in the process, so ids are unique and the first is "1".
     */
    private static final AtomicLong nextId = new AtomicLong();

    /** Identifies the connection in logs and cache keys, for example "1". */
    protected final String id;
    private final Semaphore apiCalls;

    protected Connection2(String kind, String connectionString, Hashtable<String, Object> settings,
                          Hashtable<String, Object> rawSettings) {
        super(kind, connectionString, settings, rawSettings);
        this.id = Long.toString(nextId.incrementAndGet());
        // Always at least one permit, even when MaxThreads is 0, negative or unreadable. Fair
        // ordering serves waiting calls first come, first served.
        this.apiCalls = new Semaphore(Math.max(1, getInt("MaxThreads", 5)), true);
    }

    /** Shares the settings, variables, sessions and id of another connection. */
    protected Connection2(Connection2 other) {
        super(other);
        this.id = other.id;
        // The same semaphore, not a new one, so all views of a connection share one MaxThreads
        // limit instead of each getting its own.
        this.apiCalls = other.apiCalls;
    }

    /** The connection's id, the same for every view of the connection. */
    public String getId() {
        return id;
    }

    /**
     * Limits how many API calls of the connection run at once: MaxThreads permits (5 when not
     * set). Scripts find it as "apicalllimiter".
     */
    public Semaphore getApiCallLimiter() {
        return apiCalls;
    }

    /**
     * Scripts kept inside the connection rather than in files. The driver keeps none, so this is
     * null and scripts are looked up in the Location folder and among the built-in ones.
     */
    public EmbeddedFileSystem getEmbeddedFileSystem() {
        return null;
    }

    /**
     * A provider that serves the Location folder's scripts in place of the file system. The
     * driver reads the folder directly, so this is null.
     */
    public FileSystemProvider getFileSystemProvider() {
        return null;
    }

    /**
     * The objects the connection's operations keep between statements (saved streams, paging
     * state ...): the same store scripts find as "statestore".
     */
    public StateStore getObjectStore() {
        // A new wrapper on each call, but over the transport that every view of the connection
        // shares.
        return new StateStore(getTransport());
    }

    /** Same as {@link #getId()}: the name of the connection's data in caches. */
    public String getDatabaseName() {
        return id;
    }

    /** The target database whose sys_syncstatus table records the CACHE and REPLICATE runs. */
    public JdbcTarget getStatusStore() {
        return JdbcTarget.of(this);
    }

    private final java.util.LinkedHashMap<String, rssbus.RSBItem> inputs = new java.util.LinkedHashMap<String, rssbus.RSBItem>();

    /** The names of the data inputs handed to the connection (read by stream:// URIs), in order. */
    public java.util.ArrayList<String> getInputNames() {
        // A copy in insertion order, so callers may change the list without touching the
        // connection's inputs.
        return new java.util.ArrayList<String>(inputs.keySet());
    }

    /** The data input of the name, or null. */
    public rssbus.RSBItem getInput(String name) {
        return inputs.get(name);
    }
}
