package NorvaNo;

/**
 * Numbers from bytes.
 */
final class ByteConverter {

  private ByteConverter() {
  }

  /** length bytes from offset read as a big-endian number; of more than 8 bytes the last 8 count. */
  static long toLong(byte[] data, int offset, int length) {
    long value = 0;
    for (int i = 0; i < length; i++) {
      value = (value << 8) | (data[offset + i] & 0xFF);
    }
    return value;
  }
}
