package NorvaNo;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * What the driver's statements, result sets and metadata share from their connection: the
 * java.sql.Connection callers hold, the engine-side connection settings, the factory that builds
 * the JDBC objects, and the engine session the statements run on. The session is opened on first
 * use and closed with the connection.
 */
public class ConnectionContext {
  private final Connection connection;
  private final ConnectionSettings settings;
  private final JDBCClassFactory factory;
  /**
   * Null until the first getSession call, and again after close.
   */
  private Session session;
  private boolean closed;

  public ConnectionContext(Connection connection, ConnectionSettings settings, JDBCClassFactory factory) {
    this.connection = connection;
    this.settings = settings;
    this.factory = factory;
  }

  /** The connection callers hold, which statements report as theirs. */
  public Connection getConnection() {
    return connection;
  }

  public ConnectionSettings getSettings() {
    return settings;
  }

  public JDBCClassFactory getFactory() {
    return factory;
  }

  /**
   * The engine session of the connection: the session chain the engine-side connection owns
   * ({@link HttpConnection#openSession(boolean)}), opened on the first call. The driver's
   * statements start at the top of the chain, so the chain is the decorated one.
   */
  public synchronized Session getSession() throws SQLException {
    checkOpen();
    if (session == null) {
      try {
        // The session is stored only after open() succeeds, so a failed open leaves it null and
        // the next call tries again.
        Session opened = settings.openSession(true);
        opened.open();
        session = opened;
      } catch (Exception ex) {
        // Any failure of opening reaches JDBC callers as an SQLException.
        throw UrlUtil.toSQLException(ex);
      }
    }
    return session;
  }

  public synchronized boolean isClosed() {
    return closed;
  }

  public synchronized void checkOpen() throws SQLException {
    if (closed) {
      // SQLState 08003 is the standard "connection does not exist" state.
      throw new SQLException("The connection is closed.", "08003");
    }
  }

  /**
   * Closes the session chains of the engine-side connection (its statements and metadata share
   * them) and its log, and the driver's registry forgets its settings; later calls find the
   * context closed.
   */
  public synchronized void close() throws SQLException {
    // A second close does nothing.
    if (closed) {
      return;
    }
    // The context is marked closed and the registry entry released before the sessions close, so
    // even a failing closeSessions leaves the context closed.
    closed = true;
    session = null;
    ConnectionRegistry.getInstance().release(settings);
    try {
      settings.closeSessions();
    } catch (Exception ex) {
      throw UrlUtil.toSQLException(ex);
    }
  }
}
