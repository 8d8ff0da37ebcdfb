package NorvaNo;

/**
 * A QUIC frame (RFC 9000 section 12.4). {@link #writePayload} writes the whole frame, its type
 * first; {@link #readPayload} reads what follows the type.
 */
abstract class QuicFrame {
    /**
     * Each subclass sets this. writePayload must write it first, and fromBytes compares the type
     * it reads against it.
     */
    protected long frameType;

    public abstract void readPayload(FrameBuffer in);

    public abstract void writePayload(FrameBuffer out);

    public byte[] toBytes() {
        FrameBuffer out = new FrameBuffer();
        writePayload(out);
        return out.toByteArray();
    }

    /**
     * Reads a frame of this frame's type.
     *
     * @throws IllegalArgumentException when the bytes hold a frame of another type
     */
    public void fromBytes(byte[] data) {
        FrameBuffer in = new FrameBuffer(data);
        // The type is a variable-length integer, so types above 63 take more than one byte.
        long t = in.readVarInt();
        if (t != frameType)
            throw new IllegalArgumentException("QUIC frame type " + t + " where " + frameType + " was expected");
        readPayload(in);
    }
}
