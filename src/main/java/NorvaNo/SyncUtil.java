package NorvaNo;

/**
 * Waiting on and waking a shared monitor; the caller holds the monitor.
 */
public class SyncUtil
{
  /** Waits up to the given milliseconds or until woken; an interrupt ends the wait early. */
  public static void waitOn(Object monitor, int millis) {
    try {
      monitor.wait(millis);
    } catch (InterruptedException e) {
      // Sets the interrupt flag again, because catching the exception cleared it; callers can
      // still see the interrupt.
      Thread.currentThread().interrupt();
    }
  }

  public static void notifyWaiters(Object monitor) {
    monitor.notifyAll();
  }
}
