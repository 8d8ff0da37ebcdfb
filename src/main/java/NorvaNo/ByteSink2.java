/*
 * Interface for a byte destination that takes array slices and reports a length.
 */
package NorvaNo;

interface ByteSink2 {
  void writeBytes(byte[] data, int index, int len);
  public long getLength();
}
