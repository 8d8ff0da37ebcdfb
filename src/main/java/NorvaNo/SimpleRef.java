/*
 * Read-only java.sql.Ref over a fixed value and base type name: both getters return the
 * constructor arguments, while setObject and the map-based getObject throw.
 */
package NorvaNo;

import java.sql.Ref;
import java.sql.SQLException;
import java.util.Map;

class SimpleRef implements Ref {

  private Object value;
  private String typeName;

  public SimpleRef(String typeName, Object value) {
    this.value = value;
    this.typeName = typeName;
  }

  @Override
  public String getBaseTypeName() throws SQLException {
    return this.typeName;
  }

  @Override
  public Object getObject(Map<String, Class<?>> map) throws SQLException {
    throw UrlUtil.notSupported(
        ExceptionHelper.format("getObject(String colName, Map<String>, Class<?> map) is not supported."));
  }

  @Override
  public Object getObject() throws SQLException {
    return this.value;
  }

  @Override
  public void setObject(Object value) throws SQLException {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}
