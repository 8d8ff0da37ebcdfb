package NorvaNo;

import java.util.Arrays;

/**
 * A byte array whose content is replaced whole or resized (new bytes are zero).
 */
class ByteBuf {

  private byte[] data = new byte[0];

  public void clear() {
    data = new byte[0];
  }

  public void setBytes(byte[] bytes) {
    // A copy is kept, so later changes to the caller's array do not show here. Null empties the
    // buffer.
    data = bytes == null ? new byte[0] : bytes.clone();
  }

  /** A copy of the content. */
  public byte[] getBytes() {
    return data.clone();
  }

  public int length() {
    return data.length;
  }

  public void setLength(int length) {
    // A longer length pads with zeros and a shorter one cuts. A negative length throws
    // NegativeArraySizeException.
    data = Arrays.copyOf(data, length);
  }
}
