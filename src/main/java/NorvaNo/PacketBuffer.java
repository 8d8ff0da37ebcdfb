/*
 * Holds a position, a length and a byte stream; both counters start at -1.
 */
package NorvaNo;

class PacketBuffer
{
  public int position = -1;
  public int length = -1;

  public StringValue stream = new StringValue();
  public byte[] emptyBytes = Constants.EMPTY_BYTES;

  public PacketBuffer()
  {
  }

  public PacketBuffer(int position, byte[] stream)
  {
    this.position = position;
    this.stream.append(stream);
  }
}
