/*
 * A protocol message of type 8 that carries one integer version. toBytes sets the type and payload
 * before the base class serializes them. fromBytes parses the base message first and then reads
 * the version from its payload.
 */
package NorvaNo;

class WindowUpdateFrame extends ProtoMessage {
    private int version = 0;

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public byte[] toBytes() {
        ProtoWriter writer = new ProtoWriter();
        writer.writeInt(version);
        setType(8);
        setPayload(writer.toByteArray());
        return super.toBytes();
    }

    @Override
    public void fromBytes(byte[] data) {
        super.fromBytes(data);
        ProtoWriter reader = new ProtoWriter(getPayload());
        version = reader.readInt();
    }
}
