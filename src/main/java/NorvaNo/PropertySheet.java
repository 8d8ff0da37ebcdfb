package NorvaNo;

import java.sql.DriverPropertyInfo;

/**
 * The rows of a connection-property grid, built from the driver's getPropertyInfo result. Each
 * property becomes a ColumnSpec that tells the cell editor which kind of cell to use: a property
 * with choices gets a combo cell, a boolean property the true/false combo, a PASSWORD or SENSITIVE
 * property a password cell, a FILESELECTOR or FOLDERSELECTOR property a browse cell, any other a
 * text cell. Types and flags come from the driver's property definition table.
 */
public class PropertySheet
{
  private final ColumnSpec[] specs;

  /**
   * definitions is the property table of the URL's prefix (DriverRegistry.find); it may be null,
   * then every property without choices is a text cell.
   */
  public PropertySheet(DriverPropertyInfo[] infos, PropertyReader definitions) {
    // Field 2 is the type, field 9 the secrecy mark and field 14 the editor hints of each row.
    java.util.Hashtable<String, String[]> rows = new java.util.Hashtable<String, String[]>();
    if (definitions != null) {
      while (definitions.next()) {
        // Keys are lower-cased so lookups ignore case; a later row with the same name replaces an
        // earlier one.
        rows.put(definitions.getField(0).toLowerCase(),
          new String[] { definitions.getField(2), definitions.getField(9), definitions.getField(14) });
      }
    }

    specs = new ColumnSpec[infos.length];
    for (int i = 0; i < infos.length; i++) {
      // A property missing from the table gets empty type, secrecy and hints, so it is a text cell
      // unless the driver gives choices.
      String[] row = rows.get(infos[i].name.trim().toLowerCase());
      specs[i] = new ColumnSpec(infos[i], row == null ? "" : row[0],
        row == null ? "" : row[1], row == null ? "" : row[2]);
    }
  }

  public int size() {
    return specs.length;
  }

  public ColumnSpec get(int index) {
    return specs[index];
  }

  /**
   * One property of the sheet and the kind of cell that edits it.
   */
  public static class ColumnSpec
  {
    /** The choices offered for a boolean property. */
    public static final String[] presetOptions = { "true", "false" };

    public final String name;
    /** The value the property had when the sheet was built. */
    public final String defaultValue;
    public final String description;
    public final boolean required;
    public final String type;
    public final boolean password;
    public final boolean button;
    public final boolean combo;
    /** The choices of a combo cell (a String[]), null otherwise. */
    public final Object options;

    ColumnSpec(DriverPropertyInfo info, String type, String secrecy, String hints) {
      this.name = info.name;
      // A null current value shows as empty text.
      this.defaultValue = info.value == null ? "" : info.value;
      this.description = info.description;
      this.required = info.required;
      this.type = type;
      // Secrecy must match a whole word in any case; hints are matched as substrings, so one hint
      // field can hold several words.
      this.password = secrecy.equalsIgnoreCase("PASSWORD") || secrecy.equalsIgnoreCase("SENSITIVE");
      String upper = hints.toUpperCase();
      this.button = upper.contains("FILESELECTOR") || upper.contains("FOLDERSELECTOR");
      // An empty choices array does not make a combo.
      this.combo = info.choices != null && info.choices.length > 0;
      this.options = combo ? info.choices : null;
    }

    public boolean hasPresetOptions() {
      // Depends only on the table type, so a property without a table row is never boolean.
      return "boolean".equalsIgnoreCase(type);
    }
  }
}
