package cdata.jdbc.rest;

import NorvaNo.RestDriver2;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * Hands out pooled connections for a connection pool: each one holds a physical connection made
 * by the driver from the URL and properties set here.
 */
public class RESTConnectionPoolDataSource implements ConnectionPoolDataSource {
  private String url;
  private Properties properties = new Properties();
  private PrintWriter logWriter;
  private int loginTimeout;

  public RESTConnectionPoolDataSource() {
  }

  public RESTConnectionPoolDataSource(String url, Properties properties) {
    this.url = url;
    if (properties != null) {
      this.properties.putAll(properties);
    }
  }

  public String getURL() {
    return url;
  }

  public void setURL(String url) {
    this.url = url;
  }

  @Override
  public PooledConnection getPooledConnection() throws SQLException {
    Properties info = new Properties();
    info.putAll(properties);
    return new RESTPooledConnection(connect(info));
  }

  /** As getPooledConnection(), with the User and Password connection properties set. */
  @Override
  public PooledConnection getPooledConnection(String user, String password) throws SQLException {
    Properties info = new Properties();
    info.putAll(properties);
    if (user != null) {
      info.setProperty("User", user);
    }
    if (password != null) {
      info.setProperty("Password", password);
    }
    return new RESTPooledConnection(connect(info));
  }

  private Connection connect(Properties info) throws SQLException {
    if (url == null) {
      throw new SQLException("No URL is set on the data source.");
    }
    Connection connection = new RestDriver2().connect(url, info);
    if (connection == null) {
      throw new SQLException("The URL is not one of this driver: " + url);
    }
    return connection;
  }

  @Override
  public PrintWriter getLogWriter() throws SQLException {
    return logWriter;
  }

  @Override
  public void setLogWriter(PrintWriter out) throws SQLException {
    this.logWriter = out;
  }

  @Override
  public void setLoginTimeout(int seconds) throws SQLException {
    this.loginTimeout = seconds;
  }

  @Override
  public int getLoginTimeout() throws SQLException {
    return loginTimeout;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("The data source does not log through java.util.logging.");
  }
}
