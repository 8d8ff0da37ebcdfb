package NorvaNo;

import rssbus.RSBException;

/**
 * Tells an operation that pushes items to a background iterator that the iterator has stopped.
 */
public class StoppedException extends RSBException
{
  public StoppedException(String message)
  {
    // A null message gets a default text; the code is always "rsb:iterator".
    super("rsb:iterator", message == null ? "The iterator has stopped." : message);
  }
}
