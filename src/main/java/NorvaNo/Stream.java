package NorvaNo;

import java.io.IOException;

/**
 * A byte stream that can be read, written, and, when {@link #canSeek()} says so, positioned.
 */
public interface Stream {
    /**
     * Call seek only when this returns true.
     */
    boolean canSeek();

    void seek(long offset, DataContext origin) throws IOException;

    /** Reads into the buffer; returns the count read, -1 at the end. */
    int read(byte[] buffer) throws IOException;

    /**
     * Reads up to count bytes into buffer from offset. Returns the count read, or -1 at the end.
     */
    int read(byte[] buffer, int offset, int count) throws IOException;

    void write(byte[] data) throws IOException;

    void write(byte[] data, int offset, int count) throws IOException;

    void close() throws IOException;

    void flush() throws IOException;
}
