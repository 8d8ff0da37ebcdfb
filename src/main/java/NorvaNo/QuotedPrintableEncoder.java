package NorvaNo;

import java.io.ByteArrayOutputStream;

/**
 * Turns quoted-printable transfer-encoded text back into bytes, one chunk at a time: "=XX" gives
 * the byte XX, "=" at the end of a line (a soft break) is dropped with the line break. An escape
 * cut off at the end of a chunk is kept for the next chunk; an "=" not followed by two hex digits
 * or a line break is kept as it is.
 */
public class QuotedPrintableEncoder
{
  /**
   * This holds the tail of an escape cut off by the previous chunk: "=", "=X" or "=" CR, never
   * more than two bytes.
   */
  private byte[] carry = new byte[0];

  public byte[] encode(byte[] data, int offset, int length) {
    byte[] in = new byte[carry.length + length];
    System.arraycopy(carry, 0, in, 0, carry.length);
    System.arraycopy(data, offset, in, carry.length, length);
    carry = new byte[0];

    ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
    int i = 0;
    while (i < in.length) {
      int c = in[i] & 0xFF;
      if (c != '=') {
        out.write(c);
        i++;
        continue;
      }
      int left = in.length - i - 1;
      // "=" then CR LF, LF or CR: a soft line break.
      if (left >= 1 && in[i + 1] == '\n') { i += 2; continue; }
      if (left >= 2 && in[i + 1] == '\r' && in[i + 2] == '\n') { i += 3; continue; }
      // This is reached only when the byte after CR is not LF. "=" CR at the very end of a chunk
      // waits at the next test, since an LF may follow.
      if (left >= 2 && in[i + 1] == '\r') { i += 2; continue; }
      if (left < 2) {
        // Too short to tell: wait for the next chunk.
        carry = new byte[in.length - i];
        System.arraycopy(in, i, carry, 0, carry.length);
        break;
      }
      // Upper- and lower-case hex both count: "=3D" and "=3d" give the byte 0x3D.
      int hi = Character.digit(in[i + 1], 16);
      int lo = Character.digit(in[i + 2], 16);
      if (hi >= 0 && lo >= 0) {
        out.write((hi << 4) | lo);
        i += 3;
      } else {
        out.write(c);
        i++;
      }
    }
    return out.toByteArray();
  }
}
