/*
 * Exercises the driver's built-in procedures and system tables through plain JDBC. Covered are
 * CreateSchema writing a table script, and sys_indexes, sys_tables, sys_tablecolumns and the key
 * metadata calls reading a products script. Also covered are SYS_CLEARMETADATACACHE, sys_connect,
 * and the licence procedures together with LicenseActivator against a Stub licence server. Each
 * test that needs the products script copies the shared CSV into its own temporary folder and
 * writes XmlCsvSourceTest.productsScript next to it.
 */
package NorvaNo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The catalog's procedures: CreateSchema, sys_indexes, ClearMetadataCache, the licence procedures and the console
 * activation.
 */
class ProceduresTest {
  @Test
  void createSchemaWritesATableScriptThatALocationConnectionReads(@TempDir Path folder) throws SQLException {
    // The schema is generated on a StatementTest.URL connection and then read back by a separate
    // connection whose Location is the folder holding the written staff.rsd.
    try (Connection c = DriverManager.getConnection(StatementTest.URL)) {
      assertEquals(List.of("Success|null"), // Result, and FileData only when WriteToFile is false
          JsonSourceTest.rows(c, "EXEC CreateSchema TableName='staff', FileName='" + folder.resolve("staff.rsd") + "'"));
    }
    assertTrue(Files.exists(folder.resolve("staff.rsd")));
    try (Connection c = DriverManager.getConnection("jdbc:rest:Location=" + folder)) {
      // Filters and sorts the rows the new script yields: only rows with age over 30, ordered by
      // name.
      assertEquals(List.of("Ann|Oslo", "Cid|Oslo"), JsonSourceTest.rows(c, "SELECT name, city FROM staff WHERE age > 30 ORDER BY name"));
    }
  }

  @Test
  void sysIndexesListsTheKeyColumnsOfATable(@TempDir Path folder) throws Exception {
    // Copies the CSV next to its table script, so the script points at a file inside this test's
    // own folder.
    Files.copy(JsonSourceTest.DATA.resolve("csv/products.csv"), folder.resolve("products.csv"));
    Files.writeString(folder.resolve("products.rsd"), XmlCsvSourceTest.productsScript(folder.resolve("products.csv")));
    try (Connection c = DriverManager.getConnection("jdbc:rest:Location=" + folder)) {
      // One row: id is the only key column, and it is marked primary.
      assertEquals(List.of("id|true"), JsonSourceTest.rows(c, "SELECT ColumnName, IsPrimary FROM sys_indexes WHERE TableName = 'products'"));
    }
  }

  @Test
  void databaseMetaDataGivesTheKeyOfACsvTableScript(@TempDir Path folder) throws Exception {
    Files.copy(JsonSourceTest.DATA.resolve("csv/products.csv"), folder.resolve("products.csv"));
    Files.writeString(folder.resolve("products.rsd"), XmlCsvSourceTest.productsScript(folder.resolve("products.csv")));
    // getIndexInfo with unique=true and approximate=false asks for unique indexes only.
    try (Connection c = DriverManager.getConnection("jdbc:rest:Location=" + folder);
         ResultSet pk = c.getMetaData().getPrimaryKeys(null, null, "products");
         ResultSet ix = c.getMetaData().getIndexInfo(null, null, "products", true, false)) {
      assertTrue(pk.next());
      // KEY_SEQ is 1 for the first key column, and the pk.next() that follows shows the key has
      // only that column.
      assertEquals("id|1", pk.getString("COLUMN_NAME") + "|" + pk.getShort("KEY_SEQ"));
      assertFalse(pk.next());
      assertTrue(ix.next());
      // NON_UNIQUE false marks the key's index as unique, and the next check shows there is no
      // other.
      assertEquals("id|false", ix.getString("COLUMN_NAME") + "|" + ix.getBoolean("NON_UNIQUE"));
      assertFalse(ix.next());
    }
  }

  @Test
  void clearMetadataCacheLetsAChangedFileShowItsNewColumn(@TempDir Path folder) throws Exception {
    // The file starts with the single column a and is later rewritten with a second column b,
    // while the same connection stays open.
    Path file = Files.writeString(folder.resolve("items.json"), "[{\"a\": 1}]");
    try (Connection c = DriverManager.getConnection("jdbc:rest:Format=JSON;URI=" + file)) {
      assertEquals(List.of("a"), columns(c));
      Files.writeString(file, "[{\"a\": 1, \"b\": 2}]");
      assertEquals(List.of("a"), columns(c)); // still the cached columns
      // After the cache is cleared, the next metadata call reads the file again and finds b.
      c.createStatement().execute("EXEC SYS_CLEARMETADATACACHE CacheType='All'");
      assertEquals(List.of("a", "b"), columns(c));
    }
  }

  /**
   * Collects the COLUMN_NAME values for table items in the order the metadata result gives them.
   */
  private static List<String> columns(Connection c) throws SQLException {
    List<String> names = new ArrayList<>();
    try (ResultSet rs = c.getMetaData().getColumns(null, null, "items", null)) {
      while (rs.next()) {
        names.add(rs.getString("COLUMN_NAME"));
      }
    }
    return names;
  }

  @Test
  void theLicenceProceduresAndTheConsoleActivationReportTheServersRefusal(@TempDir Path folder) throws Exception {
    try (Stub server = new Stub("LicenseStub")) {
      // The licence server address is a JVM-wide system property, cleared in the outer finally so
      // later tests do not see it.
      System.setProperty(LicenseManager.SERVER_PROPERTY, server.url + "/lic/");
      try (Connection c = DriverManager.getConnection("jdbc:rest:Location=" + folder); Statement s = c.createStatement()) {
        SQLException activate = assertThrows(SQLException.class, () -> s.execute(
            "EXEC SYS_ACTIVATELICENSE ProductKey='ABCD-EFGH-IJKL-MNOP-QRST', FileLocation='" + folder.resolve("a.lic") + "'"));
        // The Stub refuses the product key, and the refusal text must reach the SQLException
        // message.
        assertTrue(activate.getMessage().contains("refused"), activate.getMessage());
        SQLException trial = assertThrows(SQLException.class, () -> s.execute(
            "EXEC SYS_INSTALLTRIALLICENSE Name='Ann', Email='ann@example.com', FileLocation='" + folder.resolve("t.lic") + "'"));
        assertTrue(trial.getMessage().contains("no trial"), trial.getMessage());
      }

      LicenseActivator activator = new LicenseActivator();
      // Feeds the console answers as lines ending with an empty one, so activate() reads from this
      // string instead of the keyboard.
      activator.setReader(new StringReader("Ann\nann@example.com\nTRIAL\n\n"));
      // System.out is swapped for a buffer to capture what activate() prints, and it is restored
      // in finally even if activate() throws.
      PrintStream console = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
      try {
        activator.activate();
      } finally {
        System.setOut(console);
      }
      // The console path must report the same trial refusal as the SYS_INSTALLTRIALLICENSE
      // procedure did.
      assertTrue(out.toString(StandardCharsets.UTF_8).contains("no trial"), out.toString(StandardCharsets.UTF_8));
    } finally {
      System.clearProperty(LicenseManager.SERVER_PROPERTY);
    }
  }

  @Test
  void sysTablesAndSysTableColumnsListATableScriptOfTheLocation(@TempDir Path folder) throws Exception {
    Files.copy(JsonSourceTest.DATA.resolve("csv/products.csv"), folder.resolve("products.csv"));
    Files.writeString(folder.resolve("products.rsd"), XmlCsvSourceTest.productsScript(folder.resolve("products.csv")));
    try (Connection c = DriverManager.getConnection("jdbc:rest:Location=" + folder)) {
      // Only the one script in the folder is listed, with type TABLE.
      assertEquals(List.of("products|TABLE"), JsonSourceTest.rows(c, "SELECT TableName, TableType FROM sys_tables"));
      // The columns come in the script's order, with id as the only key column.
      assertEquals(List.of("id|true", "name|false", "price|false", "added|false"),
          JsonSourceTest.rows(c, "SELECT ColumnName, IsKey FROM sys_tablecolumns WHERE TableName = 'products'"));
      assertEquals(4, JsonSourceTest.rows(c, "SELECT ColumnName FROM sys_tablecolumns").size()); // no URI to discover
    }
  }

  @Test
  void sysConnectFailsOnAMissingCsvFileAndPassesOnARealOne(@TempDir Path folder) throws Exception {
    Path missing = folder.resolve("none.csv");
    try (Connection c = DriverManager.getConnection("jdbc:rest:Format=CSV;URI=" + missing)) {
      SQLException e = assertThrows(SQLException.class, () -> JsonSourceTest.rows(c, "SELECT * FROM sys_connect"));
      // The error names the URI that could not be reached, in quotes.
      assertTrue(e.getMessage().contains("Unable to connect to '" + missing + "'"), e.getMessage());
    }
    try (Connection c = DriverManager.getConnection("jdbc:rest:Format=CSV;URI=" + JsonSourceTest.DATA.resolve("csv/products.csv"))) {
      // A reachable file passes, and sys_connect returns no rows.
      assertEquals(List.of(), JsonSourceTest.rows(c, "SELECT * FROM sys_connect"));
    }
  }
}
