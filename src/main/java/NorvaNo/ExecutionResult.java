package NorvaNo;

/**
 * What a finished statement tells: how many rows it gave or changed.
 */
public interface ExecutionResult {
    /** Number of rows, where known; -1 when not known. */
    int getRowCount() throws Exception;
}
