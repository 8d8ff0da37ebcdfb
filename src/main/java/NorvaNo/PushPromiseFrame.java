/*
 * Models a PUSH_PROMISE frame whose payload is a variable-length push ID followed by the encoded
 * field section. encodePayload builds the payload from these two fields, decodePayload reads them
 * back from the stored payload in the same order, and toString reports both.
 */
package NorvaNo;

/**
 * HTTP/3 Push Promise frame.
 */
class PushPromiseFrame extends Http3Frame {

    /**
     * Stays -1 until decodePayload reads a push ID from the payload.
     */
    private long pushId = -1;

    private byte[] encodedFieldSection = Constants.EMPTY_BYTES;

    public PushPromiseFrame() {
        // PUSH_PROMISE frame type
        this.type = 5L;
    }

    /**
     * Return the encoded field section.
     * 
     * @return The encoded field section
     */
    public byte[] getEncodedFieldSection() {
        return encodedFieldSection;
    }

    @Override
    protected void encodePayload() {
        FrameBuffer buff = new FrameBuffer();
        buff.writeVarInt(this.pushId);
        buff.writeBytes(this.encodedFieldSection);
        this.setPayload(buff.toByteArray());
    }

    @Override
    protected void decodePayload() {
        FrameBuffer buff = new FrameBuffer(this.payload);
        this.pushId = buff.readVarInt();
        // The field section has no length prefix, so it takes every byte left after the push ID.
        this.encodedFieldSection = buff.readBytes(buff.remaining());
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("[Http3.PushPromiseFrame]");

        // payload
        buff.append(" Length(" + this.payload.length + ")");
        buff.append(", PushId(" + this.pushId + ")");
        buff.append(", EncodedFieldSection(" + ByteUtils.toHex(this.encodedFieldSection) + ")");

        return buff.toString();
    }

}
