/*
 * Reads one tagged record into public fields in a fixed order: code, optional text, options, then
 * payload.
 */
package NorvaNo;

class ResponseFrame {
  public int code = 0;
  public String text = null;
  public OptionSet options = new OptionSet();
  public byte[] payload = Constants.EMPTY_BYTES;
  
  public void readFrom(ResponseReader reader, int tag) {
    reader.beginRecord(tag);
    
    //code
    code = reader.readInt();
    //text
    if (reader.peekType() == 6) {
      text = reader.readString();
    }
    //options
    options.load(reader);
    //payload
    payload = reader.readOctets();    
    
    reader.endRecord();
  }
}
