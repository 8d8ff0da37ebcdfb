/*
 * An attribute record whose content is read according to one value-type code set when it is
 * initialized. Each typed accessor first checks that code and throws ZlibFormatException 111 on a
 * mismatch, so a caller must use the accessor matching the type given to initWithType or
 * initWithTypeAndFlag. toString appends one indented line naming the type and its value.
 */
package NorvaNo;

public class TypedValue2 extends AttributeRecord {

  //value types: 1 string, 2 time, 3 key id, 4 bytes, 5 bool, 6 time in seconds
  private int valueType;
  /**
   * Reused by getString for every decode.
   */
  private StringValue buffer = new StringValue();

  /**
   * Number of tabs placed before the value line in toString.
   */
  protected int indent;

  public TypedValue2() {
    super();
    // Type 0 matches no accessor, so every typed getter and setter throws until a type is set.
    valueType = 0;
    indent = 1;
  }

  public void initWithType(int itemType, int valueType) {
    init(itemType);
    this.valueType = valueType;
  }

  public void initWithTypeAndFlag(int itemType, int valueType, boolean flags) {
    init(itemType, flags);
    this.valueType = valueType;
  }

  public String getString() {
    checkValueType(1);
    // The shared buffer is cleared first so the result does not carry text from an earlier call.
    buffer.clear();
    ByteUtils.decodeString(buffer, getContent(), 0, getContentLength());
    return buffer.asString();
  }

  public long getTime() {
    checkValueType(2);
    resetPosition();
    // Reads from the start of the content; when nothing is left to read, the current time from
    // ByteUtils.now() is returned instead.
    return hasMore() ? readTime() : ByteUtils.now();
  }

  public void setTime(long value) {
    StringValue sb = new StringValue();
    checkValueType(2);
    encodeTime(sb, value);
    setContent(sb.getBuffer(), sb.length());
    commit();
  }

  public int getSeconds(){
    checkValueType(6);
    resetPosition();
    // Reads a 4-byte int from the start; toString prints it masked as unsigned.
    return readInt(4);
  }

  public byte[] getKeyId() {
    checkValueType(3);
    return getContent();
  }

  public void setKeyId(byte[] value, int index) {
    checkValueType(3);
    setContent(value, index);
    commit();
  }

  public byte[] getBytes() {
    checkValueType(4);
    return getContent();
  }

  public int getBytesLength() {
    checkValueType(4);
    return getContentLength();
  }

  public void setBytes(byte[] value, int index) {
    checkValueType(4);
    setContent(value, index);
    commit();
  }

  public boolean getBool() {
    checkValueType(5);
    // True only when there is at least one byte and the first byte is positive; bytes are signed
    // in Java, so 0x80 reads as -128 and gives false.
    return getContentLength() >= 1 && getContent()[0] > 0;
  }

  private void checkValueType(int expected) throws ZlibFormatException {
    if (expected != valueType) {
      throw new ZlibFormatException(111, "The value type is not match.");
    }
  }

  @Override
  public String toString() {
    // The return value of super.toString is discarded, and the typed line is appended to the
    // inherited text buffer after it.
    super.toString();
    text.append("\r\n");
    // Writes indent tabs, so the default indent of 1 gives one tab.
    for (int i = indent; i-- > 0; )
      text.append('\t');

    switch (valueType) {
      case 1:
        text.append("String: ");
        text.append(getString());
        break;
      case 2:
        text.append("Time: ");
        ByteUtils.formatDate(getTime(), "dd-MMM-yyyy HH:mm:ss", text);
        break;
      case 3:
        text.append("KeyId: ");
        ByteUtils.appendHex(getKeyId(), 8, text);
        break;
      case 4:
        text.append("Bytes: ");
        ByteUtils.appendHex(getBytes(), getBytesLength(), text);
        break;
      case 5:
        text.append("Bool: ");
        text.append(getBool() ? "True" : "False");
        break;
      case 6:
        text.append("Time(seconds): ");
        // The mask turns a negative int into its unsigned value, so -1 prints as 4294967295.
        text.append(getSeconds() & 0xFFFFFFFFL);
        break;
      default:
        text.append("Unknown value type");
    }

    return text.asString();
  }
}
