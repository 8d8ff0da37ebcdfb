package NorvaNo;

/**
 * Receives debug calls as a function name and its arguments.
 */
public interface Logger3 {
    /**
     * One call per debug entry; params holds that function's arguments.
     */
    void log(String functionName, Object[] params);
}
