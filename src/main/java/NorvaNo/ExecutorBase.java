package NorvaNo;

/**
 * Runs prepared statements on a session: the base of the executors that add a step before or
 * after the run.
 */
public abstract class ExecutorBase {
    protected final ConnectionBase connection;
    protected final Session session;

    protected ExecutorBase(ConnectionBase connection, Session session) {
        this.connection = connection;
        this.session = session;
    }

    /** Runs the statement on the session with the parameter values and options. */
    public Result execute(BulkCursor cursor, Parameters parameters, int options) throws Exception {
        // The plain run; this base adds no step before or after it.
        return session.execute(cursor, parameters, options);
    }
}
