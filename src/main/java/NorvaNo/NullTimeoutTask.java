/*
 * A timeout task with no target: reset does nothing and the timeout is always -1.
 */
package NorvaNo;

final class NullTimeoutTask
  extends TimeoutTask
{
  public NullTimeoutTask()
  {
    super(null);
  }
  
  @Override
  public void reset()
    throws RuntimeException
  {}
  
  @Override
  public long getTimeout()
  {
    return -1L;
  }
}
