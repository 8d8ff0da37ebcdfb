package NorvaNo;

import java.nio.charset.StandardCharsets;

/**
 * Text and bytes of script output: output text is written as UTF-8; ASCII text (digits, markers)
 * is read and written one byte a character.
 */
public class ConsoleEncoder
{
  public static byte[] encode(String text) {
    // Null gives an empty array instead of throwing.
    return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
  }

  public static String decode(byte[] data, int offset, int length) {
    return new String(data, offset, length, StandardCharsets.UTF_8);
  }

  public static String toText(byte[] data) {
    return data == null ? "" : new String(data, StandardCharsets.UTF_8);
  }

  /** The decimal digits of the value as ASCII bytes. */
  public static byte[] intToBytes(int value) {
    // For example, 42 gives the bytes '4','2', and -7 gives '-','7'.
    return Integer.toString(value).getBytes(StandardCharsets.US_ASCII);
  }

  public static String toAscii(byte[] data, int offset, int length) {
    // ISO-8859-1 maps each byte to exactly one character, so the text length always equals the
    // byte count.
    return new String(data, offset, length, StandardCharsets.ISO_8859_1);
  }
}
