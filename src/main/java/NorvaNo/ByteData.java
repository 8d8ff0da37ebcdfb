/*
 * Holds a byte array together with a size and a count.
 */
package NorvaNo;

class ByteData {
  public byte[] data = null;
  public long size = 0;
  public int count = 0;

  ByteData(byte[] data) {
    this.data = data;
  }
}
