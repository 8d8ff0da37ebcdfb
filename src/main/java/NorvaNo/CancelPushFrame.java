/*
 * HTTP/3 CANCEL_PUSH frame whose payload is a single variable-length integer, the push ID;
 * encodePayload writes it and decodePayload reads it back.
 */
package NorvaNo;

class CancelPushFrame extends Http3Frame {
    private long pushId;

    public CancelPushFrame() {
        pushId = -1L;

        // 3 is the HTTP/3 frame type for CANCEL_PUSH.
        type = 3L;
    }

    @Override
    protected void encodePayload() {
        FrameBuffer w = new FrameBuffer();

        w.writeVarInt(pushId);

        setPayload(w.toByteArray());
    }

    @Override
    protected void decodePayload() {
        FrameBuffer r = new FrameBuffer(payload);

        pushId = r.readVarInt();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[Http3.CancelPush] Length(" + payload.length + "), PushId(" + pushId + ")");

        return builder.toString();
    }
}
