package NorvaNo;

/**
 * An HTTP/3 frame (RFC 9114 section 7.1): a variable-length type, a variable-length payload
 * length and the payload. Subclasses turn their fields into the payload in {@link #encodePayload}
 * and back in {@link #decodePayload}; a frame without fields (DATA) carries its payload as it is.
 */
abstract class Http3Element {
    protected long type;
    protected byte[] payload = new byte[0];

    public void setPayload(byte[] value) {
        setData(value);
    }

    /** Stores the payload bytes as they are. */
    protected void setData(byte[] value) {
        // Null becomes an empty array, so toBytes always has a length to write.
        payload = value == null ? new byte[0] : value;
    }

    /** Fills the payload from the frame's fields. */
    protected void encodePayload() {
    }

    /** Reads the frame's fields from the payload. */
    protected void decodePayload() {
    }

    /** The frame on the wire: type, length, payload. */
    public byte[] toBytes() {
        // Fields go into the payload first, so the length written matches it.
        encodePayload();
        FrameBuffer w = new FrameBuffer();
        w.writeVarInt(type);
        w.writeVarInt(payload.length);
        w.writeBytes(payload);
        return w.toByteArray();
    }

    /**
     * Reads a whole frame of this frame's type.
     *
     * @throws IllegalArgumentException when the bytes hold a frame of another type
     */
    public void fromBytes(byte[] data) {
        FrameBuffer r = new FrameBuffer(data);
        long t = r.readVarInt();
        if (t != type)
            throw new IllegalArgumentException("HTTP/3 frame type " + t + " where " + type + " was expected");
        long len = r.readVarInt();
        // Checked before the cast to int. Bytes after the frame are left unread.
        if (len > r.remaining())
            throw new IllegalArgumentException("HTTP/3 frame length " + len + " exceeds the " + r.remaining() + " bytes given");
        setData(r.readBytes((int) len));
        decodePayload();
    }
}
