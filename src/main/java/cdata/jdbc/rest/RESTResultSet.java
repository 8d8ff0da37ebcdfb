/*
 * ResultSet over a BulkResult and a connection context. All behavior comes from BaseResultSet, and
 * only classes in this package can construct it.
 */
package cdata.jdbc.rest;

import NorvaNo.ConnectionContext;
import NorvaNo.BaseResultSet;
import NorvaNo.BulkResult;

import java.sql.ResultSet;
import java.sql.SQLException;

public class RESTResultSet extends BaseResultSet implements ResultSet {
  RESTResultSet(BulkResult bulkResult, ConnectionContext connection) throws SQLException {
    super(bulkResult, connection);
  }
}
