package NorvaNo;

/**
 * The token of the next page of a query (the rows@next value a caller passed back), as a request
 * property.
 */
public class ContinuationToken
{
  private final String value;

  public ContinuationToken(String value)
  {
    this.value = value;
  }

  public String getValue()
  {
    return value;
  }

  /**
   * Gives the raw token, so the object can stand where text is expected.
   */
  @Override
  public String toString()
  {
    return value;
  }
}
