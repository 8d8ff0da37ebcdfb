/*
 * Delegates the java.sql.ResultSetMetaData interface to the instance given to the constructor.
 * Each method passes its argument unchanged and returns the inner answer as it comes, with nothing
 * cached, so any SQLException comes straight from the inner object. Only unwrap and isWrapperFor
 * check first whether the wrapper itself answers, and ask the inner metadata after that.
 */
package NorvaNo;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The ResultSetMetaData handed to callers: passes every call to the driver's result set metadata.
 */
public class ResultSetMetaDataWrapper implements ResultSetMetaData {
  /**
   * The metadata every call goes to. It is set once and never replaced, so answers follow the
   * inner object. It must not be null, because no method checks it.
   */
  private final ResultSetMetaData metaData;

  public ResultSetMetaDataWrapper(ResultSetMetaData metaData) {
    this.metaData = metaData;
  }

  @Override
  public String getCatalogName(int column) throws SQLException {
    // Column numbers are 1-based, as in JDBC, and go through unchanged. A number outside
    // 1..getColumnCount() fails in whatever way the inner metadata fails.
    return metaData.getCatalogName(column);
  }

  @Override
  public String getColumnClassName(int column) throws SQLException {
    return metaData.getColumnClassName(column);
  }

  @Override
  public int getColumnCount() throws SQLException {
    return metaData.getColumnCount();
  }

  @Override
  public int getColumnDisplaySize(int column) throws SQLException {
    return metaData.getColumnDisplaySize(column);
  }

  @Override
  public String getColumnLabel(int column) throws SQLException {
    return metaData.getColumnLabel(column);
  }

  @Override
  public String getColumnName(int column) throws SQLException {
    return metaData.getColumnName(column);
  }

  @Override
  public int getColumnType(int column) throws SQLException {
    return metaData.getColumnType(column);
  }

  @Override
  public String getColumnTypeName(int column) throws SQLException {
    return metaData.getColumnTypeName(column);
  }

  @Override
  public int getPrecision(int column) throws SQLException {
    return metaData.getPrecision(column);
  }

  @Override
  public int getScale(int column) throws SQLException {
    return metaData.getScale(column);
  }

  @Override
  public String getSchemaName(int column) throws SQLException {
    return metaData.getSchemaName(column);
  }

  @Override
  public String getTableName(int column) throws SQLException {
    return metaData.getTableName(column);
  }

  @Override
  public boolean isAutoIncrement(int column) throws SQLException {
    return metaData.isAutoIncrement(column);
  }

  @Override
  public boolean isCaseSensitive(int column) throws SQLException {
    return metaData.isCaseSensitive(column);
  }

  @Override
  public boolean isCurrency(int column) throws SQLException {
    return metaData.isCurrency(column);
  }

  @Override
  public boolean isDefinitelyWritable(int column) throws SQLException {
    return metaData.isDefinitelyWritable(column);
  }

  @Override
  public int isNullable(int column) throws SQLException {
    return metaData.isNullable(column);
  }

  @Override
  public boolean isReadOnly(int column) throws SQLException {
    return metaData.isReadOnly(column);
  }

  @Override
  public boolean isSearchable(int column) throws SQLException {
    return metaData.isSearchable(column);
  }

  @Override
  public boolean isSigned(int column) throws SQLException {
    return metaData.isSigned(column);
  }

  @Override
  public boolean isWritable(int column) throws SQLException {
    return metaData.isWritable(column);
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // The wrapper answers first. For example, unwrap(ResultSetMetaData.class) returns this wrapper
    // and not the inner object, because the wrapper is itself a ResultSetMetaData.
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    // Any other interface is left to the inner metadata, which returns an object for it or throws
    // SQLException.
    return metaData.unwrap(iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    // Kept in step with unwrap: true for any type the wrapper itself is, and otherwise whatever
    // the inner metadata says.
    return iface.isInstance(this) || metaData.isWrapperFor(iface);
  }
}
