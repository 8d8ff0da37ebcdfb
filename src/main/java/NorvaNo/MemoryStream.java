/*
 * Keeps written bytes in a ByteArrayOutputStream and reads them back from a separate position that
 * only seek and read move. Writes append at the end, so a stream can be filled, rewound with seek
 * and then read.
 */
package NorvaNo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A {@link Stream} kept in memory: what is written can be read back (it can seek), and
 * {@link #toString()} gives it as UTF-8 text.
 */
public class MemoryStream implements Stream {
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private int position;

    @Override
    public boolean canSeek() {
        return true;
    }

    @Override
    public void seek(long offset, DataContext origin) throws IOException {
        // The base is the position for CURRENT, the size for END, and 0 for any other origin;
        // seek(-2, END) on 10 bytes gives 8.
        long base = origin == DataContext.CURRENT ? position : origin == DataContext.END ? data.size() : 0;
        long target = base + offset;
        // A target equal to the size is allowed; read then returns -1.
        if (target < 0 || target > data.size()) {
            throw new IOException("Seek outside the data (" + target + " of " + data.size() + ").");
        }
        position = (int) target;
    }

    @Override
    public int read(byte[] buffer) {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) {
        // The whole data is copied on each call, so bytes written after a seek are visible here.
        byte[] all = data.toByteArray();
        if (position >= all.length) {
            return -1;
        }
        // With 10 bytes, position 8 and count 5, n is 2.
        int n = Math.min(count, all.length - position);
        System.arraycopy(all, position, buffer, offset, n);
        position += n;
        return n;
    }

    @Override
    public void write(byte[] bytes) {
        write(bytes, 0, bytes.length);
    }

    @Override
    public void write(byte[] bytes, int offset, int count) {
        // Appends at the end whatever the position is, and leaves the position unchanged.
        data.write(bytes, offset, count);
    }

    @Override
    public void close() {
    }

    @Override
    public void flush() {
    }

    /** The data written. */
    public byte[] toByteArray() {
        return data.toByteArray();
    }

    @Override
    public String toString() {
        return new String(data.toByteArray(), StandardCharsets.UTF_8);
    }
}
