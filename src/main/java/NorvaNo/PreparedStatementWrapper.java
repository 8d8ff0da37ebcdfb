/*
 * Forwards every PreparedStatement call, unchanged, to the driver's prepared statement given at
 * construction, while the Statement calls it shares go through StatementWrapper with that same
 * object. Nothing is checked, converted or cached here: arguments, return values and SQLExceptions
 * pass straight between the caller and the driver.
 */
package NorvaNo;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The PreparedStatement handed to callers: passes every call to the driver's prepared statement.
 */
public class PreparedStatementWrapper extends StatementWrapper implements PreparedStatement {
  /**
   * Holds the same object passed to the superclass, kept with its PreparedStatement type so these
   * calls need no cast.
   */
  private final PreparedStatement preparedStatement;

  public PreparedStatementWrapper(PreparedStatement preparedStatement) {
    // The superclass and this class must wrap one object; passing a different statement to super
    // would split Statement and PreparedStatement calls across two driver objects.
    super(preparedStatement);
    this.preparedStatement = preparedStatement;
  }

  @Override
  public void addBatch() throws SQLException {
    // Adds the currently bound values as one batch entry; the values stay bound, so the next entry
    // only needs the parameters that change.
    preparedStatement.addBatch();
  }

  @Override
  public void clearParameters() throws SQLException {
    // Drops every bound value at once; otherwise values stay in force across executions.
    preparedStatement.clearParameters();
  }

  @Override
  public boolean execute() throws SQLException {
    // True means the first result is a ResultSet, false an update count or no result.
    return preparedStatement.execute();
  }

  @Override
  public long executeLargeUpdate() throws SQLException {
    // Gives the update count as a long, for counts above Integer.MAX_VALUE that executeUpdate
    // cannot hold.
    return preparedStatement.executeLargeUpdate();
  }

  @Override
  public ResultSet executeQuery() throws SQLException {
    // The driver's ResultSet comes back unwrapped, so its getStatement() gives the driver's
    // statement, not this wrapper.
    return preparedStatement.executeQuery();
  }

  @Override
  public int executeUpdate() throws SQLException {
    return preparedStatement.executeUpdate();
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException {
    // May be null when the driver can't describe the result before executing.
    return preparedStatement.getMetaData();
  }

  @Override
  public ParameterMetaData getParameterMetaData() throws SQLException {
    return preparedStatement.getParameterMetaData();
  }

  @Override
  public void setArray(int parameterIndex, Array x) throws SQLException {
    // Parameter indexes here and in every setter below count from 1, as JDBC numbers them, and go
    // to the driver unchecked.
    preparedStatement.setArray(parameterIndex, x);
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
    // Each length form goes to the driver's matching overload; nothing turns an int length into a
    // long one or drops it, so a driver supporting only some forms shows that to the caller.
    preparedStatement.setAsciiStream(parameterIndex, x, length);
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
    preparedStatement.setAsciiStream(parameterIndex, x, length);
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
    preparedStatement.setAsciiStream(parameterIndex, x);
  }

  @Override
  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
    preparedStatement.setBigDecimal(parameterIndex, x);
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
    preparedStatement.setBinaryStream(parameterIndex, x, length);
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
    preparedStatement.setBinaryStream(parameterIndex, x, length);
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
    preparedStatement.setBinaryStream(parameterIndex, x);
  }

  @Override
  public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
    // The InputStream form streams bytes for the driver to store; the Blob form binds an existing
    // Blob object.
    preparedStatement.setBlob(parameterIndex, x, length);
  }

  @Override
  public void setBlob(int parameterIndex, InputStream x) throws SQLException {
    preparedStatement.setBlob(parameterIndex, x);
  }

  @Override
  public void setBlob(int parameterIndex, Blob x) throws SQLException {
    preparedStatement.setBlob(parameterIndex, x);
  }

  @Override
  public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    preparedStatement.setBoolean(parameterIndex, x);
  }

  @Override
  public void setByte(int parameterIndex, byte x) throws SQLException {
    preparedStatement.setByte(parameterIndex, x);
  }

  @Override
  public void setBytes(int parameterIndex, byte[] x) throws SQLException {
    preparedStatement.setBytes(parameterIndex, x);
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
    preparedStatement.setCharacterStream(parameterIndex, x, length);
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
    preparedStatement.setCharacterStream(parameterIndex, x, length);
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
    preparedStatement.setCharacterStream(parameterIndex, x);
  }

  @Override
  public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
    preparedStatement.setClob(parameterIndex, x, length);
  }

  @Override
  public void setClob(int parameterIndex, Reader x) throws SQLException {
    preparedStatement.setClob(parameterIndex, x);
  }

  @Override
  public void setClob(int parameterIndex, Clob x) throws SQLException {
    preparedStatement.setClob(parameterIndex, x);
  }

  @Override
  public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
    // The Calendar's time zone is what the driver uses to build the date value; the form without
    // it uses the JVM's default zone.
    preparedStatement.setDate(parameterIndex, x, cal);
  }

  @Override
  public void setDate(int parameterIndex, Date x) throws SQLException {
    preparedStatement.setDate(parameterIndex, x);
  }

  @Override
  public void setDouble(int parameterIndex, double x) throws SQLException {
    preparedStatement.setDouble(parameterIndex, x);
  }

  @Override
  public void setFloat(int parameterIndex, float x) throws SQLException {
    preparedStatement.setFloat(parameterIndex, x);
  }

  @Override
  public void setInt(int parameterIndex, int x) throws SQLException {
    preparedStatement.setInt(parameterIndex, x);
  }

  @Override
  public void setLong(int parameterIndex, long x) throws SQLException {
    preparedStatement.setLong(parameterIndex, x);
  }

  @Override
  public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
    preparedStatement.setNCharacterStream(parameterIndex, x, length);
  }

  @Override
  public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
    preparedStatement.setNCharacterStream(parameterIndex, x);
  }

  @Override
  public void setNClob(int parameterIndex, Reader x, long length) throws SQLException {
    preparedStatement.setNClob(parameterIndex, x, length);
  }

  @Override
  public void setNClob(int parameterIndex, Reader x) throws SQLException {
    preparedStatement.setNClob(parameterIndex, x);
  }

  @Override
  public void setNClob(int parameterIndex, NClob x) throws SQLException {
    preparedStatement.setNClob(parameterIndex, x);
  }

  @Override
  public void setNString(int parameterIndex, String x) throws SQLException {
    // The N forms bind national character data, which the driver may send in a different character
    // set than setString.
    preparedStatement.setNString(parameterIndex, x);
  }

  @Override
  public void setNull(int parameterIndex, int x, String typeName) throws SQLException {
    // x is a java.sql.Types code; typeName names a user-defined or REF type and is ignored by
    // drivers for other types.
    preparedStatement.setNull(parameterIndex, x, typeName);
  }

  @Override
  public void setNull(int parameterIndex, int x) throws SQLException {
    preparedStatement.setNull(parameterIndex, x);
  }

  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
    // scaleOrLength is the digits after the decimal point for DECIMAL and NUMERIC, and the length
    // for stream or reader values; for other types it is ignored.
    preparedStatement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
  }

  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
    preparedStatement.setObject(parameterIndex, x, targetSqlType);
  }

  @Override
  public void setObject(int parameterIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
    // The SQLType forms are forwarded too, so the driver's own implementation runs rather than the
    // PreparedStatement interface default.
    preparedStatement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
  }

  @Override
  public void setObject(int parameterIndex, Object x, SQLType targetSqlType) throws SQLException {
    preparedStatement.setObject(parameterIndex, x, targetSqlType);
  }

  @Override
  public void setObject(int parameterIndex, Object x) throws SQLException {
    // Without a target type the driver picks the SQL type from the value's Java class.
    preparedStatement.setObject(parameterIndex, x);
  }

  @Override
  public void setRef(int parameterIndex, Ref x) throws SQLException {
    preparedStatement.setRef(parameterIndex, x);
  }

  @Override
  public void setRowId(int parameterIndex, RowId x) throws SQLException {
    preparedStatement.setRowId(parameterIndex, x);
  }

  @Override
  public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
    preparedStatement.setSQLXML(parameterIndex, x);
  }

  @Override
  public void setShort(int parameterIndex, short x) throws SQLException {
    preparedStatement.setShort(parameterIndex, x);
  }

  @Override
  public void setString(int parameterIndex, String x) throws SQLException {
    preparedStatement.setString(parameterIndex, x);
  }

  @Override
  public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
    preparedStatement.setTime(parameterIndex, x, cal);
  }

  @Override
  public void setTime(int parameterIndex, Time x) throws SQLException {
    preparedStatement.setTime(parameterIndex, x);
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
    // As with setDate, the Calendar sets the zone used to build the timestamp.
    preparedStatement.setTimestamp(parameterIndex, x, cal);
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
    preparedStatement.setTimestamp(parameterIndex, x);
  }

  @Override
  public void setURL(int parameterIndex, URL x) throws SQLException {
    preparedStatement.setURL(parameterIndex, x);
  }

  @Override
  public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
    // length is the number of bytes in the stream.
    preparedStatement.setUnicodeStream(parameterIndex, x, length);
  }
}
