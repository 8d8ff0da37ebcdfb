package NorvaNo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the threads that run operations in the background (OperationIterator).
 */
public class ThreadFactories
{
  /**
   * One shared instance, so worker numbers keep rising across every caller.
   */
  public static final ThreadFactories instance = new ThreadFactories();

  /**
   * Atomic so that threads created at the same time still get distinct numbers: script-worker-1,
   * script-worker-2, and so on.
   */
  private final AtomicInteger count = new AtomicInteger();

  /** A new, not started thread that runs the task. */
  public Thread create(Runnable task)
  {
    return new Thread(task, "script-worker-" + count.incrementAndGet());
  }
}
