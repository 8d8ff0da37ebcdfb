/*
 * Answers JDBC parameter metadata from two lists read by the same 1-based position: the bound
 * values and the columns the parameters stand for. Each per-parameter method passes the index
 * through check, so an index beyond the bound values fails with SQLSTATE 07009 even when a column
 * exists there. The type name, class name and signedness all follow getParameterType, which
 * prefers the bound type, then the column type, then VARCHAR. Precision, scale and nullability
 * instead prefer the column.
 */
package NorvaNo;

import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import rssbus.RSBException;

/**
 * Describes the parameters of a statement, numbered from 1. A parameter's type is the type of
 * the value bound to it; with no value bound it is the type of the column the parameter stands
 * for (the bindable column at the same position), and VARCHAR when that is not known either.
 */
public class ParameterMetaDataBase implements ParameterMetaData {
  private final List<Parameter> parameterList;
  private final ColumnList bindable;

  public ParameterMetaDataBase(List<Parameter> parameterList, ColumnList bindable) throws SQLException {
    this.parameterList = parameterList;
    // A null column list becomes an empty one, so column() can test its size directly and every
    // parameter then has no known column.
    this.bindable = bindable == null ? new ColumnList() : bindable;
  }

  private void check(int param) throws SQLException {
    // The range comes from the bound values, not from the columns.
    if (param < 1 || param > parameterList.size()) {
      throw new SQLException("The parameter index " + param + " is out of range; the statement has "
          + parameterList.size() + " parameters.", "07009");
    }
  }

  /** The value bound to a parameter, or null when none is. */
  private Parameter parameter(int param) throws SQLException {
    check(param);
    return parameterList.get(param - 1);
  }

  /** The column a parameter stands for, or null when it is not known. */
  private Column column(int param) throws SQLException {
    check(param);
    // There may be fewer columns than parameters: with 3 parameters and 2 columns, parameter 3
    // gets null and falls back to its bound value or a default.
    if (param > bindable.size()) {
      return null;
    }
    try {
      return (Column) bindable.get(param - 1);
    } catch (RSBException ex) {
      return null;
    }
  }

  @Override
  public int getParameterCount() throws SQLException {
    return parameterList.size();
  }

  @Override
  public int getParameterType(int param) throws SQLException {
    Parameter p = parameter(param);
    // NULL and OTHER say nothing of the real type, so they fall through to the column: a value
    // bound as Types.NULL for an INTEGER column reports INTEGER.
    if (p != null && p.getSqlType() != Types.NULL && p.getSqlType() != Types.OTHER) {
      return p.getSqlType();
    }
    Column c = column(param);
    return c != null ? c.getDataType() : Types.VARCHAR;
  }

  @Override
  public String getParameterTypeName(int param) throws SQLException {
    return BaseResultSetMetaData.typeName(getParameterType(param), null);
  }

  @Override
  public String getParameterClassName(int param) throws SQLException {
    return BaseResultSetMetaData.className(getParameterType(param));
  }

  @Override
  public int getPrecision(int param) throws SQLException {
    // Here the column wins over the bound value, the reverse of the order in getParameterType.
    Column c = column(param);
    if (c != null) {
      return c.getPrecision();
    }
    Parameter p = parameter(param);
    // The length of the bound text or bytes, so "abc" gives 3.
    if (p != null && p.getValue() instanceof String) {
      return ((String) p.getValue()).length();
    }
    if (p != null && p.getValue() instanceof byte[]) {
      return ((byte[]) p.getValue()).length;
    }
    // With neither a column nor a sized value, the usual maximum digits or characters of the type:
    // INTEGER gives 10, and any type not listed gives 2000.
    switch (getParameterType(param)) {
      case Types.TINYINT:
        return 3;
      case Types.SMALLINT:
        return 5;
      case Types.INTEGER:
        return 10;
      case Types.BIGINT:
        return 19;
      case Types.REAL:
        return 7;
      case Types.FLOAT:
      case Types.DOUBLE:
        return 15;
      case Types.BIT:
      case Types.BOOLEAN:
        return 1;
      case Types.DATE:
        return 10;
      case Types.TIME:
        return 8;
      case Types.TIMESTAMP:
        return 23;
      case Types.DECIMAL:
      case Types.NUMERIC:
        return 38;
      default:
        return 2000;
    }
  }

  @Override
  public int getScale(int param) throws SQLException {
    Column c = column(param);
    if (c != null) {
      return c.getScale();
    }
    Parameter p = parameter(param);
    // A scale given at bind time comes before the scale of a BigDecimal value.
    if (p != null && p.getScale() >= 0) {
      return p.getScale();
    }
    if (p != null && p.getValue() instanceof java.math.BigDecimal) {
      // A negative BigDecimal scale, such as 1E+3 with scale -3, is reported as 0.
      return Math.max(0, ((java.math.BigDecimal) p.getValue()).scale());
    }
    return 0;
  }

  @Override
  public int isNullable(int param) throws SQLException {
    Column c = column(param);
    if (c == null) {
      // Without a column, nullability is unknown whatever the bound value is.
      return parameterNullableUnknown;
    }
    return c.isNullable() ? parameterNullable : parameterNoNulls;
  }

  @Override
  public boolean isSigned(int param) throws SQLException {
    return BaseResultSetMetaData.isSignedType(getParameterType(param));
  }

  /** IN for a plain input; a procedure parameter's direction gives IN OUT or OUT. */
  @Override
  public int getParameterMode(int param) throws SQLException {
    Parameter p = parameter(param);
    if (p == null) {
      return parameterModeIn;
    }
    // Direction 0 (a plain input) and procedureColumnIn both reach the default and give IN; return
    // and result codes count as OUT.
    switch (p.getDirection()) {
      case DatabaseMetaData.procedureColumnInOut:
        return parameterModeInOut;
      case DatabaseMetaData.procedureColumnOut:
      case DatabaseMetaData.procedureColumnReturn:
      case DatabaseMetaData.procedureColumnResult:
        return parameterModeOut;
      default:
        return parameterModeIn;
    }
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    // Only this class and its own interfaces can be unwrapped; there is no inner object to pass
    // the call on to.
    throw new SQLException("Not a wrapper for " + iface.getName() + ".");
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }
}
