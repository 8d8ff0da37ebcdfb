/*
 * Holds a named binary column value with its SQL type, and turns GUID and Sid columns into
 * provider-encoded text when a provider is attached.
 */
package NorvaNo;

public class BinaryColumnValue extends BaseValue {
  
  private int sqlType;
  private String name; 
  private byte[] data;
  /**
   * Set only by the text constructor; setData clears it so it never describes bytes that have been
   * replaced.
   */
  private String stringValue = null;
  
  private Provider provider; 
  
  public BinaryColumnValue() {
    this("", "", 0);
  }   
  
  /**
   * Decodes the text into bytes, then keeps the text itself for getStringValue.
   */
  public BinaryColumnValue(String name, String stringValue, int sqlType) {
    this(name, ByteUtils.decode(stringValue), sqlType);
    this.stringValue = stringValue;
  }
  public BinaryColumnValue(String name, byte[] data, int sqlType) {
    this(null, name, data, sqlType);
  }   
  
  public BinaryColumnValue(Provider provider, String name, byte[] data, int sqlType) {
    this.provider = provider;
    this.sqlType = sqlType;
    this.name = name;
    this.data = data;
  }
  
  public int getSqlType() {
    return sqlType;
  }
    
  public String getName() {
    return name;
  }
  
  public byte[] getData() {
    return data;
  }
  
  /**
   * Returns the raw bytes unless convertBinary applies a GUID or Sid conversion.
   */
  public byte[] getConvertedData() {
    return convertBinary(getData());
  }
  
  public String getStringValue() {
    return stringValue;
  } 
  
  public void setData(byte[] data) {
    this.data = data;
    this.stringValue = null;
  }
  
  public void setProvider(Provider provider) {
    this.provider = provider;
  }
  
  private byte[] convertBinary(byte[] value) {   
    byte[] result = value;
    try { 
      // Conversion needs a provider, a nonempty column name and at least one byte; any exception
      // inside is swallowed, so the unconverted bytes are returned.
      if(provider != null && !ByteUtils.isEmpty(name) && value != null && value.length > 0) {
        if(provider.convertsGuids() && name.endsWith("GUID"))
          result = provider.encode(ByteUtils.formatGuid(value));
        else if(provider.convertsSids() && name.endsWith("Sid") && value.length >= 8) {
          // Builds the S- string from byte 0, then the authority, then count sub-authorities; with
          // count 2 the loop reads offsets 8 and 12, ending at 16.
          int pos = 0;
          String sid = "S" + "-" + value[pos++];
          // byte 1 holds the number of 4-byte sub-authorities in the SID:
          byte count = value[pos++];
          // byte 2-7 Identifier Authority Value:
          sid +=  ("-" + ByteUtils.readAuthority(value, pos, 6));
          pos += 6;
          // each 4 bytes in SID account domain is represented as a subauthority...
          for(int k=0;k<count;k++) {
            sid+= ("-" + ByteUtils.readSubAuthority(value, pos, 4));
            pos += 4;
          }
          result = provider.encode(sid);
        }
      }    
    }
    catch(Exception e) {}
    return result;
  } 
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone(); 
  }
  
  /**
   * A provider at version 3 or above forces UTF8.
   */
  @Override
  public String getEncoding() {
    if(provider != null && provider.getVersion() >= 3)
      return "UTF8";
    else
      return super.getEncoding();
  }
}
