package NorvaNo;

/**
 * A binary field made of a varint tag followed by a length-prefixed payload.
 */
class BinaryField {

	public boolean enabled = true;
	
	public int tag = 0;// Field tag, written as a varint
	public byte[] payload = Constants.EMPTY_BYTES;// Raw bytes, written after their length
	
	public BinaryField(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * xoff is a one-element in/out cursor: parsing starts at xoff[0], and on return it points just
	 * past this field.
	 */
	public void readFrom(byte[] data, int[] xoff) {
		ProtoWriter reader = new ProtoWriter(data, xoff[0], data.length - xoff[0]);
		tag = reader.readVarInt();
		payload = reader.readBytes(reader.readVarInt());
		// update the xoff offset
		xoff[0] = reader.position();
	}
	
	public byte[] toBytes() {
		ProtoWriter writer = new ProtoWriter();
		writer.writeVarInt(tag);
		writer.writeVarInt(payload.length);
		// An empty payload is written as a lone zero length.
		if (payload.length > 0)
			writer.writeBytes(payload);
		return writer.toByteArray();
	}
}
