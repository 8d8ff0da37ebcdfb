package NorvaNo;

/**
 * Where a seek offset counts from.
 */
public enum DataContext {
    /**
     * Offset counted from the start of the data.
     */
    BEGIN,
    CURRENT,
    END
}
