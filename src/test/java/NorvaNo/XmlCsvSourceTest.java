/*
 * Connects with jdbc:rest URLs naming Format XML or CSV and a file or folder, reads column types
 * through DatabaseMetaData.getColumns, and compares rows as JsonSourceTest.rows returns them, with
 * values joined by '|'. XML tests cover XPath row selection, flattened documents, positional
 * XPaths and parse errors. The write tests put a table script beside a CSV copy, run INSERT,
 * UPDATE and DELETE through it, and check update counts, later reads and the file text.
 */
package NorvaNo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SELECT over XML (rows chosen by XPath) and over CSV files.
 */
class XmlCsvSourceTest {
  /**
   * Reuses the data folder of the JSON tests.
   */
  static final Path DATA = JsonSourceTest.DATA;

  /**
   * With null catalog, schema and column pattern, getColumns lists every column of the table. The
   * map goes from column name to java.sql.Types code, and a later duplicate name would overwrite
   * an earlier one.
   */
  static Map<String, Integer> columnTypes(Connection c, String table) throws SQLException {
    Map<String, Integer> types = new HashMap<>();
    try (ResultSet rs = c.getMetaData().getColumns(null, null, table, null)) {
      while (rs.next()) {
        // Each metadata row must belong to the requested table, so a table name that also matched
        // other tables would fail here.
        assertEquals(table, rs.getString("TABLE_NAME"));
        types.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
      }
    }
    return types;
  }

  @Test
  void repeatedXmlElementsAreRows() throws SQLException {
    // Each book element becomes a row of a table named book, after the last XPath step.
    try (Connection c = DriverManager.getConnection("jdbc:rest:Format=XML;URI=" + DATA.resolve("library.xml") + ";XPath=/library/book")) {
      Map<String, Integer> types = columnTypes(c, "book");
      assertEquals(Types.INTEGER, types.get("year"));
      assertEquals(Types.VARCHAR, types.get("title"));
      assertEquals(Types.INTEGER, types.get("id"), "an attribute of the row element is a column");
      // Both books pass year > 1900, and title descending puts Ubik before Dune.
      assertEquals(List.of("Ubik|1969", "Dune|1965"),
          JsonSourceTest.rows(c, "SELECT title, year FROM book WHERE year > 1900 ORDER BY title DESC"));
    }
  }

  @Test
  void malformedXmlNamesThePlace() throws SQLException {
    try (Connection c = DriverManager.getConnection("jdbc:rest:Format=XML;URI=" + DATA.resolve("broken.xml") + ";XPath=/library/book")) {
      SQLException e = assertThrows(SQLException.class, () -> JsonSourceTest.rows(c, "SELECT * FROM book"));
      // The error for the malformed file must give its line.
      assertTrue(e.getMessage().contains("line 4"), e.getMessage());
    }
  }

  @Test
  void aggregatesSumXmlRows() throws SQLException {
    try (Connection c = DriverManager.getConnection("jdbc:rest:Format=XML;URI=" + DATA.resolve("library.xml") + ";XPath=/library/book")) {
      // One aggregate row: three books, prices summing to 20.75, and latest year 1969.
      assertEquals(List.of("3|20.75|1969"), JsonSourceTest.rows(c, "SELECT COUNT(*), SUM(price), MAX(year) FROM book"));
    }
  }

  /** Ann's order has two lines, Bob's one. */
  static final String SHOP = "<shop><order><customer>Ann</customer><line><sku>A1</sku><qty>2</qty></line>"
      + "<line><sku>B2</sku><qty>1</qty></line><total>30.5</total></order>"
      + "<order><customer>Bob</customer><line><sku>C3</sku><qty>5</qty></line><total>12.0</total></order></shop>";

  @Test
  void flattenedXmlRowsCarryTheInnerElementsColumns(@TempDir Path folder) throws Exception {
    Path xml = Files.writeString(folder.resolve("shop.xml"), SHOP);
    // Two quoted XPaths separated by ';' together with FlattenedDocuments give one row per line
    // element, carrying its order's customer. Ann's two lines become two rows.
    try (Connection c = DriverManager.getConnection("jdbc:rest:Format=XML;URI=" + xml + ";XPath='/shop/order;/shop/order/line';DataModel=FlattenedDocuments")) {
      assertEquals(List.of("Ann|A1", "Ann|B2", "Bob|C3"), JsonSourceTest.rows(c, "SELECT customer, sku FROM order ORDER BY customer, sku"));
    }
  }

  @Test
  void anAnyDepthXPathKeepsItsPosition(@TempDir Path folder) throws Exception {
    Path xml = Files.writeString(folder.resolve("shop.xml"), SHOP);
    // [1] counts within each parent order, so Ann's first line A1 and Bob's only line C3 both
    // match.
    try (Connection c = DriverManager.getConnection("jdbc:rest:Format=XML;URI=" + xml + ";XPath=//line[1]")) {
      assertEquals(List.of("A1", "C3"), JsonSourceTest.rows(c, "SELECT sku FROM line ORDER BY sku"));
    }
  }

  @Test
  void aChildThatRepeatsInSomeXmlRowsIsAnAggregateInAll(@TempDir Path folder) throws Exception {
    Path xml = Files.writeString(folder.resolve("shop.xml"), SHOP);
    // Only order elements are rows here; customer and total must still read correctly although
    // line repeats inside Ann's order.
    try (Connection c = DriverManager.getConnection("jdbc:rest:Format=XML;URI=" + xml + ";XPath=/shop/order")) {
      assertEquals(List.of("Ann|30.5", "Bob|12.0"), JsonSourceTest.rows(c, "SELECT customer, total FROM order ORDER BY customer"));
    }
  }

  @Test
  void csvFilesAreTablesWithTypedColumns() throws SQLException {
    // The URI is a folder, and products.csv in it is read as table products.
    try (Connection c = DriverManager.getConnection("jdbc:rest:Format=CSV;URI=" + DATA.resolve("csv"))) {
      Map<String, Integer> types = columnTypes(c, "products");
      assertEquals(Types.INTEGER, types.get("id"));
      assertEquals(Types.DOUBLE, types.get("price"));
      assertEquals(Types.DATE, types.get("added"));
      // quoted separators and doubled quotes stay inside one value
      assertEquals(List.of("Chair|45.0", "Desk, oak|120.5"),
          JsonSourceTest.rows(c, "SELECT name, price FROM products WHERE price > 40 ORDER BY price"));
      // The doubled quotes in the file come back as single quote characters inside the value.
      assertEquals(List.of("Lamp \"LED\""), JsonSourceTest.rows(c, "SELECT name FROM products WHERE id = 2"));
    }
  }
  /** A table script over a CSV file that answers reads and the three writes, keyed on id. */
  static String productsScript(Path csv) {
    // The info block declares the four columns with their xs types and marks id as the key. The
    // set element points URI at the CSV file, and each method script calls the matching
    // csvprovider operation and pushes its results.
    return "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
        + "<api:info title=\"products\"><attr name=\"id\" xs:type=\"int\" key=\"true\" />"
        + "<attr name=\"name\" xs:type=\"string\" /><attr name=\"price\" xs:type=\"double\" />"
        + "<attr name=\"added\" xs:type=\"date\" /></api:info>"
        + "<api:set attr=\"URI\" value=\"" + csv + "\" />"
        + "<api:script method=\"GET\"><api:call op=\"csvproviderGet\"><api:push/></api:call></api:script>"
        + "<api:script method=\"POST\"><api:call op=\"csvproviderAdd\"><api:push/></api:call></api:script>"
        + "<api:script method=\"MERGE\"><api:call op=\"csvproviderMerge\"><api:push/></api:call></api:script>"
        + "<api:script method=\"DELETE\"><api:call op=\"csvproviderDelete\"><api:push/></api:call></api:script>"
        + "</api:script>";
  }

  @Test
  void insertUpdateAndDeleteChangeTheCsvFile(@TempDir Path folder) throws Exception {
    Path csv = folder.resolve("products.csv");
    // The test works on a copy, so the shared fixture file is never changed.
    Files.copy(DATA.resolve("csv/products.csv"), csv);
    Files.writeString(folder.resolve("products.rsd"), productsScript(csv));
    // Location names the folder, and the table comes from products.rsd, not from the CSV file
    // name.
    try (Connection c = DriverManager.getConnection("jdbc:rest:Location=" + folder); java.sql.Statement s = c.createStatement()) {
      assertEquals(1, s.executeUpdate("INSERT INTO products (id, name, price, added) VALUES (4, 'Shelf', 80, '2023-03-01')"));
      assertEquals(1, s.executeUpdate("UPDATE products SET price = price + 5 WHERE id = 3"));
      assertEquals(1, s.executeUpdate("DELETE FROM products WHERE id = 1"));
      // Id 1 is gone, Chair (id 3) went from 45.0 to 50.0, and Shelf was added at 80.
      assertEquals(List.of("2|19.99", "3|50.0", "4|80.0"), JsonSourceTest.rows(c, "SELECT id, price FROM products ORDER BY id"));
      // a WHERE other than key = value changes the rows it matches, not the row of its value
      assertEquals(2, s.executeUpdate("UPDATE products SET price = price / 10 WHERE id > 2"));
      assertEquals(List.of("2|19.99", "3|5.0", "4|8.0"), JsonSourceTest.rows(c, "SELECT id, price FROM products ORDER BY id"));
      try (java.sql.PreparedStatement insert = c.prepareStatement("INSERT INTO products (id, name, price) VALUES (?, ?, ?)")) {
        insert.setInt(1, 5);
        insert.setString(2, "Sofa");
        insert.setDouble(3, 2.5);
        // The added column is left out of this INSERT.
        assertEquals(1, insert.executeUpdate());
      }
      // table names ignore case, whatever the file system does
      assertEquals(List.of("Sofa|2.5"), JsonSourceTest.rows(c, "SELECT name, price FROM PRODUCTS WHERE id = 5"));
      // No row has name 'none', so nothing is deleted and the count is 0.
      assertEquals(0, s.executeUpdate("DELETE FROM products WHERE name = 'none' AND id > 1"));
      // The four remaining rows are ids 2, 3, 4 and 5.
      assertEquals(4, s.executeUpdate("UPDATE products SET added = '2024-01-01'")); // no WHERE: every row
    }
    List<String> lines = Files.readAllLines(csv);
    // One header line plus four rows.
    assertEquals(5, lines.size(), lines.toString());
    // After the header and id 2, the third line is Chair, whose price is now 5.0.
    assertTrue(lines.get(2).startsWith("3,Chair,5"), lines.toString());
  }

  @Test
  void updateAndDeleteByANonKeyColumnCountTheRowsTheyChange(@TempDir Path folder) throws Exception {
    // Two rows share the price 80, which is not a key, so a WHERE on it must match both.
    Path csv = Files.writeString(folder.resolve("products.csv"), "id,name,price,added\n1,Desk,80,2023-01-05\n2,Lamp,20,2023-02-11\n3,Chair,80,2022-12-30\n");
    Files.writeString(folder.resolve("products.rsd"), productsScript(csv));
    try (Connection c = DriverManager.getConnection("jdbc:rest:Location=" + folder); java.sql.Statement s = c.createStatement()) {
      // Ids 1 and 3 have price 80, so two rows change.
      assertEquals(2, s.executeUpdate("UPDATE products SET name = 'Seat' WHERE price = 80"));
      assertEquals(0, s.executeUpdate("DELETE FROM products WHERE name = 'Nobody'"));
      // Lamp keeps its name, and the other two rows become Seat.
      assertEquals(List.of("1|Seat", "2|Lamp", "3|Seat"), JsonSourceTest.rows(c, "SELECT id, name FROM products ORDER BY id"));
    }
    // the columns the UPDATE does not set keep their text
    assertEquals("id,name,price,added\n1,Seat,80,2023-01-05\n2,Lamp,20,2023-02-11\n3,Seat,80,2022-12-30\n",
        Files.readString(csv).replace("\r\n", "\n"));
  }
}
