package NorvaNo;

import java.util.zip.CRC32;

/**
 * The running CRC-32 of the bytes written to a buffer, the checksum archives record for each
 * stream.
 */
class Hasher {

  private final CRC32 crc = new CRC32();

  public void update(byte[] data, int offset, int length) {
    crc.update(data, offset, length);
  }

  public void updateByte(int b) {
    // Only the low eight bits of b are added, as CRC32.update(int) does.
    crc.update(b);
  }

  public long getValue() {
    return crc.getValue();
  }
}
