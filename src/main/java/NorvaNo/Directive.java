package NorvaNo;

import rssbus.RSBException;

/**
 * The handler of one script element. It is built from the element's node when the script is
 * read, and runs against a context each time the script runs.
 */
public interface Directive
{
  /** Runs the element against the context. */
  void execute(ContextBuilder context) throws RSBException;

  /**
   * Checks access before the element runs. Only access restrictions check anything; every other
   * element grants access.
   */
  default void authorize(ContextBuilder context) throws RSBException
  {
  }
}
