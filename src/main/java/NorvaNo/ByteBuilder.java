package NorvaNo;

/**
 * Simple byte array builder.
 */
class ByteBuilder {

  /** The internal buffer */
  private byte[] buf = new byte[256];

  /** The # of bytes in this array */
  private int count;

  /** Mark, to set positin to */
  private int mark = -1;

  ByteBuilder() {
  }

  /**
   * Append a byte array
   * 
   * @return the current object
   */
  ByteBuilder append(byte[] bytes) {
    return append(bytes, 0, bytes.length);
  }

  /**
   * Append a byte array
   * 
   * @return the current object
   */
  ByteBuilder append(byte[] bytes, int offset, int len) {
    // A null array appends nothing; offset and len must lie within bytes, or System.arraycopy
    // throws.
    if (bytes != null) {
      final int additionalCount = len;
      ensureCapacity(additionalCount);
      System.arraycopy(bytes, offset, buf, count, additionalCount);
      count += additionalCount;
    }

    return this;
  }

  /**
   * Append the bytes for an int value
   * 
   * @return the current object
   */
  ByteBuilder appendInt(final int i) {
    return append(ConsoleEncoder.intToBytes(i));
  }

  /**
   * Ensures the internal capacity for an additional # of bytes
   */
  private void ensureCapacity(final int additionalCount) {
    final int minLen = count + additionalCount;
    if (buf.length < minLen) {
      try {
        // Grows to the needed size plus a quarter, so small appends do not reallocate each time;
        // for example, needing 300 bytes allocates 375.
        final byte[] newBuf = new byte[minLen + (minLen / 4)];
        System.arraycopy(buf, 0, newBuf, 0, count);
        buf = newBuf;
      } catch (OutOfMemoryError e) {
        // Heap exhaustion while growing is rethrown unchecked, and the existing buffer is left as
        // it was.
        throw new RuntimeException("Java heap space out of memory.");
      }
    }
  }

  /**
   * <p> Returns an array of the current bytes. </p>
   * @return  byte array.
   */
  byte[] toByteArray() {
    // Returns a copy trimmed to count, so spare capacity is not exposed and later appends do not
    // change it.
    final byte[] bytes = new byte[count];
    System.arraycopy(buf, 0, bytes, 0, count);
    return bytes;
  }

  /**
   * Returns the bytes as ASCII
   */
  @Override
  public String toString() {
    return ConsoleEncoder.toAscii(buf, 0, count);
  }
}
