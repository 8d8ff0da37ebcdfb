package NorvaNo;

/**
 * Byte buffer for QUIC and HTTP/3 frames: variable-length integers in the QUIC encoding (RFC 9000
 * section 16: the two high bits of the first byte give a length of 1, 2, 4 or 8 bytes, for values
 * up to 2^62-1), everything else big-endian.
 */
class FrameBuffer {
    private final ProtoWriter buf;

    public FrameBuffer() {
        buf = new ProtoWriter();
    }

    public FrameBuffer(byte[] data) {
        buf = new ProtoWriter(data);
    }

    public void writeVarInt(long value) {
        // 0x3FFFFFFFFFFFFFFF is 2^62-1, the largest value an 8-byte varint holds.
        if (value < 0 || value > 0x3FFFFFFFFFFFFFFFL)
            throw new IllegalArgumentException("value out of varint range: " + value);
        if (value < 0x40) {
            buf.writeByte((int) value);
        } else if (value < 0x4000) {
            // The 2-byte form gets prefix 01. For example, 300 is written as 0x412C.
            buf.writeUnsignedShort((int) value | 0x4000);
        } else if (value < 0x40000000) {
            // The 4-byte form gets prefix 10. A value below 2^30 leaves the two top bits free for
            // it.
            buf.writeInt((int) value | 0x80000000);
        } else {
            buf.writeLong(value | 0xC000000000000000L);
        }
    }

    public long readVarInt() {
        int first = buf.readUnsignedByte();
        // The two top bits give the length as a power of two: 00 is 1 byte, 11 is 8 bytes.
        int len = 1 << (first >>> 6);
        // The prefix bits are masked off before the remaining bytes are shifted in.
        long value = first & 0x3F;
        for (int i = 1; i < len; i++)
            value = (value << 8) | buf.readUnsignedByte();
        return value;
    }

    public void writeByte(int value) {
        buf.writeByte(value);
    }

    public void writeBytes(byte[] data) {
        buf.writeBytes(data);
    }

    public byte[] readBytes(int count) {
        return buf.readBytes(count);
    }

    public int remaining() {
        return buf.remaining();
    }

    public byte[] toByteArray() {
        return buf.toByteArray();
    }
}
