package NorvaNo;

import java.nio.charset.StandardCharsets;

/**
 * Growable big-endian byte buffer used both to write and to read binary wire formats (TLS
 * structures, HTTP/2 frames, SFTP attributes, tagged records). Multi-byte integers are in network
 * byte order; variable-length integers are unsigned base-128 groups, low group first, with the
 * high bit marking that another group follows. Built over existing bytes it reads them from the
 * given offset; {@link #position()} is an index into those bytes.
 */
class ProtoWriter {
    private byte[] buf;
    private int start;
    private int pos;
    private int limit;
    // True while buf is the caller's array: the first write copies it.
    private boolean shared;

    public ProtoWriter() {
        // Starts at 64 bytes; reserve at least doubles it from there.
        this.buf = new byte[64];
    }

    public ProtoWriter(byte[] data) {
        // A null array gives an empty buffer rather than failing.
        this(data, 0, data == null ? 0 : data.length);
    }

    public ProtoWriter(byte[] data, int offset, int length) {
        if (data == null) {
            data = new byte[0];
            offset = 0;
            length = 0;
        }
        if (offset < 0 || length < 0 || offset + length > data.length)
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + length + ", size " + data.length);
        this.buf = data;
        this.start = offset;
        this.pos = offset;
        this.limit = offset + length;
        // The caller's array is read in place. Every write path copies it first, so the caller's
        // bytes are never changed.
        this.shared = true;
    }

    // Position and size ======================================================

    /** Index of the next byte to read or write, counted in the underlying bytes. */
    public int position() {
        return pos;
    }

    /** Bytes left to read. */
    public int remaining() {
        return limit - pos;
    }

    /** Number of bytes held (written, or given to read). */
    public int size() {
        return limit - start;
    }

    /** Moves the read/write position to the given offset from the start. */
    public void setOffset(int offset) {
        if (offset < 0 || start + offset > limit)
            throw new IndexOutOfBoundsException("offset " + offset + " outside 0.." + size());
        // Offsets count from start, so for a buffer built at offset 10, setOffset(0) makes
        // position() 10.
        pos = start + offset;
    }

    /** Cuts (or zero-extends) the held bytes to the given length. */
    public void setLength(int length) {
        if (length < 0)
            throw new IllegalArgumentException("negative length " + length);
        if (start + length > limit) {
            reserve(start + length);
            // Growth zero-fills from limit, including old bytes left beyond limit by an earlier
            // cut.
            java.util.Arrays.fill(buf, limit, start + length, (byte) 0);
        }
        limit = start + length;
        // Keeps the position inside the held bytes after a cut.
        if (pos > limit)
            pos = limit;
    }

    public byte[] toByteArray() {
        byte[] out = new byte[limit - start];
        System.arraycopy(buf, start, out, 0, out.length);
        return out;
    }

    // Writing =================================================================

    private void ensure(int n) {
        reserve(pos + n);
    }

    // Makes buf owned and large enough to hold bytes up to the absolute index end.
    private void reserve(int end) {
        if (shared || end > buf.length) {
            // The new size covers at least what is needed, and at least twice the old array from
            // start, with a minimum of 64. A shared 40-byte array read from 0 that needs 41 bytes
            // gives 80.
            byte[] nb = new byte[Math.max(end - start, Math.max(64, (buf.length - start) * 2))];
            // Only the held bytes from start to limit are copied; bytes before start are dropped.
            System.arraycopy(buf, start, nb, 0, limit - start);
            // Everything shifts so that start becomes 0; position() values taken earlier are off
            // by the old start.
            pos -= start;
            limit -= start;
            start = 0;
            buf = nb;
            shared = false;
        }
    }

    private void put(int b) {
        buf[pos++] = (byte) b;
        // After moving back with setOffset, writing overwrites; limit grows only when writing past
        // the end.
        if (pos > limit)
            limit = pos;
    }

    public void writeByte(int value) {
        ensure(1);
        put(value);
    }

    public void writeUnsignedByte(int value) {
        if (value < 0 || value > 0xFF)
            throw new IllegalArgumentException("value does not fit in one byte: " + value);
        writeByte(value);
    }

    public void writeUnsignedShort(int value) {
        if (value < 0 || value > 0xFFFF)
            throw new IllegalArgumentException("value does not fit in two bytes: " + value);
        ensure(2);
        put(value >>> 8);
        put(value);
    }

    /** Writes a 3-byte unsigned value, the width of an HTTP/2 frame length. */
    public void writeFixedInt(int value) {
        if (value < 0 || value > 0xFFFFFF)
            throw new IllegalArgumentException("value does not fit in three bytes: " + value);
        ensure(3);
        put(value >>> 16);
        put(value >>> 8);
        put(value);
    }

    /** Overwrites the 3-byte value written by {@link #writeFixedInt} at the given offset. */
    public void setIntAt(int offset, int value) {
        if (value < 0 || value > 0xFFFFFF)
            throw new IllegalArgumentException("value does not fit in three bytes: " + value);
        if (offset < 0 || start + offset + 3 > limit)
            throw new IndexOutOfBoundsException("offset " + offset + " outside 0.." + size());
        // The three bytes are already held, so this only takes a private copy of a caller's array.
        reserve(limit);
        int at = start + offset;
        buf[at] = (byte) (value >>> 16);
        buf[at + 1] = (byte) (value >>> 8);
        buf[at + 2] = (byte) value;
    }

    public void writeInt(int value) {
        ensure(4);
        put(value >>> 24);
        put(value >>> 16);
        put(value >>> 8);
        put(value);
    }

    public void writeLong(long value) {
        // High 32 bits go first, in network byte order.
        writeInt((int) (value >>> 32));
        writeInt((int) value);
    }

    /** Writes an unsigned variable-length integer (7 bits a byte, low bits first). */
    public void writeVarInt(int value) {
        if (value < 0)
            throw new IllegalArgumentException("negative varint " + value);
        // 300 becomes 0xAC 0x02: the low seven bits 0x2C with the continue bit set, then 2.
        while (value >= 0x80) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
    }

    public void writeBytes(byte[] data) {
        if (data == null || data.length == 0)
            return;
        ensure(data.length);
        System.arraycopy(data, 0, buf, pos, data.length);
        pos += data.length;
        if (pos > limit)
            limit = pos;
    }

    /** Writes a UTF-8 string preceded by its byte length as a 4-byte int (SSH string). */
    public void writeString(String value) {
        // A null string is written as length 0, the same as an empty one.
        byte[] b = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        writeInt(b.length);
        writeBytes(b);
    }

    // Reading =================================================================

    private void need(int n) {
        // A negative count is refused, so a bad length read by readString fails here before an
        // array is made.
        if (n < 0 || pos + n > limit)
            throw new IndexOutOfBoundsException("need " + n + " bytes, " + remaining() + " left");
    }

    public byte readByte() {
        need(1);
        return buf[pos++];
    }

    public int readUnsignedByte() {
        return readByte() & 0xFF;
    }

    public int readUnsignedShort() {
        need(2);
        // Masking each byte with 0xFF keeps sign extension out of the result.
        int v = ((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF);
        pos += 2;
        return v;
    }

    /** Reads the 3-byte unsigned value written by {@link #writeFixedInt}. */
    public int readFixedInt() {
        need(3);
        int v = ((buf[pos] & 0xFF) << 16) | ((buf[pos + 1] & 0xFF) << 8) | (buf[pos + 2] & 0xFF);
        pos += 3;
        return v;
    }

    public int readInt() {
        need(4);
        int v = ((buf[pos] & 0xFF) << 24) | ((buf[pos + 1] & 0xFF) << 16)
                | ((buf[pos + 2] & 0xFF) << 8) | (buf[pos + 3] & 0xFF);
        pos += 4;
        return v;
    }

    public long readLong() {
        // Masking stops the sign of each half from spreading into the high bits.
        long hi = readInt() & 0xFFFFFFFFL;
        long lo = readInt() & 0xFFFFFFFFL;
        return (hi << 32) | lo;
    }

    /** Reads an unsigned variable-length integer written by {@link #writeVarInt}. */
    public int readVarInt() {
        int value = 0;
        // Five groups cover the 32 bits of an int; a fifth byte with its continue bit set fails
        // below.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                // Only the low four bits of the fifth group fit; if the top one of them is set,
                // the result is negative and refused.
                if (value < 0)
                    throw new IllegalStateException("varint out of range");
                return value;
            }
        }
        throw new IllegalStateException("varint longer than five bytes");
    }

    public byte[] readBytes(int count) {
        need(count);
        byte[] out = new byte[count];
        System.arraycopy(buf, pos, out, 0, count);
        pos += count;
        return out;
    }

    /** Reads a string written by {@link #writeString}. */
    public String readString() {
        int len = readInt();
        return new String(readBytes(len), StandardCharsets.UTF_8);
    }
}
