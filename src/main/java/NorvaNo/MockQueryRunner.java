/*
 * Runs one query through an executor inside a trace. The trace begins before execution and always
 * ends afterwards with the result or the thrown exception, and that exception is then rethrown.
 */
package NorvaNo;

/**
 * Runs the mocking query through an executor and traces it.
 */
public class MockQueryRunner {
    private ExecutionContext query;
    private QueryExecutor executor;
    private boolean streamResults;

    public MockQueryRunner(QueryExecutor executor, ExecutionContext query, boolean stream) {
        this.query = query;
        this.executor = executor;
        this.streamResults = stream;
    }

    public Result runQuery(int col) throws Exception {
        Result result = null;
        Exception error = null;
        QueryTrace info = Tracing.forQuery(query);

        try {
            info.begin(query, "Executing mocking query.");
            // The last argument is the negation of the stream flag, so streaming passes false.
            result = this.executor.execute(query, col, !streamResults);
        }
        catch (Exception ex) {
            error = ex;
            throw ex;
        }
        finally {
            info.end(error, result);
        }
        return result;
    }
}
