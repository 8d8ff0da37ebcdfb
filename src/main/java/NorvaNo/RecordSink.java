package NorvaNo;

/**
 * Receives the fields and records produced while reading data.
 */
public interface RecordSink extends BaseStatusSink {
  //specifies the value to use for a single arbitrary field
  public void setRowValue(int pos, String value);

  //specifies the value to use for an indexed arbitrary field
  public void setIndexedValue(String fieldname, int pos, String value);

  //specifies the field name for an indexed arbitrary field
  public void setRowName(int pos, String value);

  //specifies the column type for an indexed arbitrary field
  public void setRowType(int pos, String value);

  //open a set of field\value pairs
  public void startRecord(String fieldpath);

  /**
   * outputs the given data for the given field
   * @param fieldpath        the path subject to this content
   * @param data             the content to be used for this field
   * @param overlap          how a repeating field is handled
   */
  public void writeBytes(String fieldpath, byte[] data, boolean overlap);

  /**
   * outputs the given string element to the entry for the given field
   * @param fieldpath the path to use
   * @param fieldname the name to use
   * @param data the content to use for the given field
   * @param base64 whether or not the source data is base-64 encoded
   */
  public void writeFieldData(String fieldpath, String fieldname, byte[] data, boolean[] base64);

  /**
   * Closes the set of field/value pairs opened by startRecord for the same path.
   */
  public void endRecord(String path);

  /**
   * write a string that is represented as a series of name/value pairs
   */
  public void writeNamedData(String fieldPath, String fieldName, byte[] data, boolean[] base64);

  /**
   * Writes one named field given as text and as bytes.
   */
  public void writeData(String fieldname, String data, byte[]bytes);

  /**
   * designates the start of a logical section of elements
   * @param name       the name of the section
   */
  public void startGroup(String name);

  /**
   * designates the end of the most recent section opened
   * @param name       the name of the section
   */
  public void endGroup(String name);

}
