/*
 * Opens connections through DriverManager with a jdbc:rest URL that reads a local JSON file, sends
 * SQL through Statement and PreparedStatement, and checks rows, metadata and errors. The last test
 * goes through RESTConnectionPoolDataSource instead and records the events its pooled connection
 * sends to a listener.
 */
package NorvaNo;

import static org.junit.jupiter.api.Assertions.*;

import cdata.jdbc.rest.RESTConnectionPoolDataSource;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import org.junit.jupiter.api.Test;

/**
 * Statements from a DriverManager connection: parse, session, provider, rows back.
 */
class StatementTest {
  /**
   * The absolute path keeps the URL independent of the working directory, and XPath $.people makes
   * each element of that array a row of table people.
   */
  static final String URL = "jdbc:rest:Format=JSON;URI="
      + Paths.get("src/test/resources/data/people.json").toAbsolutePath() + ";XPath=$.people";

  @Test
  void selectRunsThroughTheSessionAndProvider() throws SQLException {
    try (Connection c = DriverManager.getConnection(URL);
         Statement s = c.createStatement();
         ResultSet rs = s.executeQuery("SELECT name, age FROM people WHERE city = 'Oslo' ORDER BY age DESC")) {
      ResultSetMetaData md = rs.getMetaData();
      assertEquals(2, md.getColumnCount());
      assertEquals("name", md.getColumnLabel(1));
      List<String> rows = new ArrayList<>();
      while (rs.next()) {
        rows.add(rs.getString(1) + ":" + rs.getInt(2));
      }
      assertEquals(List.of("Cid:40", "Ann:31"), rows);
    }
  }

  @Test
  void aSyntaxErrorNamesThePosition() throws SQLException {
    try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
      // A column name left over after a complete condition must produce an SQLException whose
      // message gives a position.
      SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT name FROM people WHERE age > 1 age"));
      assertTrue(e.getMessage().contains("position"), e.getMessage());
    }
  }

  @Test
  void preparedStatementsBindParameters() throws SQLException {
    try (Connection c = DriverManager.getConnection(URL);
         PreparedStatement p = c.prepareStatement("SELECT name FROM people WHERE age = ? AND city <> ? ORDER BY name")) {
      ParameterMetaData pm = p.getParameterMetaData();
      assertEquals(2, pm.getParameterCount());
      // Executing while both markers are still unbound must fail.
      assertThrows(SQLException.class, p::executeQuery, "unbound parameters");
      p.setInt(1, 25);
      p.setString(2, "Rome");
      try (ResultSet rs = p.executeQuery()) {
        assertTrue(rs.next());
        // Of the rows with age 25, only Dee is outside Rome, so exactly one row comes back.
        assertEquals("Dee", rs.getString("name"));
        assertFalse(rs.next());
      }
    }
  }

  @Test
  void aPooledConnectionHandsOutOneLogicalConnectionAndTellsListeners() throws SQLException {
    RESTConnectionPoolDataSource source = new RESTConnectionPoolDataSource();
    source.setURL(URL);
    PooledConnection pooled = source.getPooledConnection();
    List<String> events = new ArrayList<>();
    pooled.addConnectionEventListener(new ConnectionEventListener() {
      public void connectionClosed(ConnectionEvent event) { events.add(event.getSQLException() == null ? "closed" : "closed with an error"); }
      public void connectionErrorOccurred(ConnectionEvent event) { events.add("error"); }
    });
    Connection logical = pooled.getConnection();
    // While it is open, the pooled connection hands out the same logical connection on every call.
    assertSame(logical, pooled.getConnection());
    try (Statement s = logical.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM people")) {
      assertTrue(rs.next());
      assertEquals(4, rs.getInt(1));
    }
    logical.close();
    // Closing the logical handle sends exactly one connectionClosed event, carrying no
    // SQLException, and no error event.
    assertEquals(List.of("closed"), events);
    assertTrue(logical.isClosed());
    // After close, the logical handle refuses new statements; the physical pooled connection is
    // closed separately afterwards.
    assertThrows(SQLException.class, logical::createStatement);
    pooled.close();
  }
}
