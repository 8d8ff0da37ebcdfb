/*
 * Connection that can cancel its running query: setStatement records the JDBC Statement, and
 * nextConnectionId calls cancel on it, doing nothing until a statement is set.
 */
package NorvaNo;

import java.sql.SQLException;
import java.sql.Statement;

public class CancelableQuery
  extends RsbConnection
{
  private Statement statement2;
  
  public CancelableQuery(ConnectionBase qc, QueryRequest qr)
  {
    super(qc, qr);
  }
  
  public void setStatement(Statement s)
  {
    this.statement2 = s;
  }
  
  // Cancels the attached statement, if any
  public void nextConnectionId()
    throws SQLException
  {
    if (this.statement2 != null) {
      this.statement2.cancel();
    }
  }
}
