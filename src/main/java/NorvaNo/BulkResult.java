package NorvaNo;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * The rows a JDBC result set reads: either the engine's {@link Result} of a statement, or rows
 * made in memory (the DatabaseMetaData lists). It also carries what the result set reports about
 * where the rows came from: the parsed statement and the JDBC statement that ran it. Rows are
 * read forward; a row limit set with {@link #setMaxRows(int)} ends them early.
 */
public class BulkResult {
  private final Result result;
  private final Column[] columns;
  private final List<Object[]> rows;
  private final ClauseBase clause;
  private Statement statement;
  private int maxRows;
  private int row;
  private Object[] current;
  private boolean closed;

  /** The rows of an engine result; the clause is the parsed statement, or null. */
  public BulkResult(Result result, ClauseBase clause) throws SQLException {
    this.result = result;
    this.rows = null;
    this.clause = clause;
    try {
      Column[] resultColumns = result.getColumns();
      // A null column list from an engine result becomes an empty array.
      this.columns = resultColumns == null ? new Column[0] : resultColumns;
    } catch (Exception ex) {
      throw UrlUtil.toSQLException(ex);
    }
  }

  /** Rows made in memory, each an array with one value a column. */
  public BulkResult(Column[] columns, List<Object[]> rows) {
    this.result = null;
    this.columns = columns;
    this.rows = rows;
    this.clause = null;
  }

  public Column[] getColumns() {
    return columns;
  }

  public ClauseBase getClause() {
    return clause;
  }

  /** The JDBC statement whose run gave the rows, or null for metadata rows. */
  public Statement getStatement() {
    return statement;
  }

  public void setStatement(Statement statement) {
    this.statement = statement;
  }

  /** At most this many rows are read; 0 for no limit. */
  public void setMaxRows(int maxRows) {
    this.maxRows = maxRows;
  }

  /** Moves to the next row; false once the rows (or the row limit) are used up. */
  public boolean next() throws SQLException {
    if (closed) {
      return false;
    }
    // The limit is checked before reading, so the source is never advanced past the last allowed
    // row.
    if (maxRows > 0 && row >= maxRows) {
      return false;
    }
    boolean found;
    if (result != null) {
      try {
        found = result.next();
      } catch (Exception ex) {
        throw UrlUtil.toSQLException(ex);
      }
    } else {
      found = row < rows.size();
      // For memory rows, row is also the index of the next row. For engine rows it only counts
      // toward the limit.
      current = found ? rows.get(row) : null;
    }
    if (found) {
      row++;
    }
    return found;
  }

  /** Value of a column (0-based) of the current row, as the source gave it. */
  public Object getValue(int column) throws SQLException {
    if (result != null) {
      try {
        // Engine rows are read directly, with no current-row check here.
        return result.getValue(column);
      } catch (Exception ex) {
        throw UrlUtil.toSQLException(ex);
      }
    }
    if (current == null) {
      throw new SQLException("The result set has no current row.");
    }
    // A column past the end of a memory row reads as null rather than failing.
    return column < current.length ? current[column] : null;
  }

  public void close() throws SQLException {
    if (closed) {
      return;
    }
    // Marked closed before the result is closed, so a failing close is not retried and next
    // reports no more rows.
    closed = true;
    current = null;
    if (result != null) {
      try {
        result.close();
      } catch (Exception ex) {
        throw UrlUtil.toSQLException(ex);
      }
    }
  }
}
