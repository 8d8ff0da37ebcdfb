package NorvaNo;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * Builds DER encodings: content is written, then wrapped in a tag and its length.
 */
class Asn1Buffer {

  private byte[] data = new byte[0];

  public void write(byte[] bytes) {
    // Appending copies into a new array, so data never shares the caller's array.
    byte[] joined = new byte[data.length + bytes.length];
    System.arraycopy(data, 0, joined, 0, data.length);
    System.arraycopy(bytes, 0, joined, data.length, bytes.length);
    data = joined;
  }

  /** Writes an INTEGER element. */
  public void writeInteger(BigInteger value) {
    Asn1Buffer element = new Asn1Buffer();
    // toByteArray gives the minimal two's-complement form, with a leading 0 when the top bit is
    // set, as DER needs. For example, 128 encodes as 02 02 00 80.
    element.write(value.toByteArray());
    element.wrapWithTag(0x02);
    write(element.toByteArray());
  }

  /** Makes everything written so far the content of one element with the tag. */
  public void wrapWithTag(int tag) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    int length = data.length;
    // Lengths under 128 take one byte. Longer ones take 0x80 plus the byte count, then the length
    // big-endian, so 300 encodes as 82 01 2C.
    if (length < 0x80) {
      out.write(length);
    } else {
      int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
      out.write(0x80 | count);
      for (int i = count - 1; i >= 0; i--) {
        // ByteArrayOutputStream.write keeps only the low 8 bits of its argument.
        out.write(length >>> (8 * i));
      }
    }
    out.write(data, 0, data.length);
    data = out.toByteArray();
  }

  public byte[] toByteArray() {
    return data.clone();
  }

  /**
   * The element at offset as {tag, content offset, content length, end offset}; elements that do
   * not fit in limit bytes fail with code 222.
   */
  static int[] readElement(byte[] der, int offset, int limit) throws CodedException {
    if (offset + 2 > limit) {
      throw new CodedException(222, "Truncated DER element.");
    }
    int tag = der[offset] & 0xFF;
    int first = der[offset + 1] & 0xFF;
    int at = offset + 2;
    int length;
    if (first < 0x80) {
      length = first;
    } else {
      int count = first & 0x7F;
      // A count of zero (indefinite length) or of more than four bytes is refused.
      if (count == 0 || count > 4 || at + count > limit) {
        throw new CodedException(222, "Invalid DER length.");
      }
      length = 0;
      for (int i = 0; i < count; i++) {
        length = (length << 8) | (der[at++] & 0xFF);
      }
    }
    // A four-byte length with its top bit set turns negative and is refused here.
    if (length < 0 || at + length > limit) {
      throw new CodedException(222, "Truncated DER element.");
    }
    return new int[] { tag, at, length, at + length };
  }
}
