/*
 * Runs SQL through the same jdbc:rest driver, mostly against the people data through PEOPLE, and
 * compares results with rows' pipe-joined strings. The queries cover scalar, date and aggregate
 * functions, joins over the relational model, a view declared in a JSON file, SHOW statements and
 * DUAL. A local HTTP server counts requests to show that a contradictory WHERE is answered without
 * reading. The remaining tests cover SCOPE_IDENTITY after an insert into a CSV-backed script,
 * NATIVEEXECUTE through a sys_call script, and UNION. A failing case is checked by the
 * SQLException message naming the offending construct.
 */
package NorvaNo;

import static NorvaNo.JsonSourceTest.DATA;
import static NorvaNo.JsonSourceTest.rows;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SQL the driver answers itself: functions, joins and grouping, local views, SHOW, DUAL.
 */
class SqlExtrasTest {
  /**
   * Tests extend this URL with further ";Name=value" properties.
   */
  static final String PEOPLE = "jdbc:rest:Format=JSON;URI=" + DATA.resolve("people.json") + ";XPath=$.people";

  @Test
  void eachFunctionFamilyGivesItsValue() throws SQLException {
    try (Connection c = DriverManager.getConnection(PEOPLE)) {
      // ROUND(2.567, 1) gives 2.6, FLOOR(7.9) gives 7, and SUBSTRING is 1-based, so
      // SUBSTRING('Ann', 2, 2) is "nn".
      assertEquals(List.of("3|2.6|7|ANN|nn|Ann-Oslo"), rows(c,
          "SELECT ABS(-3), ROUND(2.567, 1), FLOOR(7.9), UPPER(name), SUBSTRING(name, 2, 2), CONCAT(name, '-', city)"
          + " FROM people WHERE id = 1"));
      // Row 1 joined on 2020-01-15: one day later is day 16, and 2020-02-01 lies 17 days after it.
      assertEquals(List.of("2020|16|17"), rows(c,
          "SELECT YEAR(joined), DAY(DATEADD('day', 1, joined)), DATEDIFF('day', joined, '2020-02-01') FROM people WHERE id = 1"));
      // 2021-01-03 is a Sunday, so it still lies in ISO week 53 of 2020
      assertEquals(List.of("53"), rows(c, "SELECT DATEPART('iso_week', '2021-01-03') FROM people WHERE id = 1"));
      // ages 31, 25, 40, 25: the middle two average to 28; the sample variance is 150.75 / 3
      assertEquals(List.of("4|121|30.25|28|50.25"), rows(c,
          "SELECT COUNT(*), SUM(age), AVG(age), MEDIAN(age), VAR(age) FROM people"));
    }
  }

  @Test
  void joinsGroupsDistinctAndExpressionOrder() throws SQLException {
    String url = "jdbc:rest:Format=JSON;URI=" + DATA.resolve("orders.json") + ";DataModel=Relational";
    // Starts with a space so it can be appended directly after a select list.
    String join = " FROM orders o JOIN items i ON i.orders_id = o._id";
    try (Connection c = DriverManager.getConnection(url)) {
      assertEquals(List.of("Ann|A|2", "Ann|B|1", "Bob|C|5"), rows(c, "SELECT o.customer, i.sku, i.qty" + join + " ORDER BY i.sku"));
      // Ann's quantities total 3 and Bob's 5, so HAVING keeps only Bob.
      assertEquals(List.of("Bob|5"), rows(c, "SELECT o.customer, SUM(i.qty)" + join + " GROUP BY o.customer HAVING SUM(i.qty) > 3"));
      assertEquals(List.of("Ann", "Bob"), rows(c, "SELECT DISTINCT o.customer" + join + " ORDER BY o.customer"));
      // Ordering by qty times -1 sorts by quantity descending: C (5), A (2), B (1).
      assertEquals(List.of("C", "A", "B"), rows(c, "SELECT i.sku" + join + " ORDER BY i.qty * -1"));
    }
  }

  @Test
  void aLocalViewIsListedAndReadAndShowAnswers(@TempDir Path dir) throws Exception {
    Path views = dir.resolve("views.json");
    // The views file maps each view name to an object holding its query.
    Files.writeString(views, "{\"OsloPeople\": {\"query\": \"SELECT name, age FROM people WHERE city = 'Oslo'\"}}");
    try (Connection c = DriverManager.getConnection(PEOPLE + ";UserDefinedViews=" + views)) {
      List<String> tables = new ArrayList<>();
      try (ResultSet rs = c.getMetaData().getTables(null, null, "%", null)) {
        while (rs.next()) {
          tables.add(rs.getString("TABLE_NAME") + ":" + rs.getString("TABLE_TYPE"));
        }
      }
      // Base tables are listed before views, and the view reports type VIEW.
      assertEquals(List.of("people:TABLE", "OsloPeople:VIEW"), tables);
      assertEquals(List.of("people", "OsloPeople"), rows(c, "SHOW TABLES"));
      assertEquals(List.of("Ann|31", "Cid|40"), rows(c, "SELECT * FROM OsloPeople ORDER BY age"));
      assertEquals(List.of("name|varchar", "age|int"), rows(c, "SHOW COLUMNS FROM OsloPeople").stream()
          .map(r -> r.substring(0, r.indexOf('|', r.indexOf('|') + 1))).toList());
      // With 'R' as escape, 'R%' matches only the literal string "%", so no procedure status row
      // is expected.
      assertEquals(List.of(), rows(c, "SHOW PROCEDURE STATUS WHERE Db LIKE 'R%' ESCAPE 'R'"));
    }
  }

  @Test
  void dualAndTheAboutVariablesAnswer() throws SQLException {
    try (Connection c = DriverManager.getConnection(PEOPLE)) {
      assertEquals(List.of("1|x"), rows(c, "SELECT 1, 'x' FROM DUAL"));
      // The answer is one name|value row.
      assertEquals(List.of("env|jdbc"), rows(c, "SHOW VARIABLES LIKE 'env'"));
    }
  }

  @Test
  void aWhereThatContradictsItselfReadsNothing(@TempDir Path location) throws Exception {
    byte[] people = Files.readAllBytes(DATA.resolve("people.json"));
    // Atomic because the handler runs on the server's thread, not the test thread.
    AtomicInteger hits = new AtomicInteger();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/people", ex -> {
      hits.incrementAndGet();
      ex.sendResponseHeaders(200, people.length);
      ex.getResponseBody().write(people);
      ex.close();
    });
    server.start();
    // the script declares the columns, so only reading rows asks the host
    Files.writeString(location.resolve("people.rsd"),
        "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://apiscript.com/ns?v1\">"
        + "<api:info title=\"people\"><attr name=\"name\" xs:type=\"string\" other:xPath=\"/json/people/name\" />"
        + "<attr name=\"age\" xs:type=\"int\" other:xPath=\"/json/people/age\" /></api:info>"
        + "<api:set attr=\"uri\" value=\"http://127.0.0.1:" + server.getAddress().getPort() + "/people\" />"
        + "<api:set attr=\"XPath\" value=\"$.people\" />"
        + "<api:script method=\"GET\"><api:call op=\"jsonproviderGet\"><api:push /></api:call></api:script></api:script>");
    try (Connection c = DriverManager.getConnection("jdbc:rest:Format=JSON;Location=" + location)) {
      // No age can be both above 30 and below 20, so the result must be empty and no request may
      // reach the server.
      assertEquals(List.of(), rows(c, "SELECT name FROM people WHERE age > 30 AND age < 20"));
      assertEquals(0, hits.get());
      // Only Cid (40) is over 35.
      assertEquals(List.of("Cid"), rows(c, "SELECT name FROM people WHERE age > 35"));
      assertTrue(hits.get() > 0, "reading rows asks the host");
    } finally {
      server.stop(0);
    }
  }

  @Test
  void aFunctionWithTheWrongArgumentCountIsAnErrorNamingIt() throws SQLException {
    try (Connection c = DriverManager.getConnection(PEOPLE)) {
      // ABS is given two arguments, and the message must name the function.
      SQLException e = assertThrows(SQLException.class, () -> rows(c, "SELECT ABS(age, 2) FROM people"));
      assertTrue(e.getMessage().contains("ABS"), e.getMessage());
    }
  }

  @Test
  void scopeIdentityIsTheKeyOfTheLastInsertedRow(@TempDir Path folder) throws Exception {
    Path csv = folder.resolve("products.csv");
    // The insert below writes to this copy, leaving the shared resource file unchanged.
    Files.copy(DATA.resolve("csv/products.csv"), csv);
    Files.writeString(folder.resolve("products.rsd"), XmlCsvSourceTest.productsScript(csv));
    try (Connection c = DriverManager.getConnection("jdbc:rest:Location=" + folder); java.sql.Statement s = c.createStatement()) {
      // Before any insert the identity is SQL NULL, which rows renders as "null".
      assertEquals(List.of("null"), rows(c, "SELECT SCOPE_IDENTITY()"));
      s.executeUpdate("INSERT INTO products (id, name, price, added) VALUES (4, 'Shelf', 80, '2023-03-01')");
      // The inserted key is 4 and exactly one row was affected.
      assertEquals(List.of("4|1"), rows(c, "SELECT SCOPE_IDENTITY(), @@ROWCOUNT"));
      rows(c, "SELECT name FROM products WHERE id = 2");
      assertEquals(List.of("4"), rows(c, "SELECT SCOPE_IDENTITY()"), "a SELECT leaves it");
    }
  }

  @Test
  void nativeExecuteRunsTheSysCallScriptOfTheLocation(@TempDir Path location) throws Exception {
    // The script copies the statement text from _query.sql into out.sql and pushes it as one row,
    // so the query echoes back.
    Files.writeString(location.resolve("sys_call.rsd"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\">"
        + "<api:set attr=\"out.sql\" value=\"[_query.sql]\" /><api:push item=\"out\" /></api:script>");
    try (Connection c = DriverManager.getConnection("jdbc:rest:Location=" + location)) {
      assertEquals(List.of("NATIVEEXECUTE 'GET /people'"), rows(c, "NATIVEEXECUTE 'GET /people'"));
    }
  }

  @Test
  void unionRemovesDuplicateRowsAndUnionAllKeepsThem() throws SQLException {
    try (Connection c = DriverManager.getConnection(PEOPLE)) {
      // UNION drops repeated cities, so each city appears once however many rows share it.
      assertEquals(List.of("Lima", "Oslo", "Rome"),
          rows(c, "SELECT city FROM people UNION SELECT city FROM people WHERE age < 30 ORDER BY city"));
      // Oslo comes from Ann and Cid, Bob and Dee from the second branch; sorting column 1
      // descending gives Oslo, Oslo, Dee, Bob, and LIMIT 3 cuts Bob.
      assertEquals(List.of("Oslo", "Oslo", "Dee"),
          rows(c, "SELECT city FROM people WHERE age > 30 UNION ALL SELECT name FROM people WHERE age < 30 ORDER BY 1 DESC LIMIT 3"));
      // The branches have two columns and one, so the query fails with a message naming UNION.
      SQLException e = assertThrows(SQLException.class, () -> rows(c, "SELECT name, age FROM people UNION SELECT city FROM people"));
      assertTrue(e.getMessage().contains("UNION"), e.getMessage());
    }
  }
}
