package NorvaNo;

/**
 * Runs a query plan (see {@link MockQueryRunner}).
 */
public interface QueryExecutor {
    /**
     * Runs the plan and gives its rows.
     *
     * @param column the column the run is for
     * @param full true to read the whole result before returning, false to stream it
     */
    Result execute(ExecutionContext query, int column, boolean full) throws Exception;
}
