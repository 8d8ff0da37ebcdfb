package NorvaNo;

/**
 * Data frame.
 */
class DataFrame extends ProtoMessage {
  private int padLength = 0;
  private byte[] payload = null;
  
  /**
   * Sets the payload.
   * 
   * @param b
   *          the source bytes
   * @param off
   *          the offset of the payload in the source bytes
   * @param len
   *          the payload length
   */
  public void setPayload(byte[] b, int off, int len) {
    // Always allocates a new array, so an empty payload is non-null and later changes to b do not
    // reach it.
    payload = new byte[len];
    if (len > 0) {
      System.arraycopy(b, off, payload, 0, len);
    }
  }

  /**
   * Gets the pad length.
   * 
   * @return the pad length
   */
  public int getPadLength() {
    return padLength;
  }

  /**
   * Gets the payload.
   * 
   * @return the payload
   */
  public byte[] getPayload() {
    return payload;
  }

  /**
   * Checks if is end stream.
   * 
   * @return true, if is end stream
   */
  public boolean isEndStream() {
    // Flag bit 1 marks end of stream.
    return ((getFlags() & 1) == 1);
  }

  /**
   * Sets the end stream flag.
   */
  public void setEndStream() {
    setFlags(getFlags() | 1);
  }

  @Override
  public byte[] toBytes() {
    ProtoWriter writer = new ProtoWriter();

    // Padding adds a leading length byte, zero bytes after the payload and flag bit 8; for
    // example, pad 3 with a 10-byte payload gives 14 bytes.
    if (padLength > 0) {
      writer.writeByte((byte) padLength);
      setFlags(getFlags() | 8);
    }

    writer.writeBytes(payload);

    if (padLength > 0) {
      writer.writeBytes(new byte[padLength]);
    }

    // Type 0 identifies a data frame.
    setType(0);
    setPayload(writer.toByteArray());

    return super.toBytes();
  }

  /**
   * Parses the message.
   *
   * @param buf the Bytes to parse
   */
  @Override
  public void fromBytes(byte[] buf) {
    super.fromBytes(buf);

    ProtoWriter reader = new ProtoWriter(super.getPayload());
    int flen = getLength();
    int skipLen = 0;

    if ((getFlags() & 8) == 8) {
      // get the padding length
      padLength = (reader.readByte() & 0xFF);

      // Data length excludes the pad-length byte and the padding; for example, length 20 with pad
      // 5 leaves 14 bytes.
      skipLen = flen - 1 - padLength;

      // A pad length not below the frame length is rejected as a protocol error.
      if (getPadLength() >= getLength()) {
        throw new ZlibFormatException(
            1,
            "PROTOCOL_ERROR: Receive Data Frame with PadLength "
                + getPadLength() + " more than dataLen " + skipLen + ".");
      }
    } else {
      skipLen = flen;
    }
    
    payload = reader.readBytes(skipLen);
  }
}
