package NorvaNo;

import java.util.ArrayList;
import java.util.List;

import rssbus.RSBException;

/**
 * Columns, and optionally rows, that an operation works from: the columns of a table (or the
 * output columns of a procedure) that a query maps to source paths, and the rows of a table read
 * back one at a time with {@link #hasNext()}.
 */
public class RowSet
{
    private final Column[] columns;
    private final ProcedureColumnList parameters;
    private final List<Object[]> rows = new ArrayList<Object[]>();
    /**
     * -1 means before the first row; hasNext moves it onto a row.
     */
    private int current = -1;

    /** The columns of a table. */
    public RowSet(Column[] columns)
    {
        // A null array becomes an empty one, so the count reads 0 and nothing throws.
        this.columns = columns == null ? new Column[0] : columns;
        this.parameters = null;
    }

    /** The columns of a procedure's result, from its parameters. */
    public RowSet(ProcedureColumnList parameters)
    {
        this.columns = null;
        this.parameters = parameters;
    }

    /**
     * The column definitions, whose mappings (other:filter ...) bind the query into the request;
     * null for a procedure's columns.
     */
    public ColumnList getDefinition()
    {
        // Each call builds a new ColumnList over the same column array.
        return parameters != null ? null : new ColumnList(columns);
    }

    public int getColumnCount()
    {
        return parameters != null ? parameters.count() : columns.length;
    }

    public String getColumnName(int i) throws RSBException
    {
        return parameters != null ? parameters.getColumnName(i) : columns[i].getName();
    }

    /** The java.sql.Types type of the column. */
    public int getColumnType(int i) throws RSBException
    {
        return parameters != null ? parameters.getDataType(i) : columns[i].getDataType();
    }

    /** An attribute of the column's definition (other:xPath, other:valueformat ...), or null. */
    public String getColumnAttr(int i, String name) throws RSBException
    {
        return parameters != null ? parameters.getExtraInfo(i, name) : columns[i].getProperty(name);
    }

    /** Adds a row: one value for each column. */
    public void addRow(Object[] values)
    {
        // The row is stored as a copy, so later changes by the caller do not reach it. A null row
        // is stored empty, and all its values read null.
        rows.add(values == null ? new Object[0] : values.clone());
    }

    public int getRowCount()
    {
        return rows.size();
    }

    /** Moves to the next row; false after the last. */
    public boolean hasNext()
    {
        // With no next row the cursor stays on the last row, so getValue still reads that row.
        if (current + 1 >= rows.size())
        {
            return false;
        }
        current++;
        return true;
    }

    /** The value of the column at the position in the current row. */
    public Object getValue(int i)
    {
        // Before the first hasNext, or with no rows, every value reads null.
        if (current < 0 || current >= rows.size())
        {
            return null;
        }
        Object[] row = rows.get(current);
        return i >= 0 && i < row.length ? row[i] : null;
    }

    /** A value as text; null stays null. */
    public String asString(Object value)
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof byte[])
        {
            // Byte arrays become base64 text, e.g. {1, 2, 3} gives "AQID".
            return java.util.Base64.getEncoder().encodeToString((byte[]) value);
        }
        return value.toString();
    }
}
