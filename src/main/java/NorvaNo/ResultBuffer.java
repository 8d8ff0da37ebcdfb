package NorvaNo;

/**
 * Holds a result body together with its metadata.
 */
class ResultBuffer {

  /**
   * All fields start empty or zero, so none is null until assigned.
   */
  public String name = "";

  public HeaderSet header = new HeaderSet();

  public byte[] body = Constants.EMPTY_BYTES;

  public long length = 0;

  public String contentType = "";

  public int status = 0;

  public byte[] rawData = Constants.EMPTY_BYTES;

  public long timestamp = 0;

  public byte[] extra = Constants.EMPTY_BYTES;
  

}
