package NorvaNo;

/**
 * One typed record of a signature (a subpacket): a type code, a critical flag and the encoded
 * content. A subclass keeps the fields of its type: {@link #readFields()} decodes them from the
 * content (on first access, see {@link #ensureDecoded()}), {@link #writeFields(StringValue)}
 * encodes them, and {@link #commit()} makes the content match the fields. Numbers are big-endian;
 * times are 4-byte seconds since 1970.
 */
public class AttributeRecord {
    /** The text that toString builds; a subclass appends its fields after the base part. */
    protected StringValue text = new StringValue();

    private int type;
    private boolean critical;
    private byte[] content = Constants.EMPTY_BYTES;
    private int position;
    /**
     * A record built through init has no content to decode, so its fields start out current.
     */
    private boolean decoded = true;

    protected void init(int type) {
        init(type, false);
    }

    protected void init(int type, boolean critical) {
        this.type = type;
        this.critical = critical;
    }

    /** The encoded content. */
    public byte[] getContent() {
        return content;
    }

    public int getContentLength() {
        return content.length;
    }

    /** Takes the first length bytes as the content; the fields are decoded from it when next read. */
    public void setContent(byte[] data, int length) {
        content = ByteUtils.subArray(data, 0, length);
        position = 0;
        // The next ensureDecoded reads the fields from this content.
        decoded = false;
    }

    /** Encodes the fields into the content. */
    public void commit() throws ZlibFormatException {
        // Decoding first keeps writeFields from encoding fields that were never read from the
        // content.
        ensureDecoded();
        StringValue out = new StringValue();
        writeFields(out);
        content = out.toByteArray();
        position = 0;
    }

    /** Decodes the fields from the content unless they are current. */
    protected void ensureDecoded() throws ZlibFormatException {
        if (!decoded) {
            // The flag is set before readFields, so reaching ensureDecoded again does not recurse.
            // If readFields throws, the record still counts as decoded.
            decoded = true;
            position = 0;
            readFields();
        }
    }

    /** Decodes the fields of the type from the content; a record without fields has none. */
    protected void readFields() throws ZlibFormatException {
    }

    /** Encodes the fields of the type; a record without fields writes its content as it is. */
    protected void writeFields(StringValue out) throws ZlibFormatException {
        // A base record writes its content back unchanged.
        out.append(content);
    }

    protected void resetPosition() {
        position = 0;
    }

    protected boolean hasMore() {
        return position < content.length;
    }

    /** The next count bytes of the content as an unsigned big-endian number. */
    protected int readInt(int count) throws ZlibFormatException {
        need(count);
        // For a count of 4 the top bit makes the int negative. FF FF FF FF gives -1, and readTime
        // masks it back to 4294967295.
        int value = (int) ByteConverter.toLong(content, position, count);
        position += count;
        return value;
    }

    /** Appends the next count bytes of the content to out. */
    protected void readBytes(StringValue out, int count) throws ZlibFormatException {
        need(count);
        out.append(content, position, count);
        position += count;
    }

    /** The next 4 bytes as a time: seconds since 1970, returned in milliseconds. */
    protected long readTime() throws ZlibFormatException {
        // For example, 00 00 00 01 gives 1000 milliseconds.
        return (readInt(4) & 0xFFFFFFFFL) * 1000L;
    }

    /** Writes the time (milliseconds since 1970) as 4 bytes of seconds. */
    protected void encodeTime(StringValue out, long millis) {
        // The sub-second part is dropped, so 1500 ms writes 1. The low 32 bits survive the cast,
        // so seconds up to 4294967295 write as they were read.
        writeInt(out, (int) (millis / 1000L), 4);
    }

    /** Writes the low count bytes of the value, most significant first. */
    protected void writeInt(StringValue out, int value, int count) {
        // For example, 0x0102 with a count of 2 writes 01 02.
        for (int i = count - 1; i >= 0; i--) {
            out.append(new byte[] { (byte) (value >>> (8 * i)) }, 0, 1);
        }
    }

    /** Writes the text as UTF-8, without a length. */
    protected void writeString(StringValue out, String value) {
        // Nothing marks where the text ends.
        out.append(ByteUtils.toBytes(value));
    }

    private void need(int count) throws ZlibFormatException {
        // A negative count, or one that runs past the content, fails before position moves.
        if (count < 0 || position + count > content.length) {
            throw new ZlibFormatException(111, "The record of type " + type + " is too short.");
        }
    }

    @Override
    public String toString() {
        // text is reused, so it is cleared to keep repeated calls from piling up.
        text.clear();
        text.append("Type: ").append(type);
        if (critical) {
            text.append(" (critical)");
        }
        return text.asString();
    }
}
