package NorvaNo;

/**
 * The context of one run of a query plan: what the query runners, tracing and plan nodes pass
 * along while a query runs (see {@link MockQueryRunner}, {@link Tracing}).
 */
public class ExecutionContext {
}
