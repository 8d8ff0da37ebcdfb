/*
 * Runs table scripts through the script engine, both from a Location folder under
 * src/test/resources/data/loc and from the catalog behind StatementTest.URL. The tests check a
 * script table's listing and column type and the rows it pushes. They also check errors raised by
 * a script's throw or a bad formatter name, and sys_connect on a good and a missing file. Finally
 * they cover the reader and evaluator rules, and PseudoColumns exposing a script input as a
 * column.
 */
package NorvaNo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Table scripts run by the script engine: the built-in catalog and a Location folder.
 */
class ScriptEngineTest {
  /**
   * Resolved against the working directory into an absolute path, so these tests rely on being run
   * from the project root.
   */
  static final String LOCATION = "jdbc:rest:Location=" + Paths.get("src/test/resources/data/loc").toAbsolutePath();

  @Test
  void aLocationScriptIsListedAndReturnsTheRowsItPushes() throws SQLException {
    try (Connection c = DriverManager.getConnection(LOCATION)) {
      DatabaseMetaData md = c.getMetaData();
      List<String> tables = new ArrayList<>();
      try (ResultSet rs = md.getTables(null, null, "%", null)) {
        while (rs.next()) {
          tables.add(rs.getString("TABLE_NAME"));
        }
      }
      assertTrue(tables.contains("fruits"), tables.toString());
      // Asks only for column Qty, which must report INTEGER rather than a string type.
      try (ResultSet rs = md.getColumns(null, null, "fruits", "Qty")) {
        assertTrue(rs.next());
        assertEquals(java.sql.Types.INTEGER, rs.getInt("DATA_TYPE"));
      }
      // Ordered by Qty, so the row with the lower quantity comes first.
      try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT Name, Code, Qty FROM fruits ORDER BY Qty")) {
        assertTrue(rs.next());
        assertEquals("apple", rs.getString(1));
        assertEquals("QVBQTEU=", rs.getString(2)); // base64 of the upper-cased name: the chain runs left to right
        assertEquals(3, rs.getInt(3));
        assertTrue(rs.next());
        assertEquals("PEAR", rs.getString(2));
        // Exactly two rows are pushed.
        assertFalse(rs.next());
      }
    }
  }

  @Test
  void aBadFormatterNameFailsNamingIt() throws SQLException {
    try (Connection c = DriverManager.getConnection(LOCATION); Statement s = c.createStatement()) {
      // The failure is raised when the table is queried, and its message names the unknown
      // formatter.
      SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM broken"));
      assertTrue(e.getMessage().contains("nosuchformatter"), e.getMessage());
    }
  }

  @Test
  void aPostOnSysDataEndsInTheScriptsThrow() throws SQLException {
    try (Connection c = DriverManager.getConnection(StatementTest.URL); Statement s = c.createStatement()) {
      // An INSERT on people runs the script's POST path, which throws; the script's message and
      // error code both reach the SQLException.
      SQLException e = assertThrows(SQLException.class, () -> s.executeUpdate("INSERT INTO people (name) VALUES ('Eve')"));
      assertTrue(e.getMessage().startsWith("Inserts are currently only supported using custom scripts."), e.getMessage());
      assertEquals(500, e.getErrorCode(), "the code of the script's throw");
    }
  }

  @Test
  void sysConnectReachesItsOperation() throws SQLException {
    try (Connection c = DriverManager.getConnection(StatementTest.URL); Statement s = c.createStatement();
         ResultSet rs = s.executeQuery("SELECT * FROM sys_connect")) {
      assertFalse(rs.next(), "the test pushes no rows");
    }
    // A URI to a file that does not exist makes sys_connect fail, with the file name in the
    // message.
    String missing = "jdbc:rest:Format=JSON;URI=" + Paths.get("src/test/resources/data/none.json").toAbsolutePath();
    try (Connection c = DriverManager.getConnection(missing); Statement s = c.createStatement()) {
      SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM sys_connect"));
      assertTrue(e.getMessage().contains("none.json"), e.getMessage());
    }
  }
  @Test
  void theReaderAndEvaluatorRules() throws SQLException {
    // rules.rsd: rsb: elements, an undeclared other: prefix, def(), check/else, notequals/else,
    // and an input that is also a column (given by the WHERE)
    try (Connection c = DriverManager.getConnection(LOCATION)) {
      // Without a WHERE the input is absent and the script falls back to its defaults. With color
      // = 'blue' the input takes that value, and the other two columns follow from it.
      assertEquals(List.of("red|default|plain"), JsonSourceTest.rows(c, "SELECT * FROM rules"));
      assertEquals(List.of("blue|asked|BLUE asked"), JsonSourceTest.rows(c, "SELECT * FROM rules WHERE color = 'blue'"));
    }
  }

  @Test
  void pseudoColumnsExposesAListedInput() throws SQLException {
    // searched.rsd: attr name and input Search; an input is a column only when PseudoColumns lists it
    for (String props : new String[] {"", ";PseudoColumns='searched=Search'"}) {
      // Runs once without and once with PseudoColumns naming the table=input pair.
      try (Connection c = DriverManager.getConnection(LOCATION + props)) {
        List<String> cols = new ArrayList<>();
        try (ResultSet rs = c.getMetaData().getColumns(null, null, "searched", null)) {
          while (rs.next()) {
            cols.add(rs.getString("COLUMN_NAME"));
          }
        }
        // Without the property only name is a column; with it, Search follows name.
        assertEquals(props.isEmpty() ? List.of("name") : List.of("name", "Search"), cols);
      }
    }
    try (Connection c = DriverManager.getConnection(LOCATION + ";PseudoColumns='searched=Search'")) {
      // With Search exposed, WHERE Search = 'x' supplies the input, and the row shows it in the
      // Search column.
      assertEquals(List.of("one|x"), JsonSourceTest.rows(c, "SELECT name, Search FROM searched WHERE Search = 'x'"));
    }
  }
}
