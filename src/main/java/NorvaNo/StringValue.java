package NorvaNo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer that is built and read as text: text is appended as UTF-8, and
 * asString() decodes the whole buffer. Positions and lengths count bytes. A read position
 * (rewind, skipWhitespace, startsWith) lets a reader look at the content from the start.
 */
public class StringValue {

  private byte[] data = new byte[64];
  private int length = 0;
  // read position of rewind/skipWhitespace/startsWith
  private int position = 0;

  public int length() {
    return length;
  }

  /** The backing array; only its first length() bytes are content. */
  public byte[] getBuffer() {
    return data;
  }

  public void clear() {
    // The array is kept, so capacity never shrinks.
    length = 0;
    position = 0;
  }

  public void setText(String text) {
    clear();
    append(text);
  }

  public StringValue append(String text) {
    // A null text appends the four characters "null" rather than nothing.
    byte[] bytes = (text == null ? "null" : text).getBytes(StandardCharsets.UTF_8);
    return append(bytes, 0, bytes.length);
  }

  public StringValue append(char c) {
    return append(String.valueOf(c));
  }

  public StringValue append(long value) {
    return append(Long.toString(value));
  }

  public StringValue append(byte[] bytes, int offset, int count) {
    ensureCapacity(length + count);
    System.arraycopy(bytes, offset, data, length, count);
    length += count;
    return this;
  }

  public StringValue append(byte[] bytes) {
    return bytes == null ? this : append(bytes, 0, bytes.length);
  }

  /** A copy of the content. */
  public byte[] toByteArray() {
    return Arrays.copyOf(data, length);
  }

  /** The content read as a decimal integer (spaces around it allowed); 0 when it is not one. */
  public int intValue() {
    try {
      // A number outside int range also gives 0.
      return Integer.parseInt(asString().trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /** Puts the read position back at the start. */
  public void rewind() {
    position = 0;
  }

  /** Moves the read position past spaces, tabs and line breaks. */
  public void skipWhitespace() {
    while (position < length && (data[position] == ' ' || data[position] == '\t'
        || data[position] == '\r' || data[position] == '\n')) {
      position++;
    }
  }

  /** Whether the content from the read position on starts with the (UTF-8) text. */
  public boolean startsWith(String text) {
    byte[] t = text.getBytes(StandardCharsets.UTF_8);
    // Stops before reading stale bytes past length.
    if (position + t.length > length) {
      return false;
    }
    for (int i = 0; i < t.length; i++) {
      if (data[position + i] != t[i]) {
        return false;
      }
    }
    return true;
  }

  /** Index of the first byte equal to the (ASCII) character, or -1. */
  public int indexOf(char c) {
    for (int i = 0; i < length; i++) {
      // The mask reads the byte as 0–255; a signed byte of 0x80 or above would never equal c. Only
      // chars up to 255 can match.
      if ((data[i] & 0xFF) == c) {
        return i;
      }
    }
    return -1;
  }

  /** Index of the last byte equal to the (ASCII) character, or -1. */
  public int lastIndexOf(char c) {
    for (int i = length - 1; i >= 0; i--) {
      if ((data[i] & 0xFF) == c) {
        return i;
      }
    }
    return -1;
  }

  /** Drops the first count bytes. */
  public void deleteBefore(int count) {
    int n = Math.min(Math.max(count, 0), length);
    // n is clamped to 0..length so the copy stays in bounds. Dropping a count that cuts a
    // multi-byte character leaves bytes that asString() decodes as replacement characters.
    System.arraycopy(data, n, data, 0, length - n);
    length -= n;
    // Keeps the read position on the same byte; a position inside the dropped bytes goes to 0.
    position = Math.max(position - n, 0);
  }

  /** Replaces every occurrence of target with replacement. */
  public void replace(String target, String replacement) {
    if (target == null || target.length() == 0) {
      return;
    }
    // setText also puts the read position back at 0.
    setText(asString().replace(target, replacement));
  }

  public String asString() {
    return new String(data, 0, length, StandardCharsets.UTF_8);
  }

  private void ensureCapacity(int needed) {
    if (needed > data.length) {
      // Grows to at least double, so repeated appends copy the array only a logarithmic number of
      // times. For example, a 64-byte buffer needing 70 becomes 128, and needing 200 becomes 200.
      data = Arrays.copyOf(data, Math.max(needed, data.length * 2));
    }
  }
}
