package rssbus;

/**
 * A cancellation flag shared between an operation's caller and the code running it. Once
 * cancelled it stays cancelled.
 */
public class RSBCancellation {

  /**
   * Volatile so a cancel from the caller's thread is seen by the running operation's thread.
   */
  private volatile boolean cancelled = false;

  /** Asks the running operation to stop. */
  public void cancel() {
    cancelled = true;
  }

  /** Whether cancel has been called. */
  public boolean isCancelled() {
    return cancelled;
  }
}
