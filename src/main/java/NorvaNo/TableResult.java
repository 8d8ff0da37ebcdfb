/*
 * Turns a SHOW statement's table into a driver result. toResult first builds one column definition
 * per binding. It then reads the rows from whichever source the constructor kept, either the item
 * list or an open Result, and converts string values of BIGINT columns to Long on the way. The
 * finished columns and rows are handed to a ProtocolStep built on the given connection.
 */
package NorvaNo;

import java.sql.Types;
import java.util.Vector;

import rssbus.RSBItem;

/**
 * A table a SHOW statement gives: its columns ({@link ColumnBinding}s) and rows, either items
 * whose attributes hold the values (read by each column's name) or the rows of a result (read by
 * each column's source name).
 */
final class TableResult extends StatementResult {
    private final String schema;
    private final ColumnBinding[] columns;
    private final Vector items;
    private final Result result;

    /** Rows from items: one RSBItem per row. */
    TableResult(String schema, ColumnBinding[] columns, Vector items) {
        this.schema = schema;
        this.columns = columns;
        this.items = items == null ? new Vector() : items;
        this.result = null;
    }

    /** Rows from a result; it is closed once read. */
    TableResult(String schema, ColumnBinding[] columns, Result result) {
        this.schema = schema;
        this.columns = columns;
        this.items = null;
        this.result = result;
    }

    String getSchema() {
        return schema;
    }

    ColumnBinding[] getColumns() {
        return columns;
    }

    @Override
    Result toResult(HttpConnection connection) throws Exception {
        Column[] out = new Column[columns.length];
        for (int i = 0; i < columns.length; i++) {
            int type = columns[i].getSqlType();
            // Nineteen is the digit count of the largest long, 9223372036854775807; every other
            // type gets the shared default size.
            int size = type == Types.BIGINT ? 19 : BaseMetadataProvider.DEFAULT_SIZE;
            out[i] = new ColumnDefinition(i, null, schema, null, columns[i].getLabel(), type, type, size, 0, 10,
                                          false, false, false, true, true, false, false, null, null, null);
        }
        Vector<Vector> rows = new Vector<Vector>();
        if (items != null) {
            for (Object o : items) {
                RSBItem item = (RSBItem) o;
                Vector<Object> row = new Vector<Object>();
                for (ColumnBinding c : columns) {
                    row.add(convert(item.getAttr(c.getName()), c.getSqlType()));
                }
                rows.add(row);
            }
        } else if (result != null) {
            try {
                Column[] source = result.getColumns();
                int[] index = new int[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // By default a binding reads the source column at its own position, or null
                    // when the source is narrower: with 3 bindings and 2 source columns, binding 2
                    // starts at -1.
                    index[i] = i < source.length ? i : -1;
                    for (int j = 0; j < source.length; j++) {
                        // A name match, ignoring case, overrides the position, and the first
                        // matching source column wins; source columns whose name is null are
                        // skipped.
                        if (source[j].getName() != null && (source[j].getName().equalsIgnoreCase(columns[i].getSourceName())
                                || source[j].getColumnName().equalsIgnoreCase(columns[i].getName()))) {
                            index[i] = j;
                            break;
                        }
                    }
                }
                while (result.next()) {
                    Vector<Object> row = new Vector<Object>();
                    for (int i = 0; i < columns.length; i++) {
                        Object v = index[i] < 0 ? null : result.getValue(index[i]);
                        // Only string values are converted; values the result already typed pass
                        // through unchanged.
                        row.add(v instanceof String ? convert((String) v, columns[i].getSqlType()) : v);
                    }
                    rows.add(row);
                }
            } finally {
                // Closes the result even when reading a row fails.
                result.close();
            }
        }
        return new ProtocolStep(connection, null).withColumns(out, rows).build();
    }

    private static Object convert(String value, int sqlType) {
        // Only non-null BIGINT values are parsed: " 42 " becomes 42L after trimming, while "abc"
        // stays the string it was.
        if (value == null || sqlType != Types.BIGINT) {
            return value;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
