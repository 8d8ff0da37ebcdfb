package NorvaNo;

import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Table model of a PropertySheet: one row per property, a Name and a Value column. Values change
 * only through commit (the GridCellEditor's callback); a set password value shows as asterisks.
 * getConnectionString() gives the changed properties in connection-string form.
 */
public class GridModel extends AbstractTableModel implements CellCallback
{
  private final PropertySheet sheet;
  private final Hashtable<String, String> values = new Hashtable<String, String>();

  public GridModel(PropertySheet sheet) {
    this.sheet = sheet;
    // Every property starts at its default, and getConnectionString compares against these
    // starting values.
    for (int i = 0; i < sheet.size(); i++)
      values.put(sheet.get(i).name, sheet.get(i).defaultValue);
  }

  public int getRowCount() {
    return sheet.size();
  }

  public int getColumnCount() {
    return 2;
  }

  @Override
  public String getColumnName(int column) {
    return column == 0 ? "Name" : "Value";
  }

  public Object getValueAt(int row, int column) {
    PropertySheet.ColumnSpec spec = sheet.get(row);
    if (column == 0) return spec.name;
    String value = values.get(spec.name);
    // A set password shows as eight asterisks, whatever its length.
    return spec.password && value.length() > 0 ? "********" : value;
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    // Only the Value column can be edited; names stay fixed.
    return column == 1;
  }

  /**
   * The ColumnSpec of the row, or null outside the sheet.
   */
  public Object getItemAt(int row) {
    return row >= 0 && row < sheet.size() ? sheet.get(row) : null;
  }

  /**
   * Shows the description of the property under the pointer as the table's tool tip.
   */
  public void handleMouse(MouseEvent event) {
    if (event.getSource() instanceof JTable) {
      JTable table = (JTable)event.getSource();
      int row = table.rowAtPoint(event.getPoint());
      // A view row may differ from the model row when the table is sorted. -1 (no row) is passed
      // through, and getItemAt turns it into null.
      if (row >= 0) row = table.convertRowIndexToModel(row);
      Object item = getItemAt(row);
      // Off the rows the tool tip keeps its last text.
      if (item instanceof PropertySheet.ColumnSpec)
        table.setToolTipText(((PropertySheet.ColumnSpec)item).description);
    }
  }

  public void commit(String column, String value) {
    for (int i = 0; i < sheet.size(); i++) {
      if (sheet.get(i).name.equals(column)) {
        // A null value is stored as "". An unchanged value fires no update, and a name not on the
        // sheet is ignored.
        String text = value == null ? "" : value;
        if (!text.equals(values.get(column))) {
          values.put(column, text);
          fireTableRowsUpdated(i, i);
        }
        return;
      }
    }
  }

  /**
   * The current value of a property ("" when it has none), null for a name not on the sheet.
   */
  public String getValue(String name) {
    return values.get(name);
  }

  /**
   * The properties whose value differs from the sheet's starting value, as Name=Value pairs joined
   * by ';', in sheet order; append it to the URL the sheet was built from.
   */
  public String getConnectionString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < sheet.size(); i++) {
      PropertySheet.ColumnSpec spec = sheet.get(i);
      String value = values.get(spec.name);
      // Every pair ends with ';', the last one too: a Port changed from "" to "80" adds
      // "Port=80;".
      if (!value.equals(spec.defaultValue))
        sb.append(spec.name).append('=').append(value).append(';');
    }
    return sb.toString();
  }
}
