package NorvaNo;

/**
 * What expressions are evaluated with: whether text compares case-sensitively in functions that
 * care, and the functions that can be called.
 */
public class EvalContext {
    /**
     * Shared by every caller: case-insensitive, built-in functions, no connection.
     */
    private static final EvalContext DEFAULT = new EvalContext(false, FunctionRegistry.getDefault());

    private final boolean caseSensitive;
    private final FunctionRegistry functions;
    private final HttpConnection connection;

    public EvalContext(boolean caseSensitive, FunctionRegistry functions) {
        // Without a connection, getConnection() gives null.
        this(caseSensitive, functions, null);
    }

    /**
     * A context for statements of a connection: functions that read the connection's state
     * (@@ROWCOUNT, SCOPE_IDENTITY) read it from the given one.
     */
    public EvalContext(boolean caseSensitive, FunctionRegistry functions, HttpConnection connection) {
        this.caseSensitive = caseSensitive;
        // A null registry falls back to the built-in functions, so getFunctions() never gives
        // null.
        this.functions = functions == null ? FunctionRegistry.getDefault() : functions;
        this.connection = connection;
    }

    /** Case-insensitive, with the built-in functions. */
    public static EvalContext getDefault() {
        return DEFAULT;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public FunctionRegistry getFunctions() {
        return functions;
    }

    /** How values are converted while expressions are evaluated (text to boolean, number ...). */
    public ValueConverter getConverter() {
        // The same converter for every context, whatever its case setting.
        return ValueMath.CONVERTER;
    }

    /** The connection the statement runs on, or null when it runs on none. */
    public HttpConnection getConnection() {
        return connection;
    }
}
