package NorvaNo;

import rssbus.RSBException;

/**
 * An ordered list of columns, keyed by column name, with look-ups by name, alias and qualifier.
 * Names match ignoring case; a look-up that finds nothing gives -1 or null. Columns sort by
 * ordinal.
 */
public class ColumnList extends ColumnCollection {

  public ColumnList() {
    // An empty array rather than null, so a new list starts with zero items.
    super(new Column[0]);
  }

  /** A list holding the given columns in order; null gives an empty list. */
  public ColumnList(Column[] columns) {
    super(columns == null ? new Column[0] : columns);
  }

  public int size() {
    return count();
  }

  /** The first column whose name is the given one, or null. */
  public Column get(String name) {
    // A null alias checks the name alone; when names repeat, the first match wins.
    int index = indexOf(name, null);
    return index < 0 ? null : (Column) items.get(index);
  }

  public boolean contains(String name) {
    return indexOf(name, null) >= 0;
  }

  /**
   * True when a column has the given name and the given qualifier; a null qualifier matches only
   * a column without one.
   */
  public boolean contains(String name, String qualifier) {
    for (Object item : items) {
      Column column = (Column) item;
      // Both checks ignore case; null qualifiers compare as "", so null and "" match each other.
      if (column != null && same(name, column.getName())
          && same(qualifier == null ? "" : qualifier,
              column.getQualifier() == null ? "" : column.getQualifier())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Position of the first column matching the given name (its base name) and the given alias (the
   * name it shows, its alias or else its name); a null argument is not checked. -1 when none
   * matches or both are null.
   */
  public int indexOf(String name, String alias) {
    // With neither given every column would match, so this gives -1 rather than 0.
    if (name == null && alias == null) {
      return -1;
    }
    for (int i = 0; i < items.size(); i++) {
      Column column = (Column) items.get(i);
      if (column == null) {
        continue;
      }
      if (name != null && !same(name, column.getName())) {
        continue;
      }
      // getColumnName is the shown name (alias, else name), unlike the base name checked above.
      if (alias != null && !same(alias, column.getColumnName())) {
        continue;
      }
      return i;
    }
    return -1;
  }

  public Column[] getColumns() {
    return (Column[]) items.toArray(new Column[items.size()]);
  }

  public boolean isRequired(int index) throws RSBException {
    return ((Column) get(index)).isRequired();
  }

  public String getSourceName(int index) throws RSBException {
    return ((Column) get(index)).getSourceName();
  }

  public String getTableName(int index) throws RSBException {
    return ((Column) get(index)).getTableName();
  }

  public String getColumnName(int index) throws RSBException {
    return ((Column) get(index)).getColumnName();
  }

  @Override
  protected String getKey(Object item) {
    // The name is the key, so look-ups through the collection find columns by base name, not
    // alias.
    return item == null ? null : ((Column) item).getName();
  }

  @Override
  public int compare(Object first, Object second) {
    // Integer.compare cannot overflow as a subtraction of ordinals could; equal ordinals compare
    // equal.
    return Integer.compare(((Column) first).getOrdinal(), ((Column) second).getOrdinal());
  }

  private static boolean same(String a, String b) {
    // Two nulls are the same; null is never the same as text.
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }
}
