package NorvaNo;

import java.util.Vector;

/**
 * Builds the result of a step that runs in the engine itself: rows held in memory
 * ({@link #withColumns(Column[], Vector)}), or only a count of changed rows
 * ({@link #withCount(int)}).
 */
public class ProtocolStep {
    private final ConnectionBase connection;
    private final ResultListener listener;
    private Column[] columns = new Column[0];
    private Vector<Vector> rows = new Vector<Vector>();
    /**
     * -1 means no count of changed rows is reported; withCount replaces it.
     */
    private int rowsAffected = -1;

    public ProtocolStep(ConnectionBase connection, ResultListener listener) {
        this.connection = connection;
        this.listener = listener;
    }

    /** Rows in memory: one Vector of column values per row, typed as the columns say. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public ProtocolStep withColumns(Column[] columns, Vector rows) {
        // Null becomes an empty array or Vector, so build always passes columns and rows that are
        // not null.
        this.columns = columns == null ? new Column[0] : columns;
        this.rows = rows == null ? new Vector<Vector>() : rows;
        return this;
    }

    /** Same as {@link #withColumns(Column[], Vector)}. */
    @SuppressWarnings("rawtypes")
    public ProtocolStep select(Column[] columns, Vector rows) {
        return withColumns(columns, rows);
    }

    /** Same as {@link #withColumns(Column[], Vector)}. */
    @SuppressWarnings("rawtypes")
    public ProtocolStep load(Column[] columns, Vector rows) {
        return withColumns(columns, rows);
    }

    /** A result without rows that reports the number of changed rows (-1 for none). */
    public ProtocolStep withCount(int rowsAffected) {
        this.rowsAffected = rowsAffected;
        return this;
    }

    /** Same as {@link #withCount(int)}. */
    public ProtocolStep withStatus(int rowsAffected) {
        return withCount(rowsAffected);
    }

    /**
     * Every call builds a new result from the columns, rows and count set so far.
     */
    public Result build() throws Exception {
        // Only an HttpConnection is handed to the result; any other connection gives it null.
        HttpConnection http = connection instanceof HttpConnection ? (HttpConnection) connection : null;
        StepResult result = new StepResult(http, columns, rows, rowsAffected);
        // The listener is set on the result before initialize runs.
        result.setListener(listener);
        result.initialize();
        return result;
    }

    /** Same as {@link #build()}. */
    public Result getResult() throws Exception {
        return build();
    }

    /** In-memory rows with a count of changed rows. */
    static class StepResult extends VectorResultSet {
        private final int rowsAffected;

        StepResult(HttpConnection connection, Column[] columns, Vector<Vector> rows, int rowsAffected) {
            super(connection, columns, rows);
            this.rowsAffected = rowsAffected;
        }

        @Override
        public int getRowsAffected() {
            return rowsAffected;
        }
    }
}
