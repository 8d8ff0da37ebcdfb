package NorvaNo;

/**
 * Receives the characters of a response or file as they are read, in chunks; close marks the end
 * of the data.
 */
public interface Observer {
    /** Takes the next chunk of characters. */
    void write(char[] chars, int offset, int length) throws Exception;

    /** Called once after the last chunk. */
    void close() throws Exception;
}
