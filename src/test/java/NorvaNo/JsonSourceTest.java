/*
 * Tests a JDBC driver reached through "jdbc:rest:" URLs by pointing it at JSON sources and
 * checking its metadata, query results and errors. The sources are a file under DATA, a throwaway
 * loopback HTTP server, or an .rsd script in a Location folder. The static rows helper runs a
 * query and flattens each result row into one pipe-joined string, so every expectation is a plain
 * list of strings; SqlExtrasTest imports both rows and DATA. Each HTTP test starts its server on
 * an ephemeral port and stops it in a finally block once the connection is done.
 */
package NorvaNo;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SELECT over JSON, from a file and over http, in the three data models.
 */
class JsonSourceTest {
  /**
   * Resolved against the process working directory, so the tests expect to run from the project
   * root; made absolute so it can be placed directly after URI= in a connection URL.
   */
  static final Path DATA = Paths.get("src/test/resources/data").toAbsolutePath();

  /**
   * Statement and ResultSet are closed by try-with-resources even when the query throws, and the
   * SQLException reaches the caller unchanged, which the error tests rely on.
   */
  static List<String> rows(Connection c, String sql) throws SQLException {
    List<String> out = new ArrayList<>();
    try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
      // The column count is read once from the metadata; JDBC columns are numbered from 1.
      int n = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        StringBuilder row = new StringBuilder();
        for (int i = 1; i <= n; i++) {
          // A separator goes before every column but the first, and getString of a SQL NULL
          // appends the text "null", so a row (Bob, 25) becomes "Bob|25" and a NULL cell reads
          // "null".
          row.append(i > 1 ? "|" : "").append(rs.getString(i));
        }
        out.add(row.toString());
      }
    }
    return out;
  }

  @Test
  void listsTheTableAndItsColumnsWithInferredTypes() throws SQLException {
    try (Connection c = DriverManager.getConnection("jdbc:rest:Format=JSON;URI=" + DATA.resolve("people.json"))) {
      DatabaseMetaData md = c.getMetaData();
      // The "%" pattern matches every table, but only the first row is checked: the file
      // people.json is expected to surface as the table people.
      try (ResultSet rs = md.getTables(null, null, "%", null)) {
        assertTrue(rs.next());
        assertEquals("people", rs.getString("TABLE_NAME"));
      }
      Map<String, Integer> types = new LinkedHashMap<>();
      try (ResultSet rs = md.getColumns(null, null, "people", null)) {
        while (rs.next()) {
          types.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
        }
      }
      assertEquals(Types.INTEGER, types.get("id"));
      assertEquals(Types.VARCHAR, types.get("name"));
      assertEquals(Types.DATE, types.get("joined"));
      assertEquals(Types.VARCHAR, types.get("tags"));
      try (ResultSet rs = md.getColumns(null, null, "people", "city")) {
        assertTrue(rs.next());
        // ORDINAL_POSITION is 1-based, hence the list index plus one; asking for one column by
        // name must keep its position in the full list.
        assertEquals(List.copyOf(types.keySet()).indexOf("city") + 1, rs.getInt("ORDINAL_POSITION"));
      }
      try (ResultSet rs = md.getProcedureColumns(null, null, "CreateSchema", "URI")) {
        assertTrue(rs.next());
        // The URI parameter of the CreateSchema procedure is expected to be its third.
        assertEquals(3, rs.getInt("ORDINAL_POSITION"));
      }
    }
  }

  @Test
  void selectsFiltersSortsLimitsAndCounts() throws SQLException {
    try (Connection c = DriverManager.getConnection("jdbc:rest:Format=JSON;URI=" + DATA.resolve("people.json"))) {
      assertEquals(4, rows(c, "SELECT * FROM people").size());
      // Only Bob and Dee are under 30, both aged 25, so the ORDER BY name decides their order.
      assertEquals(List.of("Bob|25", "Dee|25"), rows(c, "SELECT name, age FROM people WHERE age < 30 ORDER BY name"));
      assertEquals(List.of("Cid", "Ann"), rows(c, "SELECT name FROM people ORDER BY age DESC LIMIT 2"));
      // The Oslo rows are Ann (31) and Cid (40): a count of 2 and a sum of 71.
      assertEquals(List.of("2|71"), rows(c, "SELECT COUNT(*), SUM(age) FROM people WHERE city = 'Oslo'"));
      // The date column is compared with a string literal.
      assertEquals(List.of("Bob", "Dee"), rows(c, "SELECT name FROM people WHERE joined > '2020-06-01' ORDER BY name"));
      // With '!' as escape, '10!%' matches only the literal text "10%", so the predicate is
      // constantly true and all four rows count.
      assertEquals(List.of("4"), rows(c, "SELECT COUNT(*) FROM people WHERE '10%' LIKE '10!%' ESCAPE '!'"));
      // '_' matches any one character while '!_' is a literal underscore, so "Bob_" matches and
      // "Ann_" does not; the escape is given in the ODBC brace form.
      assertEquals(List.of("Bob"), rows(c, "SELECT name FROM people WHERE name || '_' LIKE 'B_b!_' {ESCAPE '!'}"));
    }
    // MaxRows caps a query without aggregation or GROUP BY
    try (Connection c = DriverManager.getConnection("jdbc:rest:Format=JSON;MaxRows=2;URI=" + DATA.resolve("people.json"))) {
      assertEquals(List.of("Ann", "Bob"), rows(c, "SELECT name FROM people ORDER BY name"));
      // Three cities group, and the MaxRows=2 cap does not cut the grouped result.
      assertEquals(3, rows(c, "SELECT city, COUNT(*) FROM people GROUP BY city").size());
    }
  }

  @Test
  void aLargeDecimalReadsAsTheExactLong(@TempDir Path dir) throws Exception {
    // 9007199254740993 is 2^53 + 1, which a double cannot hold exactly, so the expected long shows
    // the decimal text is not routed through a double; XPath=$ takes the top-level array as the
    // table JSONData.
    Path file = Files.writeString(dir.resolve("big.json"), "[{\"id\": 9007199254740993.0}]");
    try (Connection c = DriverManager.getConnection("jdbc:rest:Format=JSON;XPath=$;URI=" + file);
        Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT id FROM JSONData")) {
      assertTrue(rs.next());
      assertEquals(9007199254740993L, rs.getLong(1));
    }
  }

  @Test
  void theDataModelsShapeNestedArrays() throws SQLException {
    // The URL ends with an empty DataModel value, and each block appends one model name.
    String url = "jdbc:rest:Format=JSON;URI=" + DATA.resolve("orders.json") + ";DataModel=";
    try (Connection c = DriverManager.getConnection(url + "Document")) {
      List<String> docs = rows(c, "SELECT customer, items FROM orders ORDER BY id");
      assertEquals(2, docs.size());
      // The Document model returns the nested items array as JSON text in a single column.
      assertTrue(docs.get(0).startsWith("Ann|[{"), docs.get(0));
    }
    try (Connection c = DriverManager.getConnection(url + "FlattenedDocuments")) {
      // The flattened model gives one row per nested item, repeating the parent's customer;
      // bracketed names address fields inside items.
      assertEquals(List.of("Ann|A|2", "Ann|B|1", "Bob|C|5"),
          rows(c, "SELECT customer, [items.sku], [items.qty] FROM orders ORDER BY [items.sku]"));
    }
    try (Connection c = DriverManager.getConnection(url + "Relational")) {
      // The relational model splits items into its own table whose orders_id refers to the
      // parent's _id.
      assertEquals(List.of("A|1", "B|1", "C|2"), rows(c, "SELECT sku, orders_id FROM items ORDER BY sku"));
      assertEquals(List.of("1|Ann", "2|Bob"), rows(c, "SELECT _id, customer FROM orders ORDER BY _id"));
    }
  }

  @Test
  void readsAnHttpUriAndEveryPage(@TempDir Path location) throws Exception {
    // Port 0 lets the system pick a free port, read back later through getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    byte[] people = Files.readAllBytes(DATA.resolve("people.json"));
    server.createContext("/people", ex -> {
      ex.sendResponseHeaders(200, people.length);
      ex.getResponseBody().write(people);
      ex.close();
    });
    server.createContext("/items", ex -> {
      // String.valueOf turns a request without a query into "null", so the contains checks never
      // see null.
      String query = String.valueOf(ex.getRequestURI().getQuery());
      // page=2 returns one item; any other page number returns an empty array; no page parameter
      // or page=1 returns the first two items. The expected 1, 2, 3 thus needs both pages to be
      // read.
      String body = query.contains("page=2") ? "{\"items\":[{\"n\":3}]}"
          : query.contains("page=") && !query.contains("page=1") ? "{\"items\":[]}" : "{\"items\":[{\"n\":1},{\"n\":2}]}";
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, bytes.length);
      ex.getResponseBody().write(bytes);
      ex.close();
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      // XPath picks the people array out of the response body.
      try (Connection c = DriverManager.getConnection("jdbc:rest:Format=JSON;URI=" + base + "/people;XPath=$.people")) {
        assertEquals(List.of("Ann", "Bob"), rows(c, "SELECT name FROM people WHERE id < 3 ORDER BY id"));
      }
      // The script declares column n as an int and names "page" as the page-number parameter that
      // the handler above reads.
      Files.writeString(location.resolve("items.rsd"),
          "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://apiscript.com/ns?v1\">"
          + "<api:info title=\"items\"><attr name=\"n\" xs:type=\"int\" other:xPath=\"/json/items/n\" /></api:info>"
          + "<api:set attr=\"uri\" value=\"" + base + "/items\" /><api:set attr=\"XPath\" value=\"$.items\" />"
          + "<api:set attr=\"pagenumberparam\" value=\"page\" />"
          + "<api:script method=\"GET\"><api:call op=\"jsonproviderGet\"><api:push /></api:call></api:script></api:script>");
      // With Location set, the items table comes from items.rsd in that folder.
      try (Connection c = DriverManager.getConnection("jdbc:rest:Format=JSON;Location=" + location)) {
        assertEquals(List.of("1", "2", "3"), rows(c, "SELECT n FROM items ORDER BY n"));
      }
    } finally {
      // A delay of 0 stops the server without waiting for open exchanges.
      server.stop(0);
    }
  }

  @Test
  void aMissingFileIsAnErrorNamingIt() throws SQLException {
    try (Connection c = DriverManager.getConnection("jdbc:rest:Format=JSON;URI=" + DATA.resolve("nope.json"))) {
      SQLException e = assertThrows(SQLException.class, () -> rows(c, "SELECT * FROM people"));
      // The error must name the file that could not be read.
      assertTrue(e.getMessage().contains("nope.json"), e.getMessage());
    }
  }

  @Test
  void sendsTheCustomHeadersAndUrlParams(@TempDir Path location) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    byte[] people = Files.readAllBytes(DATA.resolve("people.json"));
    server.createContext("/people", ex -> {
      // Both the header and the parameter are required; the regex accepts key=v2 as any whole
      // &-separated parameter of the raw query.
      boolean ok = "k1".equals(ex.getRequestHeaders().getFirst("X-Api-Key"))
          && String.valueOf(ex.getRequestURI().getRawQuery()).matches("(.*&)?key=v2(&.*)?");
      // A length of -1 sends the 401 with no body.
      ex.sendResponseHeaders(ok ? 200 : 401, ok ? people.length : -1);
      if (ok) {
        ex.getResponseBody().write(people);
      }
      ex.close();
    });
    server.start();
    try {
      String url = "jdbc:rest:Format=JSON;Location=" + location + ";URI=http://127.0.0.1:" + server.getAddress().getPort()
          + "/people;XPath=$.people;CustomHeaders='X-Api-Key: k1';CustomURLParams='key=v2'";
      try (Connection c = DriverManager.getConnection(url)) {
        assertEquals(List.of("Ann", "Bob"), rows(c, "SELECT name FROM people WHERE id < 3 ORDER BY id"));
      }
    } finally {
      server.stop(0);
    }
  }
}
