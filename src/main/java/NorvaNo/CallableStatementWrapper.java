/*
 * Presents a driver's CallableStatement to callers under the program's own wrapper type. Every
 * method declared here (the out-parameter getters, the registerOutParameter overloads, the
 * named-parameter setters and wasNull) forwards to that one statement with the same arguments.
 * Results come back as the driver returns them, and any SQLException passes through untouched,
 * because no method here catches, converts or checks anything. The same statement is also handed
 * to the PreparedStatementWrapper constructor. The call order JDBC asks for, registering out
 * parameters before execution and reading them after, is left to the driver to enforce.
 */
package NorvaNo;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The CallableStatement handed to callers: passes every call to the driver's callable statement.
 */
public class CallableStatementWrapper extends PreparedStatementWrapper implements CallableStatement {
  /**
   * The driver statement under the wrapper, typed as CallableStatement so the callable-only
   * methods below can reach it. It is final and set once in the constructor, so a wrapper never
   * switches to another statement.
   */
  private final CallableStatement callableStatement;

  /**
   * Gives the driver statement to the superclass constructor as its prepared statement. A
   * CallableStatement is a PreparedStatement, so no cast or second object is needed. This
   * constructor adds no null check of its own.
   */
  public CallableStatementWrapper(CallableStatement callableStatement) {
    super(callableStatement);
    // Kept in this class's own field because the callable-only methods below need the
    // CallableStatement type rather than the PreparedStatement type the superclass takes.
    this.callableStatement = callableStatement;
  }

  /**
   * The getters come in pairs: one reads an out parameter by the name it has in the procedure, the
   * other by its position. Positions start at 1, so for {call p(?, ?)} the second placeholder is
   * index 2.
   */
  @Override
  public Array getArray(String parameterName) throws SQLException {
    return callableStatement.getArray(parameterName);
  }

  @Override
  public Array getArray(int parameterIndex) throws SQLException {
    return callableStatement.getArray(parameterIndex);
  }

  @Override
  public BigDecimal getBigDecimal(String parameterName) throws SQLException {
    return callableStatement.getBigDecimal(parameterName);
  }

  /**
   * The scale variant of getBigDecimal is the older JDBC form and is deprecated in the interface.
   * It is forwarded unchanged, so the driver applies the scale; for example, scale 2 asks for two
   * digits after the decimal point.
   */
  @Override
  public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
    return callableStatement.getBigDecimal(parameterIndex, scale);
  }

  @Override
  public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
    return callableStatement.getBigDecimal(parameterIndex);
  }

  /**
   * getBlob returns the driver's Blob itself, not a copy made here. It stays tied to the driver's
   * connection, and its lifetime is governed by the driver.
   */
  @Override
  public Blob getBlob(String parameterName) throws SQLException {
    return callableStatement.getBlob(parameterName);
  }

  @Override
  public Blob getBlob(int parameterIndex) throws SQLException {
    return callableStatement.getBlob(parameterIndex);
  }

  /**
   * getBoolean and the other primitive getters return false or zero when the out parameter is SQL
   * NULL. A caller that must tell NULL apart from zero calls wasNull right after the read.
   */
  @Override
  public boolean getBoolean(String parameterName) throws SQLException {
    return callableStatement.getBoolean(parameterName);
  }

  @Override
  public boolean getBoolean(int parameterIndex) throws SQLException {
    return callableStatement.getBoolean(parameterIndex);
  }

  @Override
  public byte getByte(String parameterName) throws SQLException {
    return callableStatement.getByte(parameterName);
  }

  @Override
  public byte getByte(int parameterIndex) throws SQLException {
    return callableStatement.getByte(parameterIndex);
  }

  @Override
  public byte[] getBytes(String parameterName) throws SQLException {
    return callableStatement.getBytes(parameterName);
  }

  @Override
  public byte[] getBytes(int parameterIndex) throws SQLException {
    return callableStatement.getBytes(parameterIndex);
  }

  /**
   * Readers and streams come straight from the driver without being wrapped, so reading or closing
   * them acts on the driver's objects directly.
   */
  @Override
  public Reader getCharacterStream(String parameterName) throws SQLException {
    return callableStatement.getCharacterStream(parameterName);
  }

  @Override
  public Reader getCharacterStream(int parameterIndex) throws SQLException {
    return callableStatement.getCharacterStream(parameterIndex);
  }

  @Override
  public Clob getClob(String parameterName) throws SQLException {
    return callableStatement.getClob(parameterName);
  }

  @Override
  public Clob getClob(int parameterIndex) throws SQLException {
    return callableStatement.getClob(parameterIndex);
  }

  /**
   * The Calendar overloads let the driver build the value using a time zone other than the JVM
   * default. The wrapper passes the Calendar on without reading it.
   */
  @Override
  public Date getDate(String parameterName, Calendar cal) throws SQLException {
    return callableStatement.getDate(parameterName, cal);
  }

  @Override
  public Date getDate(String parameterName) throws SQLException {
    return callableStatement.getDate(parameterName);
  }

  @Override
  public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
    return callableStatement.getDate(parameterIndex, cal);
  }

  @Override
  public Date getDate(int parameterIndex) throws SQLException {
    return callableStatement.getDate(parameterIndex);
  }

  @Override
  public double getDouble(String parameterName) throws SQLException {
    return callableStatement.getDouble(parameterName);
  }

  @Override
  public double getDouble(int parameterIndex) throws SQLException {
    return callableStatement.getDouble(parameterIndex);
  }

  @Override
  public float getFloat(String parameterName) throws SQLException {
    return callableStatement.getFloat(parameterName);
  }

  @Override
  public float getFloat(int parameterIndex) throws SQLException {
    return callableStatement.getFloat(parameterIndex);
  }

  @Override
  public int getInt(String parameterName) throws SQLException {
    return callableStatement.getInt(parameterName);
  }

  @Override
  public int getInt(int parameterIndex) throws SQLException {
    return callableStatement.getInt(parameterIndex);
  }

  @Override
  public long getLong(String parameterName) throws SQLException {
    return callableStatement.getLong(parameterName);
  }

  @Override
  public long getLong(int parameterIndex) throws SQLException {
    return callableStatement.getLong(parameterIndex);
  }

  /**
   * The N forms read national character data (NCHAR, NVARCHAR, NCLOB). They are forwarded like the
   * plain forms, with no charset step here.
   */
  @Override
  public Reader getNCharacterStream(String parameterName) throws SQLException {
    return callableStatement.getNCharacterStream(parameterName);
  }

  @Override
  public Reader getNCharacterStream(int parameterIndex) throws SQLException {
    return callableStatement.getNCharacterStream(parameterIndex);
  }

  @Override
  public NClob getNClob(String parameterName) throws SQLException {
    return callableStatement.getNClob(parameterName);
  }

  @Override
  public NClob getNClob(int parameterIndex) throws SQLException {
    return callableStatement.getNClob(parameterIndex);
  }

  @Override
  public String getNString(String parameterName) throws SQLException {
    return callableStatement.getNString(parameterName);
  }

  @Override
  public String getNString(int parameterIndex) throws SQLException {
    return callableStatement.getNString(parameterIndex);
  }

  /**
   * The Class overload asks the driver to convert the out parameter to the given Java type, for
   * example LocalDate.class for a DATE, and returns the driver's result typed as T. Whether a
   * conversion is supported is up to the driver.
   */
  @Override
  public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
    return callableStatement.getObject(parameterName, type);
  }

  /**
   * The map overload passes the caller's map from SQL type names to classes, used for custom type
   * mapping. This wrapper keeps no map of its own.
   */
  @Override
  public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
    return callableStatement.getObject(parameterName, map);
  }

  @Override
  public Object getObject(String parameterName) throws SQLException {
    return callableStatement.getObject(parameterName);
  }

  @Override
  public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
    return callableStatement.getObject(parameterIndex, type);
  }

  @Override
  public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
    return callableStatement.getObject(parameterIndex, map);
  }

  @Override
  public Object getObject(int parameterIndex) throws SQLException {
    return callableStatement.getObject(parameterIndex);
  }

  @Override
  public Ref getRef(String parameterName) throws SQLException {
    return callableStatement.getRef(parameterName);
  }

  @Override
  public Ref getRef(int parameterIndex) throws SQLException {
    return callableStatement.getRef(parameterIndex);
  }

  @Override
  public RowId getRowId(String parameterName) throws SQLException {
    return callableStatement.getRowId(parameterName);
  }

  @Override
  public RowId getRowId(int parameterIndex) throws SQLException {
    return callableStatement.getRowId(parameterIndex);
  }

  @Override
  public SQLXML getSQLXML(String parameterName) throws SQLException {
    return callableStatement.getSQLXML(parameterName);
  }

  @Override
  public SQLXML getSQLXML(int parameterIndex) throws SQLException {
    return callableStatement.getSQLXML(parameterIndex);
  }

  @Override
  public short getShort(String parameterName) throws SQLException {
    return callableStatement.getShort(parameterName);
  }

  @Override
  public short getShort(int parameterIndex) throws SQLException {
    return callableStatement.getShort(parameterIndex);
  }

  /**
   * getString, like the other object getters, returns null for an SQL NULL out parameter, so
   * wasNull is not needed to spot NULL here.
   */
  @Override
  public String getString(String parameterName) throws SQLException {
    return callableStatement.getString(parameterName);
  }

  @Override
  public String getString(int parameterIndex) throws SQLException {
    return callableStatement.getString(parameterIndex);
  }

  @Override
  public Time getTime(String parameterName, Calendar cal) throws SQLException {
    return callableStatement.getTime(parameterName, cal);
  }

  @Override
  public Time getTime(String parameterName) throws SQLException {
    return callableStatement.getTime(parameterName);
  }

  @Override
  public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
    return callableStatement.getTime(parameterIndex, cal);
  }

  @Override
  public Time getTime(int parameterIndex) throws SQLException {
    return callableStatement.getTime(parameterIndex);
  }

  @Override
  public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
    return callableStatement.getTimestamp(parameterName, cal);
  }

  @Override
  public Timestamp getTimestamp(String parameterName) throws SQLException {
    return callableStatement.getTimestamp(parameterName);
  }

  @Override
  public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
    return callableStatement.getTimestamp(parameterIndex, cal);
  }

  @Override
  public Timestamp getTimestamp(int parameterIndex) throws SQLException {
    return callableStatement.getTimestamp(parameterIndex);
  }

  /**
   * getURL returns a java.net.URL built by the driver. A value the driver cannot turn into a URL
   * raises the driver's SQLException, which is passed on unchanged.
   */
  @Override
  public URL getURL(String parameterName) throws SQLException {
    return callableStatement.getURL(parameterName);
  }

  @Override
  public URL getURL(int parameterIndex) throws SQLException {
    return callableStatement.getURL(parameterIndex);
  }

  /**
   * registerOutParameter is called for each out or in-out parameter before the statement runs, so
   * the driver knows which type to fetch. The overloads differ only in the extra detail they pass
   * along: a type name for user-defined or REF types, or a scale for NUMERIC and DECIMAL.
   */
  @Override
  public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
    callableStatement.registerOutParameter(parameterName, sqlType, typeName);
  }

  @Override
  public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
    callableStatement.registerOutParameter(parameterName, sqlType, scale);
  }

  @Override
  public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
    callableStatement.registerOutParameter(parameterName, sqlType);
  }

  /**
   * The SQLType overloads are the newer JDBC form and take a value such as JDBCType.VARCHAR
   * instead of an int from java.sql.Types. Both forms go straight to the driver.
   */
  @Override
  public void registerOutParameter(String parameterName, SQLType sqlType, String typeName) throws SQLException {
    callableStatement.registerOutParameter(parameterName, sqlType, typeName);
  }

  @Override
  public void registerOutParameter(String parameterName, SQLType sqlType, int scale) throws SQLException {
    callableStatement.registerOutParameter(parameterName, sqlType, scale);
  }

  @Override
  public void registerOutParameter(String parameterName, SQLType sqlType) throws SQLException {
    callableStatement.registerOutParameter(parameterName, sqlType);
  }

  @Override
  public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
    callableStatement.registerOutParameter(parameterIndex, sqlType, typeName);
  }

  @Override
  public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
    callableStatement.registerOutParameter(parameterIndex, sqlType, scale);
  }

  @Override
  public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
    callableStatement.registerOutParameter(parameterIndex, sqlType);
  }

  @Override
  public void registerOutParameter(int parameterIndex, SQLType sqlType, String typeName) throws SQLException {
    callableStatement.registerOutParameter(parameterIndex, sqlType, typeName);
  }

  @Override
  public void registerOutParameter(int parameterIndex, SQLType sqlType, int scale) throws SQLException {
    callableStatement.registerOutParameter(parameterIndex, sqlType, scale);
  }

  @Override
  public void registerOutParameter(int parameterIndex, SQLType sqlType) throws SQLException {
    callableStatement.registerOutParameter(parameterIndex, sqlType);
  }

  /**
   * Only the named-parameter setters are declared here. The positional setters belong to
   * PreparedStatement and are inherited from PreparedStatementWrapper.
   */
  @Override
  public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
    callableStatement.setAsciiStream(parameterName, x, length);
  }

  /**
   * The int and long length forms differ only in the range of the length they accept. The driver
   * reads the stream, possibly not until the statement runs, so the caller keeps it open until
   * then.
   */
  @Override
  public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
    callableStatement.setAsciiStream(parameterName, x, length);
  }

  /**
   * The forms without a length let the driver read the stream or reader through to its end.
   */
  @Override
  public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
    callableStatement.setAsciiStream(parameterName, x);
  }

  @Override
  public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
    callableStatement.setBigDecimal(parameterName, x);
  }

  @Override
  public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
    callableStatement.setBinaryStream(parameterName, x, length);
  }

  @Override
  public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
    callableStatement.setBinaryStream(parameterName, x, length);
  }

  @Override
  public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
    callableStatement.setBinaryStream(parameterName, x);
  }

  @Override
  public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
    callableStatement.setBlob(parameterName, x, length);
  }

  @Override
  public void setBlob(String parameterName, InputStream x) throws SQLException {
    callableStatement.setBlob(parameterName, x);
  }

  /**
   * The setBlob overloads take either a Blob object or a byte stream with an optional length. The
   * wrapper hands each one to the driver's overload of the same shape, so wrapping does not change
   * which form is used.
   */
  @Override
  public void setBlob(String parameterName, Blob x) throws SQLException {
    callableStatement.setBlob(parameterName, x);
  }

  @Override
  public void setBoolean(String parameterName, boolean x) throws SQLException {
    callableStatement.setBoolean(parameterName, x);
  }

  @Override
  public void setByte(String parameterName, byte x) throws SQLException {
    callableStatement.setByte(parameterName, x);
  }

  @Override
  public void setBytes(String parameterName, byte[] x) throws SQLException {
    callableStatement.setBytes(parameterName, x);
  }

  @Override
  public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException {
    callableStatement.setCharacterStream(parameterName, x, length);
  }

  @Override
  public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
    callableStatement.setCharacterStream(parameterName, x, length);
  }

  @Override
  public void setCharacterStream(String parameterName, Reader x) throws SQLException {
    callableStatement.setCharacterStream(parameterName, x);
  }

  @Override
  public void setClob(String parameterName, Reader x, long length) throws SQLException {
    callableStatement.setClob(parameterName, x, length);
  }

  @Override
  public void setClob(String parameterName, Reader x) throws SQLException {
    callableStatement.setClob(parameterName, x);
  }

  @Override
  public void setClob(String parameterName, Clob x) throws SQLException {
    callableStatement.setClob(parameterName, x);
  }

  @Override
  public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
    callableStatement.setDate(parameterName, x, cal);
  }

  @Override
  public void setDate(String parameterName, Date x) throws SQLException {
    callableStatement.setDate(parameterName, x);
  }

  @Override
  public void setDouble(String parameterName, double x) throws SQLException {
    callableStatement.setDouble(parameterName, x);
  }

  @Override
  public void setFloat(String parameterName, float x) throws SQLException {
    callableStatement.setFloat(parameterName, x);
  }

  /**
   * A named setter matches the parameter by the procedure's parameter name. For example,
   * setInt("qty", 5) fills qty wherever it stands in the call. Mixing named and positional setting
   * in one statement is left to the driver.
   */
  @Override
  public void setInt(String parameterName, int x) throws SQLException {
    callableStatement.setInt(parameterName, x);
  }

  @Override
  public void setLong(String parameterName, long x) throws SQLException {
    callableStatement.setLong(parameterName, x);
  }

  @Override
  public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
    callableStatement.setNCharacterStream(parameterName, x, length);
  }

  @Override
  public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
    callableStatement.setNCharacterStream(parameterName, x);
  }

  @Override
  public void setNClob(String parameterName, Reader x, long length) throws SQLException {
    callableStatement.setNClob(parameterName, x, length);
  }

  @Override
  public void setNClob(String parameterName, Reader x) throws SQLException {
    callableStatement.setNClob(parameterName, x);
  }

  @Override
  public void setNClob(String parameterName, NClob x) throws SQLException {
    callableStatement.setNClob(parameterName, x);
  }

  @Override
  public void setNString(String parameterName, String x) throws SQLException {
    callableStatement.setNString(parameterName, x);
  }

  /**
   * setNull needs the parameter's SQL type as an int from java.sql.Types. The typeName overload
   * adds the name of a user-defined or REF type.
   */
  @Override
  public void setNull(String parameterName, int x, String typeName) throws SQLException {
    callableStatement.setNull(parameterName, x, typeName);
  }

  @Override
  public void setNull(String parameterName, int x) throws SQLException {
    callableStatement.setNull(parameterName, x);
  }

  /**
   * scaleOrLength is the number of digits after the decimal point for DECIMAL and NUMERIC targets,
   * or the length of stream or reader data for other targets, as the JDBC interface defines it.
   */
  @Override
  public void setObject(String parameterName, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
    callableStatement.setObject(parameterName, x, targetSqlType, scaleOrLength);
  }

  @Override
  public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
    callableStatement.setObject(parameterName, x, targetSqlType);
  }

  @Override
  public void setObject(String parameterName, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
    callableStatement.setObject(parameterName, x, targetSqlType, scaleOrLength);
  }

  @Override
  public void setObject(String parameterName, Object x, SQLType targetSqlType) throws SQLException {
    callableStatement.setObject(parameterName, x, targetSqlType);
  }

  @Override
  public void setObject(String parameterName, Object x) throws SQLException {
    callableStatement.setObject(parameterName, x);
  }

  @Override
  public void setRowId(String parameterName, RowId x) throws SQLException {
    callableStatement.setRowId(parameterName, x);
  }

  @Override
  public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
    callableStatement.setSQLXML(parameterName, x);
  }

  @Override
  public void setShort(String parameterName, short x) throws SQLException {
    callableStatement.setShort(parameterName, x);
  }

  @Override
  public void setString(String parameterName, String x) throws SQLException {
    callableStatement.setString(parameterName, x);
  }

  @Override
  public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
    callableStatement.setTime(parameterName, x, cal);
  }

  @Override
  public void setTime(String parameterName, Time x) throws SQLException {
    callableStatement.setTime(parameterName, x);
  }

  @Override
  public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
    callableStatement.setTimestamp(parameterName, x, cal);
  }

  @Override
  public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
    callableStatement.setTimestamp(parameterName, x);
  }

  @Override
  public void setURL(String parameterName, URL x) throws SQLException {
    callableStatement.setURL(parameterName, x);
  }

  /**
   * wasNull reports on the last out parameter read through this statement. Since every getter
   * above goes straight to the same driver statement, its answer covers reads made through the
   * wrapper. Reading another parameter replaces the answer.
   */
  @Override
  public boolean wasNull() throws SQLException {
    return callableStatement.wasNull();
  }
}
