package NorvaNo;

/**
 * Holds the parts of one signed record, read in a fixed sequence order.
 */
class RecordCodec
{
  public RecordHeader header = new RecordHeader();
  public RecordBody body = new RecordBody();
  public byte[] checksum = GlobalSettings.EMPTY_BYTES;
  public byte[] signature = GlobalSettings.EMPTY_BYTES;
  public byte[] payload = GlobalSettings.EMPTY_BYTES;
  
  /**
   * The read order must follow the encoded layout: header, payload, body, checksum bit string, a
   * skipped element, then the signature.
   */
  public void read(ResponseReader reader)
  {
    reader.beginSequence();
    reader.skipTag();
    
    reader.beginSequence();
    
    header.read(reader);
    
    payload = reader.readOctets();
    
    body.read(reader);
    
    checksum = reader.readBitString();
    
    reader.skipElement();
    
    signature = reader.readOctets();
  }
}
