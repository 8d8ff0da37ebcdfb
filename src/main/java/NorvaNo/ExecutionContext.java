package NorvaNo;

/**
 * The context of one run of a query plan: what the query runners, tracing and plan nodes pass
 * along while a query runs (see {@link MockQueryRunner}, {@link Tracing}), and for typed
 * expressions ({@link SqlExpression}) the connection's type system and functions.
 */
public class ExecutionContext {
    private final HttpConnection connection;

    /**
     * A run on no connection: default type sizes and the built-in functions.
     */
    public ExecutionContext() {
        this(null);
    }

    /** The context of a run on the connection (null for none). */
    public ExecutionContext(HttpConnection connection) {
        this.connection = connection;
    }

    /** How the sizes of a column type are worked out: the connection's, else the defaults. */
    public TypeMapper getTypeSystem() {
        // Without a connection a new mapper is built on each call.
        return connection != null ? connection.getTypeMapper() : new TypeMapper(BaseMetadataProvider.DEFAULT_SIZE, 38, 4, BaseMetadataProvider.DEFAULT_SIZE);
    }

    /** The functions expressions can call. */
    public FunctionRegistry getFunctions() {
        // The connection's functions replace the built-in set, not add to it.
        return connection != null ? connection.getFunctions() : FunctionRegistry.getDefault();
    }
}
