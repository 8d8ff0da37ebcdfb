package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the rows of the sys_syncstatus table of a target (one row for each table that CACHE,
 * REPLICATE or AutoCache wrote: what was copied from where, when, how it ended and how many rows
 * it wrote), optionally only those a condition holds for. A target without the table has no rows.
 */
class SyncStatusReader {
    /** The table's name in the target. */
    static final String TABLE = "sys_syncstatus";

    private final List<Object[]> rows;
    private final String[] names;
    private final int[] types;
    private QueryEvaluator filter;
    private int index = -1;
    private Object[] row;

    private SyncStatusReader(List<Object[]> rows, String[] names, int[] types) {
        this.rows = rows;
        this.names = names;
        this.types = types;
    }

    /** Reads the sys_syncstatus rows of the target. */
    static SyncStatusReader open(Connection2 conn, JdbcTarget store) throws Exception {
        // The getters read fixed positions 0 to 9, so they depend on the column order
        // SyncStatusTable gives here.
        Column[] columns = new SyncStatusTable().getColumns();
        String[] names = new String[columns.length];
        int[] types = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            names[i] = columns[i].getName();
            types[i] = columns[i].getDataType();
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        ItemDescriptor table = ItemDescriptor.builder(TABLE).build();
        // A target without the table gives an empty reader rather than an error.
        if (store.tableExists(table)) {
            Result r = store.readTable(table);
            try {
                Column[] read = r.getColumns();
                while (r.next()) {
                    Object[] row = new Object[names.length];
                    // Columns are matched by name, ignoring case, so the target's column order
                    // does not matter. Target columns not in the table's definition are dropped,
                    // and definition columns the target lacks stay null.
                    for (int c = 0; c < read.length; c++) {
                        for (int n = 0; n < names.length; n++) {
                            if (names[n].equalsIgnoreCase(read[c].getName())) {
                                row[n] = r.getValue(c);
                            }
                        }
                    }
                    rows.add(row);
                }
            } finally {
                // Closed even when a read fails part way.
                r.close();
            }
        }
        return new SyncStatusReader(rows, names, types);
    }

    /** Keeps only the rows the condition holds for (over the table's columns); null keeps all. */
    void setFilter(SqlCondition filter) throws Exception {
        if (filter == null) {
            this.filter = null;
        } else {
            QueryBuilder q = new QueryBuilder(ScriptContext.DEFAULT);
            q.setWhere(filter);
            // Evaluated over the same names and types, in the same order as the row arrays.
            this.filter = new QueryEvaluator(q, names, types);
        }
    }

    /** Moves to the next row the filter keeps; false past the last. */
    boolean next() throws Exception {
        // The index keeps growing past the end, so every call after the first false also returns
        // false.
        while (++index < rows.size()) {
            row = rows.get(index);
            if (filter == null || filter.matches(row)) {
                return true;
            }
        }
        row = null;
        return false;
    }

    private Object get(int column) {
        // Before the first next() and after the last one, every getter gives null (0 for
        // getAffectedRows).
        return row == null ? null : row[column];
    }

    private String text(int column) {
        Object v = get(column);
        return v == null ? null : v.toString();
    }

    private Clock time(int column) {
        Object v = get(column);
        if (v instanceof java.util.Date) {
            return new Clock((java.util.Date) v);
        }
        // A value that is not a Date is parsed from its text.
        return v == null ? null : Clock.parse(v.toString());
    }

    String getReplicateId() {
        return text(0);
    }

    String getSource() {
        return text(1);
    }

    String getDestination() {
        return text(2);
    }

    String getQuery() {
        return text(3);
    }

    Clock getLastModTime() {
        return time(4);
    }

    Clock getLastRunTime() {
        return time(5);
    }

    String getStatus() {
        return text(6);
    }

    String getInfo() {
        return text(7);
    }

    int getAffectedRows() {
        Object v = get(8);
        // Null gives 0. Text is trimmed and then parsed, so text that is not an integer throws
        // NumberFormatException.
        return v instanceof Number ? ((Number) v).intValue() : v == null ? 0 : Integer.parseInt(v.toString().trim());
    }

    String getOther() {
        return text(9);
    }
}
