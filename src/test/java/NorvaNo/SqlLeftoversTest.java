/*
 * Checks four engine features through JDBC connections and direct calls to engine classes. Two
 * tests open a connection, one naming a views file and one a folder holding a script, and compare
 * the rows that queries return. The other two build engine objects by hand and compare formatted
 * dates, a rewritten statement and the type or value of function calls. Each test gets its own
 * temp folder, so the tests share no state.
 */
package NorvaNo;

import static NorvaNo.JsonSourceTest.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Local views in the metadata and system tables, the standard date format specifiers, and the
 * rewrite rules and typed functions of the engine.
 */
class SqlLeftoversTest {

  /**
   * The view's query renames age to years, so the metadata must report the alias rather than the
   * source column, with types taken from the query: name as VARCHAR and years as INTEGER.
   */
  @Test
  void aLocalViewHasColumnsAndIsASystemTableRow(@TempDir Path dir) throws Exception {
    Path views = dir.resolve("views.json");
    Files.writeString(views, "{\"OsloPeople\": {\"query\": \"SELECT name, age AS years FROM people WHERE city = 'Oslo'\"}}");
    try (Connection c = DriverManager.getConnection(SqlExtrasTest.PEOPLE + ";UserDefinedViews=" + views)) {
      List<String> columns = new ArrayList<>();
      try (ResultSet rs = c.getMetaData().getColumns(null, null, "OsloPeople", null)) {
        while (rs.next()) {
          columns.add(rs.getString("TABLE_NAME") + "." + rs.getString("COLUMN_NAME") + ":" + rs.getInt("DATA_TYPE"));
        }
      }
      assertEquals(List.of("OsloPeople.name:" + Types.VARCHAR, "OsloPeople.years:" + Types.INTEGER), columns);
      // Exactly one VIEW row is expected, because the file defines a single view.
      assertEquals(List.of("OsloPeople|VIEW"), rows(c, "SELECT TableName, TableType FROM sys_tables WHERE TableType = 'VIEW'"));
      assertEquals(List.of("name", "years"), rows(c, "SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'OsloPeople'"));
    }
  }

  @Test
  void oneLetterFormatsAreTheStandardPatterns() throws Exception {
    // Hour 14 shows as 2 PM in G, f and t, while the sortable s form keeps 14.
    Clock c = new Clock(2024, 5, 1, 14, 5, 9);
    assertEquals("5/1/2024 2:05:09 PM", c.format("G"));
    assertEquals("5/1/2024", c.format("d"));
    assertEquals("Wednesday, May 1, 2024 2:05 PM", c.format("f"));
    assertEquals("2024-05-01T14:05:09", c.format("s"));
    assertEquals("2:05 PM", c.format("t"));
    assertEquals("05/01/24", c.format("MM/dd/yy"));
    // the general date/long time pattern, not the era
    assertFalse(new CurrentDateFormatter().format(new String[0]).contains("AD"));
  }

  @Test
  void theCatalogQualifierRuleAndTheTypedFunctions() throws Exception {
    // The rule must drop only the leading catalog c from the column reference; the FROM table
    // keeps c.s.fruits, as the expected text shows.
    SqlStatement st = SqlStatement.parse("SELECT c.s.fruits.Name FROM c.s.fruits");
    RewriteResult result = new RewriteResult(st.getStatement(), false);
    List<Exception> errors = new ArrayList<>();
    new CatalogQualifierRemover(new QueryContext(null), errors).apply(st.getStatement(), result);
    assertTrue(errors.isEmpty());
    // After apply, isChanged must be true, so the rule has to mark the result whenever it edits
    // the tree.
    assertTrue(result.isChanged());
    assertEquals("SELECT s.fruits.Name FROM c.s.fruits", st.getStatement().toString());

    SqlExpression decimal = new SqlExpression() {
      @Override
      public Object evaluate(ExecutionContext context, Result row) {
        return new BigDecimal("-3.14159");
      }

      @Override
      public ColumnType resolveExpression(ExecutionContext context) {
        // ABS must return 3.14 rather than 3.14159, so the result carries fewer decimals than the
        // value. The only other input ABS is given is this declared type.
        return new ColumnType(Types.DECIMAL, 10, 2, 10);
      }
    };
    assertEquals(new BigDecimal("3.14"), new AbsFunction(null, List.of(decimal)).evaluate(new ExecutionContext(), null));
    SqlExpression ints = new SqlExpression() {
      @Override
      public Object evaluate(ExecutionContext context, Result row) {
        return -5;
      }

      @Override
      public ColumnType resolveExpression(ExecutionContext context) {
        return new ColumnType(Types.INTEGER, 10, 0, 10);
      }
    };
    // the sum of INTEGER values is a BIGINT
    assertEquals(Types.BIGINT, new SumFunction(null, List.of(ints)).resolveExpression(new ExecutionContext()).sqlType);
  }

  @Test
  void isnullOfAKeyColumnReachesTheScriptAsItsInput(@TempDir Path dir) throws Exception {
    // MinimizeIsnullKeyColumn: a key is never null, so ISNULL(color, 'none') = 'blue' runs as
    // color = 'blue', which the script takes as its input (without the rule: no row)
    Files.writeString(dir.resolve("keyed.rsd"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://apiscript.com/ns?v1\">"
        + "<api:info title=\"keyed\"><attr name=\"color\" xs:type=\"string\" key=\"true\" />"
        + "<attr name=\"kind\" xs:type=\"string\" /><input name=\"color\" /></api:info>"
        + "<api:set attr=\"color\" value=\"[_input.color | def(red)]\" /><api:check attr=\"_input.color\">"
        + "<api:set attr=\"kind\" value=\"asked\" /><api:else><api:set attr=\"kind\" value=\"default\" /></api:else>"
        + "</api:check><api:push /></api:script>");
    try (Connection c = DriverManager.getConnection("jdbc:rest:Location=" + dir)) {
      // Kind is asked, which the script sets only when _input.color exists, so the filter reached
      // the script as its input.
      assertEquals(List.of("blue|asked"), rows(c, "SELECT color, kind FROM keyed WHERE ISNULL(color, 'none') = 'blue'"));
      // With r as the escape character, 'r%' matches only the one-character string %, so the red
      // the script sets through def(red) matches nothing and no row is expected.
      assertEquals(List.of(), rows(c, "SELECT color FROM keyed WHERE ISNULL(color, 'none') LIKE 'r%' ESCAPE 'r'"));
    }
  }
}
