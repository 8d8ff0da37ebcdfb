package NorvaNo;

/**
 * The columns of one result on their way through the column filters: the table definition they
 * belong to, the columns the source gives, and the columns a filter selected from them (null until
 * a filter selects any).
 */
public class ColumnMapping
{
  public final SqlStatement descriptor;
  public final Column[] sourceColumns;
  /**
   * Not final, since a filter fills it in; null means the source columns are kept.
   */
  public Column[] selectedColumns;

  public ColumnMapping(SqlStatement descriptor, Column[] sourceColumns) {
    this.descriptor = descriptor;
    this.sourceColumns = sourceColumns;
  }
}
