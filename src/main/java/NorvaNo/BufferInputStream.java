/*
 * Adapts a TempStreamBuffer to InputStream: single-byte and array reads go straight to the buffer,
 * and its results reach the caller unchanged.
 */
package NorvaNo;

import java.io.InputStream;

/**
 * Reads a TempStreamBuffer from its read position.
 */
class BufferInputStream extends InputStream {

  private final TempStreamBuffer buffer;

  BufferInputStream(TempStreamBuffer buffer) {
    this.buffer = buffer;
  }

  @Override
  public int read() {
    return buffer.readByte();
  }

  @Override
  public int read(byte[] b, int off, int len) {
    return buffer.read(b, off, len);
  }
}
