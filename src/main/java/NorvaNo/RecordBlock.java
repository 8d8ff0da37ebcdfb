/*
 * Holds one record: version, 32-byte guid, length-prefixed payload, size, kind and an extension
 * list. read parses these from a byte array, and toBytes writes them back in the same order. The
 * getters look up extensions by numeric id. When the id is absent they fall back to -1, null, the
 * version, or an empty array.
 */
package NorvaNo;

class RecordBlock {
	public int version = 0;
	public byte[] guid = Constants.EMPTY_BYTES;
	public byte[] payload = Constants.EMPTY_BYTES;
	public int size = 0;
	public byte kind = 0;
	public TlsExtensionList extras = new TlsExtensionList();

	/**
	 * number is an in/out offset. Parsing starts at number[0], and number[0] is left just past the
	 * last byte read.
	 */
	public void read(byte[] params, int[] number) {
		ProtoWriter reader = new ProtoWriter(params, number[0], params.length
				- number[0]);
		version = reader.readUnsignedShort();
		guid = reader.readBytes(32);
		payload = reader.readBytes(reader.readByte());
		size = reader.readUnsignedShort();
		kind = reader.readByte();
		// Extensions are optional; with fewer than two bytes left, extras stays as it was.
		if (reader.remaining() >= 2) {
			extras.parse(reader);
		}
		number[0] = reader.position();
	}

	public byte[] toBytes() {
		ProtoWriter data = new ProtoWriter();
		data.writeUnsignedShort(version);
		data.writeBytes(guid);
		if (payload != null && payload.length > 0) {
			data.writeUnsignedByte(payload.length);
			data.writeBytes(payload);
		} else {
			data.writeUnsignedByte(0);
		}
		data.writeUnsignedShort(size);
		data.writeByte(kind);
		data.writeBytes(extras.toByteArray());
		return data.toByteArray();
	}

	public boolean hasExtra(int id) {
		return extras.find(id) != null;
	}

	public int getRank() {
		TlsExtension ext = extras.find(43);
		return ((ext == null) ? version : ext.getFirstVersion());
	}

	public int getCount() {
		TlsExtension ext = extras.find(41);
		return ((ext == null) ? -1 : ext.getSelectedVersion());
	}

	public int getLevel() {
		TlsExtension ext = extras.find(51);
		return ((ext == null) ? -1 : ext.getSelectedIdentity());
	}

	public PskIdentity getLevelObject() {
		TlsExtension ext = extras.find(51);
		return ((ext == null) ? null : ext.getFirstPskIdentity());
	}

	public byte[] getBlob() {
		TlsExtension ext = extras.find(44);
		return ((ext == null) ? Constants.EMPTY_BYTES : ext.getCookie());
	}

}
