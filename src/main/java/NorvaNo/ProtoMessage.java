/*
 * Holds one framed message and converts it to and from bytes through ProtoWriter. The layout is a
 * fixed-width length, a type byte, a flags byte, an id and then the payload.
 */
package NorvaNo;

/**
 * Message with a length, type, flags, id and payload, serialized with
 * {@link ProtoWriter}. The length field holds the payload length.
 */
class ProtoMessage {
    private int length = 0;
    private int type = 0;
    private int flags = 0;
    private int id = 0;
    private byte payload[] = null;

    public int getLength() {
        return length;
    }

    public int getType() {
        return type;
    }

    public int getFlags() {
        return flags;
    }

    public int getId() {
        return id;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] toBytes(){
        ProtoWriter pw = new ProtoWriter();
        // Placeholder, because the length is only known after the payload is written; setIntAt
        // below overwrites it.
        pw.writeFixedInt(0);
        // Only the low 8 bits survive the cast, e.g. a type of 300 is written as 44.
        pw.writeByte((byte)type);
        pw.writeByte((byte)flags);
        pw.writeInt(id);
        if (payload != null)
            pw.writeBytes(payload);
        // patch the leading length placeholder
        pw.setIntAt(0, (payload == null) ? 0 : payload.length);
        return pw.toByteArray();
    }

    public void fromBytes(byte[] bytes) {
        ProtoWriter pr = new ProtoWriter(bytes);
        // The length field is set only here; it decides how many payload bytes are read.
        length = pr.readFixedInt();
        // Masking undoes sign extension, so a stored byte of -1 reads back as 255.
        type = pr.readByte() & 0xFF;
        flags = pr.readByte() & 0xFF;
        id = pr.readInt();
        payload = pr.readBytes(length);

    }

    /** The frame header in words, for logs. */
    public String describe() {
        return "Type(" + type + "), Flags(" + flags + "), Id(" + id + "), Length("
                + (payload == null ? 0 : payload.length) + ")";
    }
}
