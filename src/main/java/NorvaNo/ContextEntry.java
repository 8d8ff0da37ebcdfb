package NorvaNo;

/**
 * What a run knows of its caller: the user the request was authorized for.
 */
public class ContextEntry
{
  /** The user name access was granted to, or null. */
  public String userName;
}
