/*
 * QUIC frame carrying one connection ID as a variable-length integer. The constructor sets frame
 * type 25, and writePayload emits that value as a leading byte, while readPayload reads only the
 * integer.
 */
package NorvaNo;

/**
 * Retire Connection ID packet
 *
 */

class RetireConnIdPacket extends QuicFrame {

    public long connId;

    public RetireConnIdPacket() {
        frameType = 25;
    }

    @Override
    public void readPayload(FrameBuffer in) {
        this.connId = in.readVarInt();
    }

    @Override
    public void writePayload(FrameBuffer out) {
        out.writeByte(25);
        out.writeVarInt(this.connId);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RETIRE_CONN_ID");
        sb.append(": ");

        sb.append("(PkNum: ");
        sb.append(this.connId);
        sb.append(")");

        return sb.toString();
    }
}
