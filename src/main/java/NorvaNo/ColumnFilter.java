package NorvaNo;

/**
 * A step that chooses the columns a result shows: given the columns a source gives, it sets the
 * selected columns of the mapping, or leaves them null to keep the source columns.
 */
public interface ColumnFilter {
  /**
   * Works on the mapping in place; setting nothing keeps every source column.
   */
  void apply(ColumnMapping columns) throws Exception;
}
