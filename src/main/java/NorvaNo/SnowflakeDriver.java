/*
 * Dialect bound to one fixed JDBC driver class name, which both constructors and newInstance use,
 * that wraps identifiers in double quotes.
 */
package NorvaNo;

class SnowflakeDriver
  extends BaseSqlDriver 
{ 

  public SnowflakeDriver() 
  { 
    super("cdata.jdbc.snowflake.SnowflakeDriver"); 
  } 

  public SnowflakeDriver(String className) 
  { 
    super("cdata.jdbc.snowflake.SnowflakeDriver"); 
  } 

  @Override
  public String getDriverClassName()
  {
    return "cdata.jdbc.snowflake.SnowflakeDriver";
  }

  @Override
  public AbstractDialect newInstance() 
  { 
    return new SnowflakeDriver("cdata.jdbc.snowflake.SnowflakeDriver"); 
  } 

  @Override
  public String getIdentifierFormat()
  {
    return "\"%s\"";
  }

}
