/*
 * Names the Redshift JDBC driver class, and newInstance returns a fresh RedshiftDriver.
 */
package NorvaNo;

class RedshiftDriver extends BaseSqlDriver {
  @Override
  public String getDriverClassName() {
    return "com.amazon.redshift.jdbc.Driver";
  }

  @Override
  public AbstractDialect newInstance() {
    return new RedshiftDriver();
  }
}
