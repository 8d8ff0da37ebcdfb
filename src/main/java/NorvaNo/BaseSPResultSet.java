package NorvaNo;

import java.sql.SQLException;
import java.util.Collections;

/**
 * The result set of a stored procedure call. A procedure gives its output values as the columns
 * of its first row; a callable statement reads them with {@link #getOutputValues()}, which may
 * read that row ahead without taking it from the caller of next().
 */
public class BaseSPResultSet extends BaseResultSet {
  private Object[] outputRow;
  private boolean readAhead;

  public BaseSPResultSet(BulkResult bulkResult, ConnectionContext connection) throws SQLException {
    super(bulkResult, connection);
  }

  @Override
  protected boolean fetch() throws SQLException {
    if (readAhead) {
      readAhead = false;
      return true;
    }
    return super.fetch();
  }

  /**
   * A result set positioned on a copy of the first row (with no row when the procedure gave
   * none). Read before the first next(), the row stays for next() to give; read later, it is the
   * row as first seen.
   */
  public BaseResultSet getOutputValues() throws SQLException {
    if (outputRow == null) {
      outputRow = readOutputRow();
    }
    Column[] columns = bulkResult.getColumns();
    BaseResultSet values = new BaseResultSet(new BulkResult(columns,
        outputRow.length == 0 ? Collections.<Object[]>emptyList() : Collections.singletonList(outputRow)), connection);
    values.next();
    return values;
  }

  private Object[] readOutputRow() throws SQLException {
    if (isClosed()) {
      throw new SQLException("The result set is closed.");
    }
    if (getRow() == 0 && !isAfterLast()) {
      if (!super.fetch()) {
        return new Object[0];
      }
      readAhead = true;
    } else if (getRow() != 1) {
      throw new SQLException("The output values were passed over: the result set is past its first row.");
    }
    Column[] columns = bulkResult.getColumns();
    Object[] values = new Object[columns.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = bulkResult.getValue(i);
    }
    return values;
  }
}
