package NorvaNo;

/**
 * Takes bytes to write out (see {@link StreamResponseWriter}).
 */
public interface DataWriter {
    /** Writes length bytes of the data, from the offset. */
    void write(byte[] data, int offset, int length);
}
