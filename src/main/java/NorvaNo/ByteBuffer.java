package NorvaNo;

import java.util.Arrays;

/**
 * A growable array of bytes.
 */
class ByteBuffer {
    /**
     * Only the first length bytes are content; the array is usually longer.
     */
    private byte[] data = new byte[256];
    private int length;

    /** True when both arrays hold the same bytes (two nulls count as equal). */
    public static boolean sameBytes(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    private void reserve(int extra) {
        // The array at least doubles. For example, length 200 plus 100 extra against 256 grows it
        // to max(300, 512) = 512.
        if (length + extra > data.length)
            data = Arrays.copyOf(data, Math.max(length + extra, data.length * 2));
    }

    public void append(byte[] bytes) {
        appendRange(bytes, 0, bytes.length);
    }

    /** Appends bytes[from] up to (not including) bytes[to]. */
    public void appendRange(byte[] bytes, int from, int to) {
        // When from is greater than to, n is negative, and System.arraycopy throws before length
        // changes.
        int n = to - from;
        reserve(n);
        System.arraycopy(bytes, from, data, length, n);
        length += n;
    }

    public void appendByte(byte b) {
        reserve(1);
        data[length++] = b;
    }

    /** The byte at the index, 0 to 255. */
    public int byteAt(int index) {
        if (index < 0 || index >= length)
            throw new IndexOutOfBoundsException("index " + index + ", length " + length);
        return data[index] & 0xFF;
    }

    /** A copy of the bytes from (inclusive) to (exclusive). */
    public byte[] copyRange(int from, int to) {
        if (from < 0 || to > length || from > to)
            throw new IndexOutOfBoundsException("range " + from + ".." + to + ", length " + length);
        return Arrays.copyOfRange(data, from, to);
    }

    public int length() {
        return length;
    }

    public void clear() {
        // The array is kept, so its capacity is reused.
        length = 0;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, length);
    }
}
