/*
 * Reads one response packet from a reader. It stores the result in one of two public fields, and
 * the other stays null.
 */
package NorvaNo;

class PacketHolder
{
  public RecordCodec primaryMessage = null;
  public ResponseFrame secondaryMessage = null;

  public void readFrom(ResponseReader reader)
  {
    // Looks at the next tag without consuming it. Tag 0xA1 means a ResponseFrame, which is read
    // with that tag, and any other tag is read as a RecordCodec.
    if (reader.peekTag() == 0xA1)
    {
      secondaryMessage = new ResponseFrame();
      secondaryMessage.readFrom(reader, 0xA1);
    }
    else
    {
      primaryMessage = new RecordCodec();
      primaryMessage.read(reader);
    }
  }
}
