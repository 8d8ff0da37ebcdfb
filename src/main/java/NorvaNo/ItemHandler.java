package NorvaNo;

import rssbus.RSBException;

/**
 * Receives the items a context pushes: the items of a called operation, or the output items of a
 * script. The item may be reused by the producer after the call returns, so a handler that keeps
 * it must copy it.
 */
public interface ItemHandler
{
  /**
   * Holding the item itself past return can show the producer's next item.
   */
  void onItem(ContextBuilder context, AttributeMap item) throws RSBException;
}
