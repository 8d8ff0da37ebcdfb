package NorvaNo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * The number, array and XML formatters of a table script ([attr | name(args)]), found by the
 * names their info titles give them.
 */
class FormattersTest {
  static final String LOCATION = "jdbc:rest:Location=" + Paths.get("src/test/resources/data/fmt").toAbsolutePath();

  @Test
  void eachFormatterGivesItsResult() throws SQLException {
    Map<String, String> got = new LinkedHashMap<>();
    try (Connection c = DriverManager.getConnection(LOCATION); Statement s = c.createStatement();
         ResultSet rs = s.executeQuery("SELECT Name, Result FROM fmt")) {
      while (rs.next()) {
        got.put(rs.getString(1), rs.getString(2));
      }
    }
    assertEquals("6.5", got.get("add"));
    assertEquals("5", got.get("add1"));
    assertEquals("-2", got.get("floor"));
    assertEquals("-1.500", got.get("decimal"));
    assertEquals("$4.000", got.get("currency"));
    assertEquals("1", got.get("arraymin"));
    assertEquals("3", got.get("arraymedian"));
    assertEquals("3", got.get("arraymode"));
    assertEquals("a < b & c", got.get("xmldecode"));
  }
}
