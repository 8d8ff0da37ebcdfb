package NorvaNo;

/**
 * Walks the rows of a property definition table, 19 fields a row. Call next() before reading the
 * first row; getField(i) reads field i of the current row.
 */
public class PropertyReader {
  private static final int FIELDS = 19;
  private final String[] table;
  private int row = -1;

  public PropertyReader(PropertyProvider provider) {
    this.table = provider.getProperties();
  }

  /**
   * Moves to the next row; false once the table is used up.
   */
  public boolean next() {
    // Moves only if a whole row fits: a 40-entry table gives rows 0 and 1 (38 entries), and the
    // last 2 entries are never read.
    if ((row + 1) * FIELDS + FIELDS > table.length) {
      return false;
    }
    row++;
    return true;
  }

  public String getField(int index) {
    // Before the first next() the row is -1, so this index is negative and throws.
    return table[row * FIELDS + index];
  }

  /**
   * Field 6 holds "true" for a required property, in either case.
   */
  public boolean isRequired() {
    return "true".equalsIgnoreCase(getField(6));
  }
}
