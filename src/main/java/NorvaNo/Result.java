package NorvaNo;

/**
 * The rows a statement gives, read forward: {@link #next()} moves to the next row (false after
 * the last), {@link #getValue(int)} reads a column of the current row (0-based) as it came, and
 * {@link #getValue(int, int)} reads it converted to a java.sql.Types type.
 */
public interface Result extends ExecutionResult {
    boolean next() throws Exception;

    Column[] getColumns() throws Exception;

    /** Number of columns of the rows. */
    default int getColumnCount() throws Exception {
        Column[] columns = getColumns();
        // A null column array counts as no columns.
        return columns == null ? 0 : columns.length;
    }

    /** The columns, as the schema of the rows. */
    default Column[] getSchema() throws Exception {
        return getColumns();
    }

    /** Value of a column of the current row as the source gave it, or null. */
    Object getValue(int column) throws Exception;

    /** Value of a column of the current row converted to a java.sql.Types type, or null. */
    Object getValue(int column, int sqlType) throws Exception;

    /** True when the column of the current row has no value. */
    default boolean isNullAt(int column) throws Exception {
        return getValue(column) == null;
    }

    /** Number of rows the result holds, where known; -1 when the rows stream. */
    @Override
    default int getRowCount() throws Exception {
        return -1;
    }

    /** 0-based number of the current row; -1 before the first. */
    int getIndex() throws Exception;

    /** True when the result holds rows; a result whose rows stream says so until proven empty. */
    default boolean hasRows() throws Exception {
        // A streaming result (-1) counts as having rows.
        return getRowCount() != 0;
    }

    /** True once the current row is past the last row of a result whose row count is known. */
    default boolean isEof() throws Exception {
        int count = getRowCount();
        // A result with an unknown row count is never at its end here.
        return count >= 0 && getIndex() >= count;
    }

    /** Moves forward to the given 0-based row; false when the result ends before it. */
    default boolean moveTo(int row) throws Exception {
        // Moving is forward only. At row 5, moveTo(3) skips the loop and returns false.
        while (getIndex() < row) {
            if (!next()) {
                return false;
            }
        }
        return getIndex() == row;
    }

    /** Rows changed by an INSERT, UPDATE or DELETE; -1 for a query. */
    default int getRowsAffected() throws Exception {
        return -1;
    }

    /** Sets the listener told when the result is complete. */
    void setListener(ResultListener listener);

    void close() throws Exception;
}
