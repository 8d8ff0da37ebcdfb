/*
 * Ties a JDBC target to one fixed driver class name; the dialect is chosen by that name alone, and
 * url, user and params are not used.
 */
package NorvaNo;

import java.util.HashMap;

public class AlloyDbDriverInfo extends JdbcTarget
{
  public AlloyDbDriverInfo(ConnectionBase connection)
  {
    super(connection);
  }
  
  @Override
  protected AbstractDialect openConnection(String url, String user, HashMap<String, String> params)
    throws Exception
  {
    return AbstractDialect.forDriver("cdata.jdbc.alloydb.AlloyDBDriver");
  }
  
  @Override
  public String getDriverName()
  {
    return "cdata.jdbc.alloydb.AlloyDBDriver";
  }
  
  /**
   * Matches only a non-empty value that equals, ignoring case, the short alias or the full driver
   * class name.
   */
  public static boolean isAlloyDbUrl(String url)
  {
    return (!StringUtil.isNullOrEmpty(url)) && ((StringUtil.equalsIgnoreCase(url, "alloydb")) || (StringUtil.equalsIgnoreCase(url, "cdata.jdbc.alloydb.AlloyDBDriver")));
  }
}
