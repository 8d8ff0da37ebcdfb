package NorvaNo;

/**
 * Where query runs are traced.
 */
public final class Tracing {
    /**
     * Only static methods; never instantiated.
     */
    private Tracing() {
    }

    /** A new trace for a run of the query. */
    public static QueryTrace forQuery(ExecutionContext query) {
        // Every call makes a fresh trace.
        return new QueryTrace(query);
    }
}
