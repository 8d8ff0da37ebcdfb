/*
 * Implements java.sql.ResultSet by handing each call, with its arguments unchanged, to the
 * ResultSet given to the constructor. It returns that set's result or lets its SQLException
 * through. The wrapper keeps nothing but that reference: the cursor position, the current row,
 * pending updates, warnings and the wasNull flag all live in the inner set. Calls keep the order
 * JDBC needs (getter then wasNull, updateX then updateRow, moveToInsertRow then insertRow) because
 * they all reach the same object. Only unwrap and isWrapperFor answer for the wrapper before
 * asking the inner set.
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
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The ResultSet handed to callers: passes every call to the driver's result set.
 */
public class ResultSetWrapper implements ResultSet {
  /**
   * The set every call goes to. It is set once in the constructor and never replaced, so all
   * cursor and update state is the inner set's state.
   */
  private final ResultSet resultSet;

  public ResultSetWrapper(ResultSet resultSet) {
    // No null check is made and no copy is taken. The set must not be null, and closing or moving
    // it elsewhere is seen through this wrapper.
    this.resultSet = resultSet;
  }

  @Override
  public boolean absolute(int row) throws SQLException {
    // JDBC rows are 1-based, and negative numbers count from the end. absolute(1) goes to the
    // first row, absolute(-1) to the last, and absolute(0) to before the first. The result tells
    // whether the cursor now stands on a row. A forward-only inner set throws here.
    return resultSet.absolute(row);
  }

  @Override
  public void afterLast() throws SQLException {
    // After this call, previous() moves to the last row. A forward-only inner set throws here.
    resultSet.afterLast();
  }

  @Override
  public void beforeFirst() throws SQLException {
    // After this call, next() moves to the first row again. This needs a scrollable inner set.
    resultSet.beforeFirst();
  }

  @Override
  public void cancelRowUpdates() throws SQLException {
    // Drops the updateX changes made to the current row since the last updateRow. It has an effect
    // only when called before updateRow.
    resultSet.cancelRowUpdates();
  }

  @Override
  public void clearWarnings() throws SQLException {
    // After this call, getWarnings gives null until the inner set records a new warning.
    resultSet.clearWarnings();
  }

  @Override
  public void close() throws SQLException {
    // Closes the inner set. Afterwards isClosed() reports true, and other calls fail in the inner
    // set. The wrapper has no way to reopen it.
    resultSet.close();
  }

  @Override
  public void deleteRow() throws SQLException {
    // Removes the current row from the inner set and from its source. The cursor must stand on a
    // row, not on the insert row.
    resultSet.deleteRow();
  }

  @Override
  public int findColumn(String columnLabel) throws SQLException {
    // Turns a label into the 1-based index the int overloads take. When several columns share the
    // label, JDBC has the first one found win. The label getters below use the same rule inside
    // the inner set.
    return resultSet.findColumn(columnLabel);
  }

  @Override
  public boolean first() throws SQLException {
    // Same as absolute(1). It needs a scrollable inner set.
    return resultSet.first();
  }

  @Override
  public Array getArray(String columnLabel) throws SQLException {
    return resultSet.getArray(columnLabel);
  }

  @Override
  public Array getArray(int columnIndex) throws SQLException {
    // Returns the SQL ARRAY of the column, or null for SQL NULL.
    return resultSet.getArray(columnIndex);
  }

  @Override
  public InputStream getAsciiStream(String columnLabel) throws SQLException {
    return resultSet.getAsciiStream(columnLabel);
  }

  @Override
  public InputStream getAsciiStream(int columnIndex) throws SQLException {
    return resultSet.getAsciiStream(columnIndex);
  }

  @Override
  public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
    // This scale form is deprecated in JDBC but still passed on. The inner set sets the scale of
    // the returned value.
    return resultSet.getBigDecimal(columnLabel, scale);
  }

  @Override
  public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
    return resultSet.getBigDecimal(columnLabel);
  }

  @Override
  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
    return resultSet.getBigDecimal(columnIndex, scale);
  }

  @Override
  public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
    // A SQL NULL gives null here, unlike the primitive getters, which give 0 or false.
    return resultSet.getBigDecimal(columnIndex);
  }

  @Override
  public InputStream getBinaryStream(String columnLabel) throws SQLException {
    return resultSet.getBinaryStream(columnLabel);
  }

  @Override
  public InputStream getBinaryStream(int columnIndex) throws SQLException {
    // In JDBC, the stream is closed by the next getter call on the row. It must therefore be read
    // to its end before another column is read.
    return resultSet.getBinaryStream(columnIndex);
  }

  @Override
  public Blob getBlob(String columnLabel) throws SQLException {
    return resultSet.getBlob(columnLabel);
  }

  @Override
  public Blob getBlob(int columnIndex) throws SQLException {
    return resultSet.getBlob(columnIndex);
  }

  @Override
  public boolean getBoolean(String columnLabel) throws SQLException {
    return resultSet.getBoolean(columnLabel);
  }

  @Override
  public boolean getBoolean(int columnIndex) throws SQLException {
    // A SQL NULL reads as false here. Only wasNull() tells it apart from a stored false.
    return resultSet.getBoolean(columnIndex);
  }

  @Override
  public byte getByte(String columnLabel) throws SQLException {
    return resultSet.getByte(columnLabel);
  }

  @Override
  public byte getByte(int columnIndex) throws SQLException {
    return resultSet.getByte(columnIndex);
  }

  @Override
  public byte[] getBytes(String columnLabel) throws SQLException {
    return resultSet.getBytes(columnLabel);
  }

  @Override
  public byte[] getBytes(int columnIndex) throws SQLException {
    // Returns the raw bytes of the column, or null for SQL NULL.
    return resultSet.getBytes(columnIndex);
  }

  @Override
  public Reader getCharacterStream(String columnLabel) throws SQLException {
    return resultSet.getCharacterStream(columnLabel);
  }

  @Override
  public Reader getCharacterStream(int columnIndex) throws SQLException {
    return resultSet.getCharacterStream(columnIndex);
  }

  @Override
  public Clob getClob(String columnLabel) throws SQLException {
    return resultSet.getClob(columnLabel);
  }

  @Override
  public Clob getClob(int columnIndex) throws SQLException {
    return resultSet.getClob(columnIndex);
  }

  @Override
  public int getConcurrency() throws SQLException {
    // Returns CONCUR_READ_ONLY or CONCUR_UPDATABLE as the inner set reports it. The updateX,
    // insertRow, updateRow and deleteRow calls need the updatable kind.
    return resultSet.getConcurrency();
  }

  @Override
  public String getCursorName() throws SQLException {
    // Returns the cursor name the inner set reports.
    return resultSet.getCursorName();
  }

  @Override
  public Date getDate(String columnLabel, Calendar cal) throws SQLException {
    // The calendar gives the time zone used to build the date. The forms without a calendar use
    // the default zone of the Java virtual machine.
    return resultSet.getDate(columnLabel, cal);
  }

  @Override
  public Date getDate(String columnLabel) throws SQLException {
    return resultSet.getDate(columnLabel);
  }

  @Override
  public Date getDate(int columnIndex, Calendar cal) throws SQLException {
    return resultSet.getDate(columnIndex, cal);
  }

  @Override
  public Date getDate(int columnIndex) throws SQLException {
    return resultSet.getDate(columnIndex);
  }

  @Override
  public double getDouble(String columnLabel) throws SQLException {
    return resultSet.getDouble(columnLabel);
  }

  @Override
  public double getDouble(int columnIndex) throws SQLException {
    return resultSet.getDouble(columnIndex);
  }

  @Override
  public int getFetchDirection() throws SQLException {
    // Returns the direction hint the inner set holds, which setFetchDirection may have changed.
    return resultSet.getFetchDirection();
  }

  @Override
  public int getFetchSize() throws SQLException {
    // Returns the number of rows the inner set fetches at a time.
    return resultSet.getFetchSize();
  }

  @Override
  public float getFloat(String columnLabel) throws SQLException {
    return resultSet.getFloat(columnLabel);
  }

  @Override
  public float getFloat(int columnIndex) throws SQLException {
    return resultSet.getFloat(columnIndex);
  }

  @Override
  public int getHoldability() throws SQLException {
    return resultSet.getHoldability();
  }

  @Override
  public int getInt(String columnLabel) throws SQLException {
    return resultSet.getInt(columnLabel);
  }

  @Override
  public int getInt(int columnIndex) throws SQLException {
    // A SQL NULL reads as 0. For example, getInt(2) on a NULL column returns 0, and wasNull() then
    // returns true.
    return resultSet.getInt(columnIndex);
  }

  @Override
  public long getLong(String columnLabel) throws SQLException {
    return resultSet.getLong(columnLabel);
  }

  @Override
  public long getLong(int columnIndex) throws SQLException {
    return resultSet.getLong(columnIndex);
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException {
    // Returns the inner set's metadata object itself. No ResultSetMetaDataWrapper is put around it
    // here.
    return resultSet.getMetaData();
  }

  @Override
  public Reader getNCharacterStream(String columnLabel) throws SQLException {
    return resultSet.getNCharacterStream(columnLabel);
  }

  @Override
  public Reader getNCharacterStream(int columnIndex) throws SQLException {
    return resultSet.getNCharacterStream(columnIndex);
  }

  @Override
  public NClob getNClob(String columnLabel) throws SQLException {
    return resultSet.getNClob(columnLabel);
  }

  @Override
  public NClob getNClob(int columnIndex) throws SQLException {
    return resultSet.getNClob(columnIndex);
  }

  @Override
  public String getNString(String columnLabel) throws SQLException {
    return resultSet.getNString(columnLabel);
  }

  @Override
  public String getNString(int columnIndex) throws SQLException {
    return resultSet.getNString(columnIndex);
  }

  @Override
  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
    // This is the JDBC typed form: the inner set converts the column to the requested class or
    // throws.
    return resultSet.getObject(columnLabel, type);
  }

  @Override
  public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
    return resultSet.getObject(columnLabel, map);
  }

  @Override
  public Object getObject(String columnLabel) throws SQLException {
    return resultSet.getObject(columnLabel);
  }

  @Override
  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
    return resultSet.getObject(columnIndex, type);
  }

  @Override
  public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
    // The map names the Java classes used for user-defined SQL types. It is handed to the inner
    // set as given.
    return resultSet.getObject(columnIndex, map);
  }

  @Override
  public Object getObject(int columnIndex) throws SQLException {
    // Returns the column as the Java object the inner set picks for its SQL type, or null.
    return resultSet.getObject(columnIndex);
  }

  @Override
  public Ref getRef(String columnLabel) throws SQLException {
    return resultSet.getRef(columnLabel);
  }

  @Override
  public Ref getRef(int columnIndex) throws SQLException {
    return resultSet.getRef(columnIndex);
  }

  @Override
  public int getRow() throws SQLException {
    // JDBC numbers rows from 1 and gives 0 when no row is current. This differs from
    // ResultSetBase.getRow, which is 0-based and gives -1 before the first row.
    return resultSet.getRow();
  }

  @Override
  public RowId getRowId(String columnLabel) throws SQLException {
    return resultSet.getRowId(columnLabel);
  }

  @Override
  public RowId getRowId(int columnIndex) throws SQLException {
    return resultSet.getRowId(columnIndex);
  }

  @Override
  public SQLXML getSQLXML(String columnLabel) throws SQLException {
    return resultSet.getSQLXML(columnLabel);
  }

  @Override
  public SQLXML getSQLXML(int columnIndex) throws SQLException {
    return resultSet.getSQLXML(columnIndex);
  }

  @Override
  public short getShort(String columnLabel) throws SQLException {
    return resultSet.getShort(columnLabel);
  }

  @Override
  public short getShort(int columnIndex) throws SQLException {
    return resultSet.getShort(columnIndex);
  }

  @Override
  public Statement getStatement() throws SQLException {
    // Returns whatever statement the inner set reports. It is not wrapped, so callers reach the
    // inner statement directly.
    return resultSet.getStatement();
  }

  @Override
  public String getString(String columnLabel) throws SQLException {
    return resultSet.getString(columnLabel);
  }

  @Override
  public String getString(int columnIndex) throws SQLException {
    // Returns the column as text, or null for SQL NULL.
    return resultSet.getString(columnIndex);
  }

  @Override
  public Time getTime(String columnLabel, Calendar cal) throws SQLException {
    return resultSet.getTime(columnLabel, cal);
  }

  @Override
  public Time getTime(String columnLabel) throws SQLException {
    return resultSet.getTime(columnLabel);
  }

  @Override
  public Time getTime(int columnIndex, Calendar cal) throws SQLException {
    return resultSet.getTime(columnIndex, cal);
  }

  @Override
  public Time getTime(int columnIndex) throws SQLException {
    return resultSet.getTime(columnIndex);
  }

  @Override
  public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
    return resultSet.getTimestamp(columnLabel, cal);
  }

  @Override
  public Timestamp getTimestamp(String columnLabel) throws SQLException {
    return resultSet.getTimestamp(columnLabel);
  }

  @Override
  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
    // The calendar gives the time zone used to build the timestamp, as with getDate.
    return resultSet.getTimestamp(columnIndex, cal);
  }

  @Override
  public Timestamp getTimestamp(int columnIndex) throws SQLException {
    return resultSet.getTimestamp(columnIndex);
  }

  @Override
  public int getType() throws SQLException {
    // The type (forward-only or scrollable) decides whether absolute, relative, previous, first,
    // last, beforeFirst and afterLast work on the inner set.
    return resultSet.getType();
  }

  @Override
  public URL getURL(String columnLabel) throws SQLException {
    return resultSet.getURL(columnLabel);
  }

  @Override
  public URL getURL(int columnIndex) throws SQLException {
    return resultSet.getURL(columnIndex);
  }

  @Override
  public InputStream getUnicodeStream(String columnLabel) throws SQLException {
    return resultSet.getUnicodeStream(columnLabel);
  }

  @Override
  public InputStream getUnicodeStream(int columnIndex) throws SQLException {
    // This form is deprecated in JDBC but still passed on to the inner set.
    return resultSet.getUnicodeStream(columnIndex);
  }

  @Override
  public SQLWarning getWarnings() throws SQLException {
    // Returns the first warning of the chain the inner set holds, or null. Later warnings follow
    // through getNextWarning.
    return resultSet.getWarnings();
  }

  @Override
  public void insertRow() throws SQLException {
    // Adds the row built after moveToInsertRow. Each column set by updateX goes into the source.
    resultSet.insertRow();
  }

  @Override
  public boolean isAfterLast() throws SQLException {
    // True after the cursor has moved past the last row. For an empty set JDBC reports false.
    return resultSet.isAfterLast();
  }

  @Override
  public boolean isBeforeFirst() throws SQLException {
    // True before the first row. For an empty set JDBC reports false here as well.
    return resultSet.isBeforeFirst();
  }

  @Override
  public boolean isClosed() throws SQLException {
    return resultSet.isClosed();
  }

  @Override
  public boolean isFirst() throws SQLException {
    return resultSet.isFirst();
  }

  @Override
  public boolean isLast() throws SQLException {
    return resultSet.isLast();
  }

  @Override
  public boolean last() throws SQLException {
    // Moves to the last row. It needs a scrollable inner set.
    return resultSet.last();
  }

  @Override
  public void moveToCurrentRow() throws SQLException {
    // Leaves the insert row and goes back to the row the cursor stood on before moveToInsertRow.
    resultSet.moveToCurrentRow();
  }

  @Override
  public void moveToInsertRow() throws SQLException {
    // Moves to the row used to build a new row. The values set here only reach the source with
    // insertRow.
    resultSet.moveToInsertRow();
  }

  @Override
  public boolean next() throws SQLException {
    // The first call moves from before the first row onto row 1. The call after the last row
    // returns false and leaves the cursor after the last row.
    return resultSet.next();
  }

  @Override
  public boolean previous() throws SQLException {
    // The counterpart of next. It returns false once the cursor is before the first row, and needs
    // a scrollable inner set.
    return resultSet.previous();
  }

  @Override
  public void refreshRow() throws SQLException {
    // Reloads the current row from its source. In JDBC, updateX changes made since the last
    // updateRow are lost by this call.
    resultSet.refreshRow();
  }

  @Override
  public boolean relative(int rows) throws SQLException {
    // Moves by a count from the current row. relative(1) is the same as next(), relative(-1) the
    // same as previous(), and relative(0) stays put.
    return resultSet.relative(rows);
  }

  @Override
  public boolean rowDeleted() throws SQLException {
    // Returns whether the inner set reports the current row as deleted.
    return resultSet.rowDeleted();
  }

  @Override
  public boolean rowInserted() throws SQLException {
    return resultSet.rowInserted();
  }

  @Override
  public boolean rowUpdated() throws SQLException {
    return resultSet.rowUpdated();
  }

  @Override
  public void setFetchDirection(int direction) throws SQLException {
    resultSet.setFetchDirection(direction);
  }

  @Override
  public void setFetchSize(int rows) throws SQLException {
    // This is only a hint to the inner set. JDBC lets a size of 0 be ignored, leaving the inner
    // set to choose.
    resultSet.setFetchSize(rows);
  }

  @Override
  public void updateArray(String columnLabel, Array x) throws SQLException {
    // Each updateX call changes only the current row or the insert row in the inner set. Nothing
    // reaches the source before updateRow or insertRow.
    resultSet.updateArray(columnLabel, x);
  }

  @Override
  public void updateArray(int columnIndex, Array x) throws SQLException {
    resultSet.updateArray(columnIndex, x);
  }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
    // The int and long length forms pass the length as given. The form without a length reads the
    // stream to its end.
    resultSet.updateAsciiStream(columnLabel, x, length);
  }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
    resultSet.updateAsciiStream(columnLabel, x, length);
  }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
    resultSet.updateAsciiStream(columnLabel, x);
  }

  @Override
  public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
    resultSet.updateAsciiStream(columnIndex, x, length);
  }

  @Override
  public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
    resultSet.updateAsciiStream(columnIndex, x, length);
  }

  @Override
  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
    resultSet.updateAsciiStream(columnIndex, x);
  }

  @Override
  public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
    resultSet.updateBigDecimal(columnLabel, x);
  }

  @Override
  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
    resultSet.updateBigDecimal(columnIndex, x);
  }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
    resultSet.updateBinaryStream(columnLabel, x, length);
  }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
    resultSet.updateBinaryStream(columnLabel, x, length);
  }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
    resultSet.updateBinaryStream(columnLabel, x);
  }

  @Override
  public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
    resultSet.updateBinaryStream(columnIndex, x, length);
  }

  @Override
  public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
    resultSet.updateBinaryStream(columnIndex, x, length);
  }

  @Override
  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
    resultSet.updateBinaryStream(columnIndex, x);
  }

  @Override
  public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
    resultSet.updateBlob(columnLabel, x, length);
  }

  @Override
  public void updateBlob(String columnLabel, InputStream x) throws SQLException {
    resultSet.updateBlob(columnLabel, x);
  }

  @Override
  public void updateBlob(String columnLabel, Blob x) throws SQLException {
    resultSet.updateBlob(columnLabel, x);
  }

  @Override
  public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
    resultSet.updateBlob(columnIndex, x, length);
  }

  @Override
  public void updateBlob(int columnIndex, InputStream x) throws SQLException {
    resultSet.updateBlob(columnIndex, x);
  }

  @Override
  public void updateBlob(int columnIndex, Blob x) throws SQLException {
    resultSet.updateBlob(columnIndex, x);
  }

  @Override
  public void updateBoolean(String columnLabel, boolean x) throws SQLException {
    resultSet.updateBoolean(columnLabel, x);
  }

  @Override
  public void updateBoolean(int columnIndex, boolean x) throws SQLException {
    // Changes the value held for the current or insert row; updateRow or insertRow then writes it.
    resultSet.updateBoolean(columnIndex, x);
  }

  @Override
  public void updateByte(String columnLabel, byte x) throws SQLException {
    resultSet.updateByte(columnLabel, x);
  }

  @Override
  public void updateByte(int columnIndex, byte x) throws SQLException {
    resultSet.updateByte(columnIndex, x);
  }

  @Override
  public void updateBytes(String columnLabel, byte[] x) throws SQLException {
    resultSet.updateBytes(columnLabel, x);
  }

  @Override
  public void updateBytes(int columnIndex, byte[] x) throws SQLException {
    resultSet.updateBytes(columnIndex, x);
  }

  @Override
  public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
    resultSet.updateCharacterStream(columnLabel, x, length);
  }

  @Override
  public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
    resultSet.updateCharacterStream(columnLabel, x, length);
  }

  @Override
  public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
    resultSet.updateCharacterStream(columnLabel, x);
  }

  @Override
  public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
    resultSet.updateCharacterStream(columnIndex, x, length);
  }

  @Override
  public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
    resultSet.updateCharacterStream(columnIndex, x, length);
  }

  @Override
  public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
    resultSet.updateCharacterStream(columnIndex, x);
  }

  @Override
  public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
    resultSet.updateClob(columnLabel, x, length);
  }

  @Override
  public void updateClob(String columnLabel, Reader x) throws SQLException {
    resultSet.updateClob(columnLabel, x);
  }

  @Override
  public void updateClob(String columnLabel, Clob x) throws SQLException {
    resultSet.updateClob(columnLabel, x);
  }

  @Override
  public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
    resultSet.updateClob(columnIndex, x, length);
  }

  @Override
  public void updateClob(int columnIndex, Reader x) throws SQLException {
    resultSet.updateClob(columnIndex, x);
  }

  @Override
  public void updateClob(int columnIndex, Clob x) throws SQLException {
    resultSet.updateClob(columnIndex, x);
  }

  @Override
  public void updateDate(String columnLabel, Date x) throws SQLException {
    resultSet.updateDate(columnLabel, x);
  }

  @Override
  public void updateDate(int columnIndex, Date x) throws SQLException {
    resultSet.updateDate(columnIndex, x);
  }

  @Override
  public void updateDouble(String columnLabel, double x) throws SQLException {
    resultSet.updateDouble(columnLabel, x);
  }

  @Override
  public void updateDouble(int columnIndex, double x) throws SQLException {
    resultSet.updateDouble(columnIndex, x);
  }

  @Override
  public void updateFloat(String columnLabel, float x) throws SQLException {
    resultSet.updateFloat(columnLabel, x);
  }

  @Override
  public void updateFloat(int columnIndex, float x) throws SQLException {
    resultSet.updateFloat(columnIndex, x);
  }

  @Override
  public void updateInt(String columnLabel, int x) throws SQLException {
    resultSet.updateInt(columnLabel, x);
  }

  @Override
  public void updateInt(int columnIndex, int x) throws SQLException {
    resultSet.updateInt(columnIndex, x);
  }

  @Override
  public void updateLong(String columnLabel, long x) throws SQLException {
    resultSet.updateLong(columnLabel, x);
  }

  @Override
  public void updateLong(int columnIndex, long x) throws SQLException {
    resultSet.updateLong(columnIndex, x);
  }

  @Override
  public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
    resultSet.updateNCharacterStream(columnLabel, x, length);
  }

  @Override
  public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
    resultSet.updateNCharacterStream(columnLabel, x);
  }

  @Override
  public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
    resultSet.updateNCharacterStream(columnIndex, x, length);
  }

  @Override
  public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
    resultSet.updateNCharacterStream(columnIndex, x);
  }

  @Override
  public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
    resultSet.updateNClob(columnLabel, x, length);
  }

  @Override
  public void updateNClob(String columnLabel, Reader x) throws SQLException {
    resultSet.updateNClob(columnLabel, x);
  }

  @Override
  public void updateNClob(String columnLabel, NClob x) throws SQLException {
    resultSet.updateNClob(columnLabel, x);
  }

  @Override
  public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
    resultSet.updateNClob(columnIndex, x, length);
  }

  @Override
  public void updateNClob(int columnIndex, Reader x) throws SQLException {
    resultSet.updateNClob(columnIndex, x);
  }

  @Override
  public void updateNClob(int columnIndex, NClob x) throws SQLException {
    resultSet.updateNClob(columnIndex, x);
  }

  @Override
  public void updateNString(String columnLabel, String x) throws SQLException {
    resultSet.updateNString(columnLabel, x);
  }

  @Override
  public void updateNString(int columnIndex, String x) throws SQLException {
    resultSet.updateNString(columnIndex, x);
  }

  @Override
  public void updateNull(String columnLabel) throws SQLException {
    resultSet.updateNull(columnLabel);
  }

  @Override
  public void updateNull(int columnIndex) throws SQLException {
    // Sets the column of the current or insert row to SQL NULL. The value is written by updateRow
    // or insertRow.
    resultSet.updateNull(columnIndex);
  }

  @Override
  public void updateObject(String columnLabel, Object x, int targetSqlType) throws SQLException {
    // The target type is a java.sql.Types constant. The inner set converts the value to that type.
    resultSet.updateObject(columnLabel, x, targetSqlType);
  }

  @Override
  public void updateObject(String columnLabel, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
    // For DECIMAL and NUMERIC, scaleOrLength is the number of digits after the point. For streams
    // and readers it is their length.
    resultSet.updateObject(columnLabel, x, targetSqlType, scaleOrLength);
  }

  @Override
  public void updateObject(String columnLabel, Object x, SQLType targetSqlType) throws SQLException {
    resultSet.updateObject(columnLabel, x, targetSqlType);
  }

  @Override
  public void updateObject(String columnLabel, Object x) throws SQLException {
    resultSet.updateObject(columnLabel, x);
  }

  @Override
  public void updateObject(int columnIndex, Object x, int targetSqlType) throws SQLException {
    resultSet.updateObject(columnIndex, x, targetSqlType);
  }

  @Override
  public void updateObject(int columnIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
    resultSet.updateObject(columnIndex, x, targetSqlType, scaleOrLength);
  }

  @Override
  public void updateObject(int columnIndex, Object x, SQLType targetSqlType) throws SQLException {
    resultSet.updateObject(columnIndex, x, targetSqlType);
  }

  @Override
  public void updateObject(int columnIndex, Object x) throws SQLException {
    // Hands the object to the inner set, which picks the SQL type from the object.
    resultSet.updateObject(columnIndex, x);
  }

  @Override
  public void updateRef(String columnLabel, Ref x) throws SQLException {
    resultSet.updateRef(columnLabel, x);
  }

  @Override
  public void updateRef(int columnIndex, Ref x) throws SQLException {
    resultSet.updateRef(columnIndex, x);
  }

  @Override
  public void updateRow() throws SQLException {
    // Writes the pending updateX changes of the current row to the source. It is not meant for the
    // insert row, which takes insertRow.
    resultSet.updateRow();
  }

  @Override
  public void updateRowId(String columnLabel, RowId x) throws SQLException {
    resultSet.updateRowId(columnLabel, x);
  }

  @Override
  public void updateRowId(int columnIndex, RowId x) throws SQLException {
    resultSet.updateRowId(columnIndex, x);
  }

  @Override
  public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
    resultSet.updateSQLXML(columnLabel, x);
  }

  @Override
  public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
    resultSet.updateSQLXML(columnIndex, x);
  }

  @Override
  public void updateShort(String columnLabel, short x) throws SQLException {
    resultSet.updateShort(columnLabel, x);
  }

  @Override
  public void updateShort(int columnIndex, short x) throws SQLException {
    resultSet.updateShort(columnIndex, x);
  }

  @Override
  public void updateString(String columnLabel, String x) throws SQLException {
    resultSet.updateString(columnLabel, x);
  }

  @Override
  public void updateString(int columnIndex, String x) throws SQLException {
    resultSet.updateString(columnIndex, x);
  }

  @Override
  public void updateTime(String columnLabel, Time x) throws SQLException {
    resultSet.updateTime(columnLabel, x);
  }

  @Override
  public void updateTime(int columnIndex, Time x) throws SQLException {
    resultSet.updateTime(columnIndex, x);
  }

  @Override
  public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
    resultSet.updateTimestamp(columnLabel, x);
  }

  @Override
  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
    resultSet.updateTimestamp(columnIndex, x);
  }

  @Override
  public boolean wasNull() throws SQLException {
    // This refers to the last getter called on the inner set. Because every getter goes to that
    // same set, getInt(1) on a NULL column followed by wasNull() returns true.
    return resultSet.wasNull();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // The wrapper answers first. unwrap(ResultSet.class) returns this wrapper, because it is
    // itself a ResultSet; only other interfaces reach the inner set.
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    return resultSet.unwrap(iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    // Kept in step with unwrap: true for any type the wrapper itself is, and otherwise the inner
    // set's answer.
    return iface.isInstance(this) || resultSet.isWrapperFor(iface);
  }
}
