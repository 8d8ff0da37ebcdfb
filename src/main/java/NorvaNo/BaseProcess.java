package NorvaNo;

/**
 * State of a command process run for a connection: whether it is interactive (its standard input
 * stays open) or detached, whether it has exited, and the session that carries its input and
 * output while it runs. Its messages and output go to the on* methods, which subclasses forward.
 * Properties are read by name through getProperty.
 */
public class BaseProcess
{
  /** The channel of a running process; finish() ends its standard input. */
  protected interface Session
  {
    void finish() throws ZlibFormatException;
  }

  protected final Object lock = new Object();
  protected final Object connection;
  protected Object target;
  protected Session session;
  protected boolean finished;
  protected boolean waiting;
  protected volatile boolean hasExited;
  private boolean interactive;
  private boolean detached;

  public BaseProcess(Object connection, Object target) {
    this.connection = connection;
    this.target = target;
  }

  public void setInteractive(boolean interactive) {
    this.interactive = interactive;
  }

  public void setDetached(boolean detached) {
    this.detached = detached;
  }

  public void setTarget(Object target) {
    this.target = target;
  }

  /** Forgets the last run: no session, not exited, not waiting. */
  public void reset() {
    synchronized (lock) {
      session = null;
      hasExited = false;
      waiting = false;
    }
  }

  /**
   * Interactive, Detached and Finished read as "true" or "false"; any other name is refused.
   */
  protected String getProperty(ProcessProperty property) {
    if (property.matches("Interactive")) return "" + interactive;
    if (property.matches("Detached")) return "" + detached;
    if (property.matches("Finished")) return "" + finished;
    throw new ZlibFormatException(201, "Unknown process property: " + property.getName() + ".");
  }

  /** True while a session carries the process. */
  protected boolean isConnected() {
    return session != null;
  }

  /**
   * Waits up to 100 ms for output or the exit of the process; the caller holds the lock.
   */
  protected void waitForOutput() {
    waiting = true;
    try {
      lock.wait(100);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      waiting = false;
    }
  }

  /** Marks the standard input as done. */
  protected void finishStdIn() {
    synchronized (lock) {
      finished = true;
      lock.notifyAll();
    }
  }

  public void onInfo(int code, String message) {
  }

  public void onWarning(int code, String message) {
  }

  public void onError(int code, String message) {
  }

  public void onStdOut(byte[] bytes) {
  }

  public void onStdErr(byte[] bytes) {
  }
}
