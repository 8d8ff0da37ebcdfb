package NorvaNo;

/**
 * HTTP/3 MAX_PUSH_ID frame (type 13) carrying one push ID. The ID defaults to -1 until set or
 * read.
 */
class Http3MaxPushIdFrame extends Http3FrameBase {
	
	private long pushId = -1;
	
	public Http3MaxPushIdFrame() {
		frameType = 13L;
	}
	
	public void setPushId(long pushId) {
		this.pushId = pushId;
	}
	
	@Override
	protected void writeBody() {
		FrameBuffer writer = new FrameBuffer();
		// Written with FrameBuffer.writeLong; readBody must read it back with the matching
		// readLong.
		writer.writeLong(pushId);
		setPayload(writer.toByteArray());
	}
	
	@Override
	protected void readBody() {
		FrameBuffer reader = new FrameBuffer(payload);
		pushId = reader.readLong();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("[Http3.MaxPushId] Length(" + payload.length + "), PushId(" + pushId + ")");
		
		return sb.toString();
	}
	
}
