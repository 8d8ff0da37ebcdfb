package NorvaNo;

/**
 * Receives a committed cell edit of a property sheet: the property (column) name and its new value.
 */
public interface CellCallback
{
  /**
   * column holds the property name, not a position.
   */
  void commit(String column, String value);
}
