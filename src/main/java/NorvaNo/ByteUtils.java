package NorvaNo;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * Byte and text helpers of the protocol and codec classes: text to bytes and back (toBytes/toText
 * use UTF-8; stringToBytes/bytesToString map chars 0-255 to bytes one to one, so binary survives
 * the round trip), sub-arrays and comparisons, hex (encoding format 8), and a few parsers.
 */
public class ByteUtils {

  /** Encoding format code of hexadecimal text. */
  private static final int FORMAT_HEX = 8;

  /**
   * These are lower-case digits; encodeRange upper-cases the result when asked.
   */
  private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

  private ByteUtils() {
  }

  // ---- text and bytes ----

  public static byte[] toBytes(String text) {
    // Null gives an empty array, never null.
    return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Text in the named charset; a null or empty name means UTF-8. An unknown name fails with code
   * 500.
   */
  public static byte[] toBytes(String text, String charsetName) {
    if (text == null) {
      return new byte[0];
    }
    if (charsetName == null || charsetName.length() == 0) {
      return toBytes(text);
    }
    try {
      // Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException. Both
      // extend IllegalArgumentException, so one catch takes both.
      return text.getBytes(Charset.forName(charsetName));
    } catch (IllegalArgumentException e) {
      throw new ZlibFormatException(500, "Unsupported encoding: " + charsetName);
    }
  }

  public static String toText(byte[] data) {
    return data == null ? "" : new String(data, StandardCharsets.UTF_8);
  }

  public static byte[] toAsciiBytes(String text) {
    return text == null ? new byte[0] : text.getBytes(StandardCharsets.US_ASCII);
  }

  /** Each char becomes one byte (its low 8 bits). */
  public static byte[] stringToBytes(String text) {
    return text == null ? new byte[0] : text.getBytes(StandardCharsets.ISO_8859_1);
  }

  /** Each byte becomes one char from 0 to 255. */
  public static String bytesToString(byte[] data) {
    return data == null ? "" : new String(data, StandardCharsets.ISO_8859_1);
  }

  /** length bytes from offset, one char each. */
  public static String readString(byte[] data, int offset, int length) {
    return new String(data, offset, length, StandardCharsets.ISO_8859_1);
  }

  /** Appends length bytes of data, from offset, to the text buffer. */
  public static void decodeString(StringValue buffer, byte[] data, int offset, int length) {
    // Null data, or a length of zero or less, leaves the buffer unchanged.
    if (data != null && length > 0) {
      buffer.append(data, offset, length);
    }
  }

  // ---- arrays ----

  /** A copy of length bytes of data starting at offset. */
  public static byte[] subArray(byte[] data, int offset, int length) {
    // An offset past the end throws. A range running past the end is padded with zeros by
    // Arrays.copyOfRange.
    return Arrays.copyOfRange(data, offset, offset + length);
  }

  public static byte[] copyBytes(byte[] data) {
    return data == null ? null : data.clone();
  }

  /**
   * The data zero-padded at the end to at least size bytes; longer data is returned as a copy.
   */
  public static byte[] padBytes(int size, byte[] data) {
    byte[] source = data == null ? new byte[0] : data;
    // For example, size 4 with bytes 01 02 gives 01 02 00 00, and 6 bytes with size 4 stay 6
    // bytes.
    return Arrays.copyOf(source, Math.max(size, source.length));
  }

  /** True when both are null or both hold the same bytes. */
  public static boolean areEqual(byte[] a, byte[] b) {
    return Arrays.equals(a, b);
  }

  public static boolean matchesAny(byte[] value, byte[][] candidates) {
    if (candidates != null) {
      for (byte[] candidate : candidates) {
        if (Arrays.equals(value, candidate)) {
          return true;
        }
      }
    }
    return false;
  }

  // ---- encodings ----

  public static byte[] encode(int format, byte[] data) {
    // Null data throws NullPointerException here.
    return encodeRange(format, data, 0, data.length, false);
  }

  /**
   * Encodes length bytes of data from offset in the given format; only hexadecimal (8) is
   * handled here, in capitals when upperCase is set.
   */
  public static byte[] encodeRange(int format, byte[] data, int offset, int length, boolean upperCase) {
    checkFormat(format);
    String hex = toHex(subArray(data, offset, length));
    return stringToBytes(upperCase ? hex.toUpperCase() : hex);
  }

  /**
   * Decodes hexadecimal (format 8) text; whitespace is skipped, and an odd digit count or a
   * character that is no hex digit fails with code 500.
   */
  public static byte[] decode(int format, byte[] data) {
    checkFormat(format);
    StringBuilder digits = new StringBuilder();
    for (byte b : data) {
      // Each byte is read as a char from 0 to 255. Whitespace is dropped before pairing, so "0a
      // 1b" decodes like "0a1b".
      char c = (char) (b & 0xFF);
      if (!Character.isWhitespace(c)) {
        digits.append(c);
      }
    }
    // The count is checked after whitespace is removed, so "a b" (two digits) passes.
    if (digits.length() % 2 != 0) {
      throw new ZlibFormatException(500, "Invalid hex data: odd number of digits.");
    }
    byte[] out = new byte[digits.length() / 2];
    for (int i = 0; i < out.length; i++) {
      int hi = Character.digit(digits.charAt(2 * i), 16);
      int lo = Character.digit(digits.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) {
        throw new ZlibFormatException(500, "Invalid hex data.");
      }
      // For example, "a5" gives hi 10 and lo 5, which is the byte 0xA5.
      out[i] = (byte) ((hi << 4) | lo);
    }
    return out;
  }

  /** Base64 text (line breaks and other non-alphabet characters are skipped) as bytes. */
  public static byte[] decode(String base64Text) {
    if (base64Text == null || base64Text.length() == 0) {
      return new byte[0];
    }
    // The MIME decoder skips characters outside the alphabet. Malformed padding still throws
    // IllegalArgumentException, not ZlibFormatException.
    return Base64.getMimeDecoder().decode(base64Text);
  }

  private static void checkFormat(int format) {
    if (format != FORMAT_HEX) {
      throw new ZlibFormatException(500, "Unsupported encoding format.");
    }
  }

  /** Lower-case hexadecimal, two digits a byte; null gives "". */
  public static String toHex(byte[] data) {
    if (data == null) {
      return "";
    }
    char[] out = new char[data.length * 2];
    for (int i = 0; i < data.length; i++) {
      // The mask keeps the index at 0 to 15 for negative bytes, so (byte) 0xF0 gives "f0".
      out[2 * i] = HEX_DIGITS[(data[i] >> 4) & 0xF];
      out[2 * i + 1] = HEX_DIGITS[data[i] & 0xF];
    }
    return new String(out);
  }

  /** The byte as an unsigned decimal number ("255" for (byte) 0xFF). */
  public static String formatByte(byte b) {
    return Integer.toString(b & 0xFF);
  }

  /** Appends the first length bytes of data as hex to the text buffer. */
  public static void appendHex(byte[] data, int length, StringValue text) {
    if (data == null) {
      return;
    }
    // A length past the end is capped at the data. A negative length makes copyOfRange throw
    // IllegalArgumentException.
    text.append(toHex(subArray(data, 0, Math.min(length, data.length))));
  }

  /**
   * A 16-byte GUID in its text form: the first three groups are stored little-endian, e.g. bytes
   * 33 22 11 00 55 44 77 66 88 99 .. give "00112233-4455-6677-8899-...".
   */
  public static String formatGuid(byte[] g) {
    if (g == null || g.length != 16) {
      throw new ZlibFormatException(500, "A GUID must be 16 bytes long.");
    }
    // The first three groups (4, 2 and 2 bytes) are reversed; the last 8 bytes keep their order.
    byte[] ordered = {
        g[3], g[2], g[1], g[0], g[5], g[4], g[7], g[6],
        g[8], g[9], g[10], g[11], g[12], g[13], g[14], g[15] };
    String hex = toHex(ordered);
    // The 32 hex digits are split into groups of 8, 4, 4, 4 and 12.
    return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
        + hex.substring(16, 20) + "-" + hex.substring(20);
  }

  /** A SID identifier authority: length bytes read big-endian. */
  public static long readAuthority(byte[] data, int offset, int length) {
    long value = 0;
    for (int i = 0; i < length; i++) {
      // With more than 8 bytes, only the last 8 remain.
      value = (value << 8) | (data[offset + i] & 0xFF);
    }
    return value;
  }

  /** A SID sub-authority: length bytes read little-endian, unsigned. */
  public static long readSubAuthority(byte[] data, int offset, int length) {
    long value = 0;
    // Reading runs from the last byte down, so 01 00 00 00 gives 1.
    for (int i = length - 1; i >= 0; i--) {
      value = (value << 8) | (data[offset + i] & 0xFF);
    }
    return value;
  }

  // ---- strings ----

  public static boolean isEmpty(String text) {
    return text == null || text.length() == 0;
  }

  /** Case-insensitive equality; two nulls are equal, null and a string are not. */
  public static boolean equalsIgnoreCase(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  /** Removes the given characters from both ends. */
  public static String trim(String text, char[] chars) {
    if (text == null) {
      return null;
    }
    int start = 0;
    int end = text.length();
    // Text made only of the given chars trims to "".
    while (start < end && contains(chars, text.charAt(start))) {
      start++;
    }
    while (end > start && contains(chars, text.charAt(end - 1))) {
      end--;
    }
    return text.substring(start, end);
  }

  private static boolean contains(char[] chars, char c) {
    for (char x : chars) {
      if (x == c) {
        return true;
      }
    }
    return false;
  }

  /** Splits on every occurrence of the separator, keeping empty and untrimmed parts. */
  public static String[] split(String text, String separator) {
    return split(text, separator, false, false);
  }

  /**
   * Splits on every occurrence of the separator (a literal, not a pattern). trimParts trims each
   * part; skipEmpty drops the parts that are then empty. Null or "" text gives no parts.
   */
  public static String[] split(String text, String separator, boolean trimParts, boolean skipEmpty) {
    List<String> parts = new ArrayList<String>();
    if (text != null && text.length() > 0) {
      int start = 0;
      while (true) {
        // An empty separator never matches, so the whole text is one part.
        int at = separator.length() == 0 ? -1 : text.indexOf(separator, start);
        String part = at < 0 ? text.substring(start) : text.substring(start, at);
        if (trimParts) {
          part = part.trim();
        }
        if (!(skipEmpty && part.length() == 0)) {
          parts.add(part);
        }
        if (at < 0) {
          break;
        }
        // The search resumes after the separator. "a,,b" gives "a", "", "b", and "a," gives "a",
        // "".
        start = at + separator.length();
      }
    }
    return parts.toArray(new String[0]);
  }

  /** The trimmed text as a decimal int; text that is no number throws NumberFormatException. */
  public static int parseInt(String text) {
    // Null text throws NullPointerException.
    return Integer.parseInt(text.trim());
  }

  // ---- time and platform ----

  /** Milliseconds since 1970-01-01 UTC. */
  public static long now() {
    return System.currentTimeMillis();
  }

  /** Seconds since 1970-01-01 UTC. */
  public static long currentTime() {
    return System.currentTimeMillis() / 1000L;
  }

  /** Appends the time (milliseconds since 1970) in the SimpleDateFormat pattern. */
  public static void formatDate(long millis, String pattern, StringValue text) {
    // A new SimpleDateFormat is made for each call, with the default time zone and locale.
    text.append(new SimpleDateFormat(pattern).format(new Date(millis)));
  }

  /**
   * True when this JVM runs on the given platform: Constants.PLATFORM_DESKTOP for a desktop or
   * server JVM, 1 for Android (detected from the VM's vendor and name).
   */
  public static boolean isPlatform(int platform) {
    // A missing property counts as "".
    String vm = (System.getProperty("java.vendor", "") + " " + System.getProperty("java.vm.name", ""))
        .toLowerCase();
    // Every VM not named android or dalvik counts as desktop.
    int current = (vm.contains("android") || vm.contains("dalvik")) ? 1 : Constants.PLATFORM_DESKTOP;
    return current == platform;
  }
}
