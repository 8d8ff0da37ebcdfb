package rssbus;

/**
 * Receives each item an operation pushes while it is called with this callback.
 */
public interface RSBCallback {

  /** Called once for every pushed item. */
  void fireItem(RSBItem item) throws RSBException;
}
