package NorvaNo;

/**
 * A link of the session chain that knows the connection it belongs to, as the system tables that
 * it answers need it.
 */
public interface ConnectionSession extends Session {
    /** The script-side view of the chain's connection. */
    Connection2 getConnection();
}
