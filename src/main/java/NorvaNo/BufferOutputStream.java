/*
 * Adapts a TempStreamBuffer to OutputStream: single bytes and array slices are passed straight to
 * the buffer's own write methods.
 */
package NorvaNo;

import java.io.OutputStream;

/**
 * Appends to a TempStreamBuffer.
 */
class BufferOutputStream extends OutputStream {

  private final TempStreamBuffer buffer;

  BufferOutputStream(TempStreamBuffer buffer) {
    this.buffer = buffer;
  }

  @Override
  public void write(int b) {
    buffer.writeByte(b);
  }

  @Override
  public void write(byte[] b, int off, int len) {
    buffer.write(b, off, len);
  }
}
