/*
 * Implements a JDBC pooled connection around one physical connection. It hands out a
 * LogicalConnection wrapper that is given this object, and notifies registered
 * ConnectionEventListeners of close or error events through fireConnectionEvent. The listener
 * Vector is always touched under a lock on itself. close shuts the logical connection, then the
 * physical one, and then drops every listener.
 */
package cdata.jdbc.rest;

import NorvaNo.LogicalConnection;
import NorvaNo.UrlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class RESTPooledConnection implements PooledConnection {
  /**
   * Every add, remove, clear and dispatch locks this Vector, so a listener added during dispatch
   * waits until every listener has been notified.
   */
  private final Vector<ConnectionEventListener> listeners = new Vector<ConnectionEventListener>();

  private Connection physicalConnection;
  private Connection logicalConnection;

  RESTPooledConnection(Connection connection) throws SQLException {
    this.physicalConnection = connection;
    this.logicalConnection = null;
  }

  @Override
  public Connection getConnection() throws SQLException {
    if (this.physicalConnection == null)
    {
      // Type 2 goes to connectionErrorOccurred on each listener, and execution then continues to
      // the code below.
      fireConnectionEvent(2, new Exception("Invalid physical connection."));
    }

    // The same logical connection is returned on every call until it is closed or close resets it.
    if (logicalConnection == null || logicalConnection.isClosed()) {
      logicalConnection = new LogicalConnection(this.physicalConnection, this);
    }
    return logicalConnection;
  }

  @Override
  public void addConnectionEventListener(ConnectionEventListener listener) {
    synchronized(listeners) { listeners.add(listener); }
  }

  @Override
  public void close() throws SQLException {
    synchronized (this) {
      // The logical connection is closed before the physical one. Both fields are set to null, so
      // a second close does nothing.
      if(null != logicalConnection) {
        logicalConnection.close();
        logicalConnection = null;
      }

      if(null != physicalConnection) {
        this.physicalConnection.close();
        this.physicalConnection = null;
      }
    }

    // Once cleared, later fireConnectionEvent calls reach no listener.
    synchronized(listeners) { listeners.clear(); }
  }

  @Override
  public void removeConnectionEventListener(ConnectionEventListener listener) {
    synchronized(listeners) { listeners.remove(listener); }
  }

  @Override
  public void addStatementEventListener(StatementEventListener listener) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void removeStatementEventListener(StatementEventListener listener) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  // type: 1 = connection closed, 2 = connection error
  public void fireConnectionEvent(int type, Exception e) {
    synchronized(listeners) {
      for(int i = 0; i < listeners.size(); i++) {
        ConnectionEventListener l = listeners.elementAt(i);
        if(l != null) {
          // A new event is built for each listener, carrying the exception converted by
          // UrlUtil.toSQLException. A type other than 1 or 2 builds the event but notifies no one.
          ConnectionEvent event = new ConnectionEvent(this, UrlUtil.toSQLException(e));
          switch(type)
          {
            case 1:
              l.connectionClosed(event);
              break;
            case 2:
              l.connectionErrorOccurred(event);
              break;
          }
        }
      }
    }
  }
}
