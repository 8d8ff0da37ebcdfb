/*
 * Holds a JDBC connection with an auto-commit flag, defaulting to true, and an ownership flag the
 * constructors leave true.
 */
package NorvaNo;

import java.sql.Connection;

public class ConnectionHolder {
  
  public Connection connection;
  public boolean autoCommit = true;
  public boolean ownsConnection = true;
  
  public ConnectionHolder(Connection connection) { this(connection, true); }
  public ConnectionHolder(Connection connection, boolean autoCommit) {
    this.connection = connection;
    this.autoCommit = autoCommit;
  }
}
