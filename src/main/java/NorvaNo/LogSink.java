package NorvaNo;

/**
 * Extra destination for the lines a {@link LogTarget} writes (besides its file).
 */
public interface LogSink {
    /**
     * @param level the verbosity level of the line (0 is always written)
     * @param line the complete line, without line terminator
     */
    void write(int level, String line);
}
