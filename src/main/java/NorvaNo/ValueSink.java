/*
 * Declares three write callbacks: data bytes, raw bytes and an id-name field.
 */
package NorvaNo;

public interface ValueSink {
  void writeData(byte[] data);
  void writeRaw(byte[] data);
  void writeField(int id, String name);
}
