/*
 * Represents the HTTP/3 MAX_PUSH_ID frame, type 13. Its payload is a single variable-length
 * integer push ID, written by encodePayload and read back by decodePayload.
 */
package NorvaNo;

class Http3MaxPushIdFrame extends Http3Frame {
	
	/**
	 * Stays -1 until set or decoded.
	 */
	private long pushId = -1;
	
	public Http3MaxPushIdFrame() {
		type = 13L;
	}
	
	public void setPushId(long pushId) {
		this.pushId = pushId;
	}
	
	@Override
	protected void encodePayload() {
		FrameBuffer writer = new FrameBuffer();
		// Written as a variable-length integer; decodePayload reads it back with readVarInt.
		writer.writeVarInt(pushId);
		setPayload(writer.toByteArray());
	}
	
	@Override
	protected void decodePayload() {
		FrameBuffer reader = new FrameBuffer(payload);
		pushId = reader.readVarInt();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("[Http3.MaxPushId] Length(" + payload.length + "), PushId(" + pushId + ")");
		
		return sb.toString();
	}
	
}
