/*
 * Runnable base that drains a shared notification queue in batches, handing each item to subclass
 * hooks between open and close. Each pass snapshots and clears the queue under its lock, then
 * processes the copy outside the lock, flagging the last item of the batch. An idle pass waits up
 * to 100 ms. The worker exits after about two seconds without work, or after one final drain once
 * stop() is called. An empty resource name ends it before open.
 */
package NorvaNo;

import java.util.Calendar;
import java.util.Vector;

abstract class PollingWorker
    implements Runnable {

  protected static Object lock = new Object();

  private String label;
  protected String resourceName;
  private Vector queue;
  private volatile boolean stopped;

  public PollingWorker(String label, String resourceName, Vector queue) {
    this.label = label;
    this.resourceName = resourceName;
    this.queue = queue;
    stopped = false;
  }

  @Override
  public void run() {
    boolean exit = false;

    if (StringUtil.isNullOrEmpty(this.resourceName)) {
      stopped = true;
      return;
    }

    try {
      this.open();

      long CloseThreadMillis = now() + 2000; // 2000 millis = 2 seconds.
      while (!exit) {
        if (stopped) { // Set to true by the stop() method.
          exit = true; // Drain the queue once more, then leave the loop below.
        }

        Vector copy;// Copy and clear master queue to minimize lock time.
        synchronized (queue) {
          copy = (Vector) queue.clone();
          queue.clear();
        }

        int len = copy.size();

        // Each non-empty batch pushes the deadline forward, so the worker exits only after 2000 ms
        // with nothing queued.
        if (now() > CloseThreadMillis && len == 0) {
          break;
        }

        for (int i = 0; i < len; i++) {
          Notification pair = (Notification)copy.get(i);
          process(pair.getType(), pair.getData(), (i == len - 1));
        }

        synchronized (queue) {
          if (stopped && exit) {
            break;
          }
          if (len == 0) {
            // wait requires holding the queue's monitor, which is why it runs inside this
            // synchronized block; the 100 ms timeout bounds each idle pause.
            waitOn(queue, 100);
          } else {
            CloseThreadMillis = now() + 2000;
          }
        }
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
    } finally {
      try {
        this.close();
        stopped = true;
      } catch (Exception e) {}

    }

  }

  public void stop() {
    this.stopped = true;
  }

  protected abstract void open() throws Exception;

  protected abstract void process(int notifyType, String dataStr,
                                  boolean shouldPush) throws Exception;

  protected abstract void close() throws Exception;

  protected String getLabel() {
    return label;
  }

  private static void waitOn(Object monitor, int millis) {
    try {
      monitor.wait(millis);
    } catch (InterruptedException e) {
      ErrorLogger.log(e);
    }
  }

  private static long now() {
    return Calendar.getInstance().getTimeInMillis();
  }

}
