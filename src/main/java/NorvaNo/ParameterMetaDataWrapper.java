/*
 * Hands every ParameterMetaData call straight to the wrapped object without checking or changing
 * anything, so indexes, results and errors are those of the wrapped object. Only unwrap and
 * isWrapperFor look at the wrapper itself before asking the wrapped object.
 */
package NorvaNo;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * The ParameterMetaData handed to callers: passes every call to the driver's parameter metadata.
 */
public class ParameterMetaDataWrapper implements ParameterMetaData {
  private final ParameterMetaData metaData;

  public ParameterMetaDataWrapper(ParameterMetaData metaData) {
    // There is no null check, so a null passed here fails only at the first call.
    this.metaData = metaData;
  }

  @Override
  public String getParameterClassName(int param) throws SQLException {
    return metaData.getParameterClassName(param);
  }

  @Override
  public int getParameterCount() throws SQLException {
    return metaData.getParameterCount();
  }

  @Override
  public int getParameterMode(int param) throws SQLException {
    return metaData.getParameterMode(param);
  }

  @Override
  public int getParameterType(int param) throws SQLException {
    return metaData.getParameterType(param);
  }

  @Override
  public String getParameterTypeName(int param) throws SQLException {
    return metaData.getParameterTypeName(param);
  }

  @Override
  public int getPrecision(int param) throws SQLException {
    return metaData.getPrecision(param);
  }

  @Override
  public int getScale(int param) throws SQLException {
    return metaData.getScale(param);
  }

  @Override
  public int isNullable(int param) throws SQLException {
    return metaData.isNullable(param);
  }

  @Override
  public boolean isSigned(int param) throws SQLException {
    return metaData.isSigned(param);
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (iface.isInstance(this)) {
      // The wrapper's own types come first; any other interface is asked of the wrapped object, so
      // a driver class can still be reached through this wrapper.
      return iface.cast(this);
    }
    return metaData.unwrap(iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    // Agrees with unwrap: true for the wrapper's own types or for anything the wrapped object
    // reports it wraps.
    return iface.isInstance(this) || metaData.isWrapperFor(iface);
  }
}
