/*
 * Statement that leaves execution to BaseStatement, passing a fixed 2 ahead of the caller's
 * arguments. It always reports forward-only results, whatever type value the constructor received.
 */
package cdata.jdbc.rest;

import NorvaNo.ConnectionContext;
import NorvaNo.BaseStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class RESTStatement extends BaseStatement implements Statement {
  public RESTStatement(ConnectionContext connection, int resultSetVendorType,
                       int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    super(connection, 2, resultSetVendorType, resultSetConcurrency, resultSetHoldability);
  }

  @Override
  public int getResultSetType() throws SQLException {
    return ResultSet.TYPE_FORWARD_ONLY;
  }
}
