/*
 * Holds one parsed record. read walks the reader in a fixed order: header, payload octets, body,
 * checksum bit string, a skipped element, then signature octets.
 */
package NorvaNo;

class RecordCodec
{
  public RecordHeader header = new RecordHeader();
  public RecordBody body = new RecordBody();
  public byte[] checksum = Constants.EMPTY_BYTES;
  public byte[] signature = Constants.EMPTY_BYTES;
  public byte[] payload = Constants.EMPTY_BYTES;
  
  public void read(ResponseReader reader)
  {
    reader.beginRecord();
    // The tag after the outer record start is skipped before the inner record opens.
    reader.skipTag();
    
    reader.beginRecord();
    
    header.read(reader);
    
    payload = reader.readOctets();
    
    body.read(reader);
    
    checksum = reader.readBitString();
    
    reader.skipElement();
    
    signature = reader.readOctets();
  }
}
