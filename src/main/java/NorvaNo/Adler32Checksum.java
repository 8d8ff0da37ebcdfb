package NorvaNo;

import java.util.zip.Adler32;

/**
 * The Adler-32 checksum of a zlib stream's uncompressed data (RFC 1950), kept as the stream is
 * read and given as the four big-endian bytes of the zlib trailer.
 */
class Adler32Checksum {

  private final Adler32 adler = new Adler32();

  public void update(byte[] data, int offset, int length) {
    adler.update(data, offset, length);
  }

  public byte[] toBytes() {
    // getValue holds the 32-bit sum in the low bits of the long, and the shifts take its four
    // bytes high first, as the zlib trailer stores them.
    long value = adler.getValue();
    return new byte[] {
        (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
  }
}
