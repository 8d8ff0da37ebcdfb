package NorvaNo;

/**
 * Rows of a statement read forward, one at a time.
 */
public interface DataCursor {
    CursorType getType();

    /** Moves to the next row; false after the last. */
    boolean next() throws Exception;

    /**
     * A getValue index is a 0-based position in this array.
     */
    Column[] getColumns() throws Exception;

    /** Value of a 0-based column of the current row. */
    Object getValue(int column) throws Exception;

    void close() throws Exception;
}
