/*
 * Dialect for a fixed JDBC driver class that reports no catalogs, schemas or transactions. Every
 * instance shares one static DefaultDialect script context and the default type info, so
 * newInstance gives a new object over the same shared context.
 */
package NorvaNo;

class SqlAnywhereDriver extends AbstractDialect
{	
  private final static ScriptContext dialectInfo;
  
  public static final TypeInfo defaultTypeInfo = DefaultDialect.DEFAULT_TYPE_INFO;
  
  static {
    dialectInfo = new DefaultDialect();
  }

  @Override
  public String getDriverClassName() {
    return "sap.jdbc4.sqlanywhere.IDriver";
  }

  @Override
  public ScriptContext getScriptContext() {
    return dialectInfo;
  }

  @Override
  public TypeInfo getTypeInfo () {
    return defaultTypeInfo;
  }

  @Override
  public boolean supportsCatalogs() {
    return false;
  }

  @Override
  public boolean supportsSchemas() {
    return false;
  }

  @Override
  public boolean supportsTransactions() {
    return false;
  }

  @Override
  public AbstractDialect newInstance() {
    return new SqlAnywhereDriver();
  }
}
