/*
 * Tests a JDBC driver for REST sources that copies a JSON table into a cache database and then
 * reads or changes it there. Each test copies people.json from the shared DATA folder into its own
 * temporary folder, so it can delete or rewrite that copy without touching the shared data. A test
 * connects on the copy and fills the cache with CACHE, REPLICATE or AutoCache. It then either
 * deletes the source and reconnects with Offline=true, so that only the cache can answer, or opens
 * the target database directly. The PostgreSQL tests are skipped unless REST_TEST_PG_URL is set.
 */
package NorvaNo;

import static NorvaNo.JsonSourceTest.DATA;
import static NorvaNo.JsonSourceTest.rows;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CACHE, AutoCache, REPLICATE and statements on the cache database, with the source gone where
 * only the cache can answer.
 */
class CacheTest {
  /**
   * Builds a URL on a private copy of people.json. The URL ends with ';', so callers append more
   * properties straight after it.
   */
  private static String source(Path dir) throws Exception {
    Path copy = dir.resolve("people.json");
    Files.copy(DATA.resolve("people.json"), copy);
    return "jdbc:rest:Format=JSON;URI=" + copy + ";XPath=$.people;";
  }

  /**
   * Returns the update count of one statement. The tests use it for the row counts of CACHE and
   * REPLICATE and for plain DDL on the target.
   */
  private static int update(Connection c, String sql) throws SQLException {
    try (Statement s = c.createStatement()) {
      return s.executeUpdate(sql);
    }
  }

  @Test
  void cacheFillsTheSqliteFileAndOfflineReadsItBack(@TempDir Path dir) throws Exception {
    String url = source(dir) + "CacheLocation=" + dir.resolve("cache");
    try (Connection c = DriverManager.getConnection(url)) {
      // CACHE returns the number of rows copied, 4 for the four people.
      assertEquals(4, update(c, "CACHE people"));
    }
    // The cache file must exist and hold data before the source goes, so the offline read below
    // can only come from the cache.
    assertTrue(Files.size(dir.resolve("cache").resolve("REST.db")) > 0);
    Files.delete(dir.resolve("people.json"));
    try (Connection c = DriverManager.getConnection(url + ";Offline=true")) {
      assertEquals(List.of("Ann|2020-01-15", "Bob|2021-06-01", "Cid|2019-11-30", "Dee|2022-03-09"),
          rows(c, "SELECT name, joined FROM people ORDER BY id"));
      // Offline, the table list comes from the cache, which holds exactly one table.
      try (java.sql.ResultSet tables = c.getMetaData().getTables(null, null, "%", null)) {
        assertTrue(tables.next()); // the cache's tables, not the source's
        assertEquals("people", tables.getString("TABLE_NAME"));
        assertFalse(tables.next());
      }
    }
  }

  @Test
  void autoCacheCopiesTheTableOnFirstRead(@TempDir Path dir) throws Exception {
    String url = source(dir) + "CacheLocation=" + dir;
    try (Connection c = DriverManager.getConnection(url + ";AutoCache=true")) {
      // The query keeps only the Oslo rows, yet AutoCache copies the whole table, so the offline
      // count below sees 4 rows, not 2.
      assertEquals(List.of("Ann", "Cid"), rows(c, "SELECT name FROM people WHERE city = 'Oslo' ORDER BY name"));
    }
    Files.delete(dir.resolve("people.json"));
    try (Connection c = DriverManager.getConnection(url + ";Offline=true")) {
      // 121 is the sum of the ages 31, 25, 40 and 25.
      assertEquals(List.of("4|121"), rows(c, "SELECT COUNT(*), SUM(age) FROM people"));
      // The AutoCache copy is recorded in sys_syncstatus with Other set to AutoCache.
      assertEquals(List.of("people|SUCCESS|AutoCache"), rows(c, "SELECT ReplicateId, Status, Other FROM sys_syncstatus"));
    }
  }

  @Test
  void replicateIntoDerbyWritesStatusAndASecondRunBacksUpAndRefreshes(@TempDir Path dir) throws Exception {
    // Keeps Derby's log file inside the temporary folder.
    System.setProperty("derby.stream.error.file", dir.resolve("derby.log").toString());
    String derby = "jdbc:derby:" + dir.resolve("db");
    // The quotes keep ';create=true' inside the CacheConnection value instead of starting a new
    // property.
    String url = source(dir) + "CacheDriver=org.apache.derby.jdbc.EmbeddedDriver;CacheConnection='" + derby + ";create=true'";
    try (Connection c = DriverManager.getConnection(url)) {
      assertEquals(4, update(c, "REPLICATE people"));
      assertEquals(List.of("people|SUCCESS|4|REPLICATE"), rows(c, "SELECT ReplicateId, Status, AffectedRows, Other FROM sys_syncstatus"));
      // the source loses a row; the second run keeps the old table as a backup
      Files.writeString(dir.resolve("people.json"), Files.readString(DATA.resolve("people.json"))
          .replaceFirst(",\\s*\\{\"id\": 4[^}]*\\}", ""));
      // The regex removed the object with id 4, so the second run copies 3 rows.
      assertEquals(3, update(c, "REPLICATE people"));
      // Other names the backup table after the prefix "REPLICATE; backup ", and the substring
      // below extracts that name.
      String other = rows(c, "SELECT Other FROM sys_syncstatus WHERE ReplicateId = 'people'").get(0);
      assertTrue(other.startsWith("REPLICATE; backup "), other);
      try (Connection target = DriverManager.getConnection(derby)) {
        assertEquals(List.of("3"), rows(target, "SELECT COUNT(*) FROM \"people\""));
        // The backup still holds the 4 rows of the first run.
        assertEquals(List.of("4"), rows(target, "SELECT COUNT(*) FROM \"" + other.substring("REPLICATE; backup ".length()) + "\""));
      }
    }
  }

  /** PostgreSQL as the target: .ci/postgres.sh starts one for CI and sets REST_TEST_PG_URL. */
  @Test
  void replicateIntoPostgresWritesStatusAndASecondRunBacksUp(@TempDir Path dir) throws Exception {
    String pg = System.getenv("REST_TEST_PG_URL");
    assumeTrue(pg != null && !pg.isEmpty(), "REST_TEST_PG_URL is not set");
    try (Connection target = DriverManager.getConnection(pg)) {
      // The PostgreSQL database outlives the test, so tables from earlier runs are dropped first.
      update(target, "DROP TABLE IF EXISTS people, sys_syncstatus");
    }
    try (Connection c = DriverManager.getConnection(source(dir) + "CacheDriver=org.postgresql.Driver;CacheConnection='" + pg + "'")) {
      assertEquals(4, update(c, "REPLICATE people"));
      assertEquals(List.of("people|SUCCESS|4|REPLICATE"), rows(c, "SELECT ReplicateId, Status, AffectedRows, Other FROM sys_syncstatus"));
      // The source is unchanged, so the second run copies 4 rows again while keeping the first
      // copy as a backup.
      assertEquals(4, update(c, "REPLICATE people"));
      String other = rows(c, "SELECT Other FROM sys_syncstatus WHERE ReplicateId = 'people'").get(0);
      assertTrue(other.startsWith("REPLICATE; backup "), other);
      try (Connection target = DriverManager.getConnection(pg)) {
        assertEquals(List.of("Ann|2020-01-15", "Dee|2022-03-09"), rows(target, "SELECT name, joined FROM people WHERE id IN (1, 4) ORDER BY id"));
        assertEquals(List.of("4"), rows(target, "SELECT COUNT(*) FROM \"" + other.substring("REPLICATE; backup ".length()) + "\""));
      }
    }
  }

  @Test
  void mergeOnTheCacheChangesTheMatchedRowsAndAddsTheOthers(@TempDir Path dir) throws Exception {
    String url = source(dir) + "CacheLocation=" + dir;
    try (Connection c = DriverManager.getConnection(url)) {
      update(c, "CACHE people");
      // Caches the result of a query as a new table named oslo.
      update(c, "CACHE [oslo] SELECT id, name, age FROM people WHERE city = 'Oslo'");
    }
    // Offline, the UPDATE, INSERT and MERGE below run against the cache database.
    try (Connection c = DriverManager.getConnection(url + ";Offline=true")) {
      // Two rows match: Ann and Cid live in Oslo.
      assertEquals(2, update(c, "UPDATE oslo SET age = age + 1"));
      assertEquals(1, update(c, "INSERT INTO oslo (id, name, age) VALUES (9, 'Zed', 50)"));
      update(c, "MERGE INTO people USING oslo AS o ON people.id = o.id WHEN MATCHED THEN UPDATE SET age = o.age"
          + " WHEN NOT MATCHED THEN INSERT (id, name, age) VALUES (o.id, o.name, o.age)");
      // Ann goes from 31 to 32 and Cid from 40 to 41 through the matched branch, Zed is added by
      // the not-matched branch, and Bob and Dee are unchanged.
      assertEquals(List.of("1|Ann|32", "2|Bob|25", "3|Cid|41", "4|Dee|25", "9|Zed|50"),
          rows(c, "SELECT id, name, age FROM people ORDER BY id"));
    }
  }

  /** CacheSchema puts the cached tables and sys_syncstatus in that schema of the target, and reads them there. */
  @Test
  void cacheSchemaPutsTheTablesInThatSchemaOfPostgres(@TempDir Path dir) throws Exception {
    String pg = System.getenv("REST_TEST_PG_URL");
    assumeTrue(pg != null && !pg.isEmpty(), "REST_TEST_PG_URL is not set");
    try (Connection target = DriverManager.getConnection(pg)) {
      // The quoted "S2" keeps its upper case in PostgreSQL. Recreating the schema gives each run
      // an empty one.
      update(target, "DROP SCHEMA IF EXISTS \"S2\" CASCADE");
      update(target, "CREATE SCHEMA \"S2\"");
    }
    String url = source(dir) + "CacheDriver=org.postgresql.Driver;CacheConnection='" + pg + "';CacheSchema=S2";
    try {
      try (Connection c = DriverManager.getConnection(url)) {
        assertEquals(4, update(c, "REPLICATE people"));
        assertEquals(4, update(c, "REPLICATE people")); // the first copy stays as a backup in S2
      }
      Files.delete(dir.resolve("people.json"));
      try (Connection c = DriverManager.getConnection(url + ";Offline=true")) {
        assertEquals(List.of("Ann", "Dee"), rows(c, "SELECT name FROM people WHERE id IN (1, 4) ORDER BY id"));
        assertEquals(List.of("people|SUCCESS"), rows(c, "SELECT ReplicateId, Status FROM sys_syncstatus"));
      }
      try (Connection target = DriverManager.getConnection(pg)) {
        // Expects 4 rows in people and 1 status row, plus 3 tables in S2: people, sys_syncstatus
        // and the backup.
        assertEquals(List.of("4|1|3"), rows(target, "SELECT (SELECT COUNT(*) FROM \"S2\".people), (SELECT COUNT(*) FROM \"S2\".sys_syncstatus),"
            + " (SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'S2')"));
      }
    } finally {
      // Runs in finally, so the schema is dropped even when an assertion fails.
      try (Connection target = DriverManager.getConnection(pg)) {
        update(target, "DROP SCHEMA \"S2\" CASCADE");
      }
    }
  }
}
