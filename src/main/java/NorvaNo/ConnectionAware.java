package NorvaNo;

/**
 * An object of the script engine (an operation resolver, for example) that wants the connection
 * it serves before it is used.
 */
public interface ConnectionAware
{
  /**
   * Called with the connection before the object does any work for it.
   */
  void setConnection(Connection2 connection);
}
