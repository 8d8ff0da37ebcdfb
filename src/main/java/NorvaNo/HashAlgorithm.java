package NorvaNo;

/**
 * The keyed hash algorithms of the hash formatters, with their names in the Java crypto API.
 */
public enum HashAlgorithm
{
  /**
   * The constant's name, lower-cased, names the formatter in its error messages.
   */
  HmacMD5("HmacMD5");

  private final String jcaName;

  HashAlgorithm(String jcaName)
  {
    this.jcaName = jcaName;
  }

  public String getJcaName()
  {
    return jcaName;
  }
}
