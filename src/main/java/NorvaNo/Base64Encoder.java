package NorvaNo;

import java.io.ByteArrayOutputStream;

/**
 * Turns base64 transfer-encoded text back into bytes, one chunk at a time: characters that do not
 * complete a group of four are kept for the next chunk. Line breaks and other characters outside
 * the base64 alphabet are skipped; '=' padding ends a group early.
 */
public class Base64Encoder
{
  /**
   * Holds the six-bit values of an unfinished group. count stays between calls, so a group split
   * across two chunks completes in the next call.
   */
  private final int[] pending = new int[4];
  private int count = 0;

  public byte[] encode(byte[] data, int offset, int length) {
    // Four characters give at most three bytes; for example, 8 input bytes start the buffer at 9.
    ByteArrayOutputStream out = new ByteArrayOutputStream(length * 3 / 4 + 3);
    for (int i = offset; i < offset + length; i++) {
      // Masked to 0..255 so that bytes above 127 do not become negative and are skipped as outside
      // the alphabet.
      int c = data[i] & 0xFF;
      if (c == '=') {
        flushPadded(out);
        continue;
      }
      int v = valueOf(c);
      if (v < 0) continue;
      pending[count++] = v;
      if (count == 4) {
        // For example, "TWFu" gives the values 19, 22, 5, 46 and the bytes 77, 97, 110 ("Man").
        out.write((pending[0] << 2) | (pending[1] >> 4));
        out.write(((pending[1] & 0x0F) << 4) | (pending[2] >> 2));
        out.write(((pending[2] & 0x03) << 6) | pending[3]);
        count = 0;
      }
    }
    return out.toByteArray();
  }

  // A padded group of two or three characters gives one or two bytes.
  private void flushPadded(ByteArrayOutputStream out) {
    // A single leftover character gives no byte. A second '=' finds count already 0 and adds
    // nothing.
    if (count >= 2) out.write((pending[0] << 2) | (pending[1] >> 4));
    if (count == 3) out.write(((pending[1] & 0x0F) << 4) | (pending[2] >> 2));
    count = 0;
  }

  private static int valueOf(int c) {
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    // Both the standard ('+', '/') and the URL-safe ('-', '_') alphabets are accepted.
    if (c == '+' || c == '-') return 62;
    if (c == '/' || c == '_') return 63;
    return -1;
  }
}
