package NorvaNo;

import static NorvaNo.JsonSourceTest.DATA;
import static NorvaNo.JsonSourceTest.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The property grid over the driver's properties, and the leftover parts joined to a caller.
 */
class ComponentsTest {
  private static int row(PropertySheet sheet, String name) {
    for (int i = 0; i < sheet.size(); i++) {
      if (sheet.get(i).name.equals(name)) {
        return i;
      }
    }
    throw new AssertionError(name + " is not on the sheet");
  }

  @Test
  void choiceAndPasswordEditsReachTheModelAndTheConnectionString() throws SQLException {
    String url = "jdbc:rest:Format=JSON;URI=" + DATA.resolve("orders.json");
    DriverPropertyInfo[] infos = DriverManager.getDriver(url).getPropertyInfo(url, new Properties());
    PropertySheet sheet = new PropertySheet(infos, DriverRegistry.find("jdbc"));
    GridModel model = new GridModel(sheet);
    GridCellEditor editor = new GridCellEditor(model);
    editor.setCallback(model);
    JTable table = new JTable(model); // no window: the editors are only made, never shown
    int choiceRow = row(sheet, "DataModel");
    int secretRow = row(sheet, "ProxyPassword");

    ComboCellEditor choice = (ComboCellEditor) editor.getTableCellEditorComponent(table, model.getValueAt(choiceRow, 1), true, choiceRow, 1);
    choice.setSelectedItem("Relational");
    JPasswordField secret = (JPasswordField) editor.getTableCellEditorComponent(table, model.getValueAt(secretRow, 1), true, secretRow, 1);
    secret.setText("p;w");
    secret.postActionEvent();

    int passwordRow = row(sheet, "Password "); // the driver reports the name with a trailing space
    assertTrue(editor.getTableCellEditorComponent(table, model.getValueAt(passwordRow, 1), true, passwordRow, 1) instanceof JPasswordField);

    assertEquals("Relational", model.getValueAt(choiceRow, 1));
    assertEquals("********", model.getValueAt(secretRow, 1));
    String edits = model.getConnectionString();
    assertEquals("DataModel=Relational;ProxyPassword=\"p;w\";", edits);
    try (Connection c = DriverManager.getConnection(url + ";" + edits)) {
      assertEquals(List.of("A|1", "B|1", "C|2"), rows(c, "SELECT sku, orders_id FROM items ORDER BY sku"));
    }
    DriverPropertyInfo[] after = DriverManager.getDriver(url).getPropertyInfo(url + ";" + edits, new Properties());
    assertEquals("p;w", Arrays.stream(after).filter(p -> p.name.equals("ProxyPassword")).findFirst().orElseThrow().value);
  }

  @Test
  void theDefaultBranchOfASelectRunsWhenNoCaseMatches(@TempDir Path location) throws Exception {
    String pick = "<api:select value=\"[Name]\"><api:case value=\"apple\"><api:set attr=\"Kind\" value=\"fruit\" /></api:case>"
        + "<api:default><api:set attr=\"Kind\" value=\"other\" /></api:default></api:select>";
    Files.writeString(location.resolve("things.rsd"),
        "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://apiscript.com/ns?v1\">"
        + "<api:info title=\"things\"><attr name=\"Name\" xs:type=\"string\" /><attr name=\"Kind\" xs:type=\"string\" /></api:info>"
        + "<api:script method=\"GET\">"
        + "<api:set attr=\"Name\" value=\"apple\" />" + pick + "<api:push />"
        + "<api:set attr=\"Name\" value=\"brick\" />" + pick + "<api:push />"
        + "</api:script></api:script>");
    Files.writeString(location.resolve("stray.rsd"),
        "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://apiscript.com/ns?v1\">"
        + "<api:info title=\"stray\"><attr name=\"Kind\" xs:type=\"string\" /></api:info>"
        + "<api:script method=\"GET\"><api:default><api:set attr=\"Kind\" value=\"x\" /></api:default><api:push /></api:script></api:script>");
    try (Connection c = DriverManager.getConnection("jdbc:rest:Location=" + location)) {
      assertEquals(List.of("apple|fruit", "brick|other"), rows(c, "SELECT Name, Kind FROM things ORDER BY Name"));
      SQLException e = assertThrows(SQLException.class, () -> rows(c, "SELECT Kind FROM stray"));
      assertTrue(e.getMessage().contains("cannot be a child of"), e.getMessage());
    }
  }
}
