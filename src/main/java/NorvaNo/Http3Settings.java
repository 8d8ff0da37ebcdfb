/*
 * HTTP/3 SETTINGS frame (frame type 0x4) carrying the max field section size (0x06), QPACK max
 * table capacity (0x01) and QPACK blocked streams (0x07), each encoded as a variable-length
 * identifier followed by a variable-length value.
 */
package NorvaNo;

class Http3Settings extends Http3Frame {
	/**
	 * -1 means unset, and encodePayload then omits this setting.
	 */
	private long maxFieldSectionSize = -1;
	private long qpackMaxTableCapacity = 0;
	private long qpackMaxBlockedStreams = 10;

	public Http3Settings() {
		this.type = 4L;
	}
	
	public long getMaxFieldSectionSize() {
		return maxFieldSectionSize;
	}
	
	public long getQpackMaxTableCapacity() {
		return qpackMaxTableCapacity;
	}
	
	public void setQpackMaxTableCapacity(long value) {
		qpackMaxTableCapacity = value;
	}
	
	public long getQpackMaxBlockedStreams() {
		return qpackMaxBlockedStreams;
	}
	
	public void setQpackMaxBlockedStreams(long value) {
		qpackMaxBlockedStreams = value;
	}

	@Override
	protected void encodePayload() {
		FrameBuffer w = new FrameBuffer();

		// Settings are written only when set: with the defaults only 0x07 followed by 10 is
		// encoded, since a capacity of 0 is left out.
		if (maxFieldSectionSize >= 0) {
			w.writeVarInt(0x06);
			w.writeVarInt(maxFieldSectionSize);
		}

		if (qpackMaxTableCapacity > 0) {
			w.writeVarInt(0x01);
			w.writeVarInt(qpackMaxTableCapacity);
		}

		if (qpackMaxBlockedStreams > 0) {
			w.writeVarInt(0x07);
			w.writeVarInt(qpackMaxBlockedStreams);
		}

		setPayload(w.toByteArray());
	}

	@Override
	protected void decodePayload() {
		FrameBuffer reader = new FrameBuffer(payload);
		// Reads identifier and value pairs until the payload is used up; decoded values overwrite
		// the defaults.
		while (reader.remaining() > 0) {
			long id = reader.readVarInt();

			if (id == 0x06) {
				maxFieldSectionSize = reader.readVarInt();
			}
			else if (id == 0x01) {
				qpackMaxTableCapacity = reader.readVarInt();
			}
			else if (id == 0x07) {
				qpackMaxBlockedStreams = reader.readVarInt();
			}
			else {
				// An unknown identifier's value is read and dropped so the next pair still starts
				// at the right place.
				reader.readVarInt();
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("[Http3.Settings] Length(" + payload.length + "), MaxFieldSectionSize(" + maxFieldSectionSize + "), ");
		sb.append("QPackMaxTableCapacity(" + qpackMaxTableCapacity + "), QPackMaxBlockedStreams(" + qpackMaxBlockedStreams + ")");
		
		return sb.toString();
	}
}
