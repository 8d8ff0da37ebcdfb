package NorvaNo;

/**
 * The metadata that follows a chunk of a {@link ChunkedRecord}: its bytes, written with a varint
 * length before them so that an empty info is a single 0.
 */
class ChunkInfo {
    public byte[] data = Constants.EMPTY_BYTES;

    public void read(ProtoWriter reader) {
        // The length comes first as a varint, then that many bytes.
        data = reader.readBytes(reader.readVarInt());
    }

    public byte[] toBytes() {
        ProtoWriter writer = new ProtoWriter();
        writer.writeVarInt(data.length);
        // An empty info is only the length 0.
        if (data.length > 0) {
            writer.writeBytes(data);
        }
        return writer.toByteArray();
    }
}
