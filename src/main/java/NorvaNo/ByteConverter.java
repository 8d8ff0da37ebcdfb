package NorvaNo;

/**
 * Numbers from bytes and back (big-endian).
 */
final class ByteConverter {

  private ByteConverter() {
  }

  /** length bytes from offset read as a big-endian number; of more than 8 bytes the last 8 count. */
  static long toLong(byte[] data, int offset, int length) {
    long value = 0;
    for (int i = 0; i < length; i++) {
      // Each byte shifts the earlier ones up by 8. Bytes 01 02 give 258, and a ninth byte pushes
      // the first out.
      value = (value << 8) | (data[offset + i] & 0xFF);
    }
    return value;
  }

  /** The four bytes of the value, most significant first. */
  static byte[] toBytes(int value) {
    // For example, 0x01020304 gives 01 02 03 04.
    return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
  }
}
