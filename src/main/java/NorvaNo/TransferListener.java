/*
 * Declares callbacks for a transfer's start, pause and stop, for each item's start, completion or
 * failure, and for plain messages.
 */
package NorvaNo;

/**
 * Interface for receiving transfer notifications.
 */
public interface TransferListener
{
  void onStart(StatementMarker sm);

  void onPause(StatementMarker sm);

  void onStop(StatementMarker sm);

  void onItem(StatementMarker sm, Visitable drawer);

  void onItemDone(StatementMarker sm, Visitable drawer);

  void onItemError(StatementMarker sm, Visitable drawer, Exception ex);

  void onMessage(String message);
}
