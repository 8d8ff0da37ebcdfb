package NorvaNo;

/**
 * Opens cursors over the rows of prepared statements or parsed requests.
 */
public interface ConnectionProvider {
    /**
     * Both calls may fail with any exception; the caller converts it.
     */
    DataCursor openCursor(BulkCursor cursor) throws Exception;

    DataCursor openRequestCursor(QueryRequest request) throws Exception;
}
