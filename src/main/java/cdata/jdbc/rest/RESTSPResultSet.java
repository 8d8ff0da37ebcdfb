/*
 * ResultSet over a BulkResult and a connection context, built on BaseSPResultSet rather than
 * BaseResultSet. Only classes in this package can construct it.
 */
package cdata.jdbc.rest;

import NorvaNo.ConnectionContext;
import NorvaNo.BaseSPResultSet;
import NorvaNo.BulkResult;

import java.sql.ResultSet;
import java.sql.SQLException;

public class RESTSPResultSet extends BaseSPResultSet implements ResultSet {
  RESTSPResultSet(BulkResult bulkResult, ConnectionContext connection) throws SQLException {
    super(bulkResult, connection);
  }
}
