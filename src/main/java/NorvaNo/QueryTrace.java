package NorvaNo;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The trace of one query run: begun with a message, ended with the error or the result; both ends
 * go to the log (java.util.logging, logger "NorvaNo.query") with the time the run took.
 */
public class QueryTrace {
    private static final Logger LOG = Logger.getLogger("NorvaNo.query");

    private final ExecutionContext query;
    /**
     * This stays -1 until begin runs, so end without begin logs -1 ms.
     */
    private long started = -1;

    QueryTrace(ExecutionContext query) {
        this.query = query;
    }

    /** Marks the start of the run. */
    public void begin(ExecutionContext query, String message) {
        // nanoTime measures elapsed time and is not moved by changes to the wall clock.
        started = System.nanoTime();
        LOG.log(Level.FINE, message);
    }

    /** Marks the end of the run: failed with the error, or done with the result. */
    public void end(Exception error, Result result) {
        // Milliseconds are whole and truncated: 2.9 ms is logged as 2.
        long ms = started < 0 ? -1 : (System.nanoTime() - started) / 1_000_000L;
        if (error != null) {
            LOG.log(Level.FINE, "The query failed after " + ms + " ms: " + error.getMessage(), error);
        } else {
            LOG.log(Level.FINE, "The query ran in " + ms + " ms" + (result == null ? " without a result." : "."));
        }
    }
}
