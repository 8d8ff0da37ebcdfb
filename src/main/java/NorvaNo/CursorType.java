package NorvaNo;

/**
 * What a {@link DataCursor} reads: nothing, or rows read forward.
 */
public enum CursorType {
    /**
     * The statement gives no rows to read.
     */
    None,
    Forward
}
