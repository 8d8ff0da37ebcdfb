package NorvaNo;

import java.sql.Types;

/**
 * The current row of an evaluation, with the layout of its columns (table and column name, SQL
 * type). Column nodes bound to it ({@link ColumnRef#bind(RowBinding, int)}) read their value from
 * the row set with {@link #setRow(Object[])}.
 */
public final class RowBinding {
    private final String[] tables;
    private final String[] names;
    private final int[] sqlTypes;
    private Object[] row;

    /**
     * @param tables the table (alias or name) each column belongs to; null entries match any
     *     qualifier
     * @param names the column names
     * @param sqlTypes the java.sql.Types type of each column; null or Types.OTHER to type values
     *     by their class
     */
    public RowBinding(String[] tables, String[] names, int[] sqlTypes) {
        this.names = names;
        // Without tables every column is unqualified, and any qualifier matches it.
        this.tables = tables == null ? new String[names.length] : tables;
        this.sqlTypes = sqlTypes;
    }

    private int getSqlType(int i) {
        return sqlTypes == null ? Types.OTHER : sqlTypes[i];
    }

    public void setRow(Object[] row) {
        this.row = row;
    }

    /** The raw value of a column of the current row. */
    public Object getRaw(int i) {
        // A row not yet set, or one shorter than i, reads as null.
        return row == null || i >= row.length ? null : row[i];
    }

    /** The value of a column of the current row, typed by the column's type. */
    public TypedValue get(int i) {
        Object v = getRaw(i);
        if (v == null) {
            return TypedValue.nullValue();
        }
        int t = getSqlType(i);
        // These types give no conversion target, so the value is typed by its Java class.
        if (t == Types.OTHER || t == Types.NULL || t == Types.JAVA_OBJECT) {
            return ValueMath.toTyped(v);
        }
        return ValueMath.toTyped(v, t);
    }

    /**
     * The index of a column by name (case does not matter) and optional table qualifier; the
     * qualifier may carry a schema (s.t), of which the last part is compared. -1 when there is no
     * such column.
     *
     * @throws RuntimeException when an unqualified name matches columns of two tables.
     */
    public int find(String table, String name) {
        String qualifier = table;
        if (qualifier != null) {
            int dot = qualifier.lastIndexOf('.');
            if (dot >= 0) {
                // Only the last part counts, so "s.t" compares as "t".
                qualifier = qualifier.substring(dot + 1);
            }
        }
        int found = -1;
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null || !names[i].equalsIgnoreCase(name)) {
                continue;
            }
            // A column with no table matches any qualifier.
            if (qualifier != null && tables[i] != null && !tables[i].equalsIgnoreCase(qualifier)) {
                continue;
            }
            // Two matches are ambiguous only without a qualifier and when both columns name
            // different tables. The same table twice, or a null table, keeps the first match.
            if (found >= 0 && qualifier == null && tables[i] != null && tables[found] != null
                    && !tables[i].equalsIgnoreCase(tables[found])) {
                throw ExceptionHelper.toRuntimeException(ExceptionHelper.create(ErrorCategory.SQL,
                        "Ambiguous column name [{0}].", name));
            }
            // The first match is returned. Later matches serve only the ambiguity check.
            if (found < 0) {
                found = i;
            }
        }
        return found;
    }
}
