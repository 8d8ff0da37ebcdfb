package NorvaNo;

/**
 * Waiting on and waking the monitor of an object, for code that hands items between threads.
 */
public final class Monitors
{
  private Monitors()
  {
  }

  /** Wakes every thread waiting on the lock. */
  public static void notifyLock(Object lock)
  {
    synchronized (lock)
    {
      lock.notifyAll();
    }
  }

  /**
   * Waits on the lock for at most the given milliseconds. An interrupt ends the wait early and
   * stays set on the thread.
   */
  public static void waitLock(Object lock, long millis)
  {
    synchronized (lock)
    {
      try
      {
        lock.wait(millis);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
    }
  }

  public static Thread currentThread()
  {
    return Thread.currentThread();
  }
}
