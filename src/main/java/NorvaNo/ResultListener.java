package NorvaNo;

/**
 * Told when a statement's result is complete.
 */
public interface ResultListener {
    /** The result (or other detail) of a finished statement. */
    void onResult(Object extra) throws Exception;

    /** A finished statement on a table, with the statement and its result. */
    default void onResult(Object table, Object query, Result result) throws Exception {
        // The default passes on only the result, and drops the table and the query.
        onResult(result);
    }
}
