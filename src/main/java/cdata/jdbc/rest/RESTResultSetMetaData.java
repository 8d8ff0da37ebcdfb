/*
 * Result set metadata built from a connection context, an array of column definitions and a
 * clause. Everything is deferred to BaseResultSetMetaData, and only classes in this package can
 * construct it.
 */
package cdata.jdbc.rest;

import NorvaNo.ColumnDefinition;
import NorvaNo.ConnectionContext;
import NorvaNo.BaseResultSetMetaData;
import NorvaNo.ClauseBase;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class RESTResultSetMetaData extends BaseResultSetMetaData implements ResultSetMetaData {
  RESTResultSetMetaData(ConnectionContext connection, ColumnDefinition[] columns,
                        ClauseBase clause) throws SQLException {
    super(connection, columns, clause);
  }
}
