/*
 * Immutable holder that keeps a connection object and a session object together; both are fixed at
 * construction, and neither is checked for null.
 */
package NorvaNo;

public final class ConnectionPair
{
  private final WindowFrameBound connection;
  private final AbstractQueryNode session;
  
  public ConnectionPair(WindowFrameBound connection, AbstractQueryNode session)
  {
    this.connection = connection;
    this.session = session;
  }
  
  public WindowFrameBound getConnection()
  {
    return connection;
  }
  
  public AbstractQueryNode getSession()
  {
    return session;
  }
}
