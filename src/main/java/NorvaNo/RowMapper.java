package NorvaNo;

import java.util.ArrayList;
import java.util.List;

import rssbus.RSBException;

/**
 * Lines up the columns of a row set with the columns of a table: for each table column found in
 * the row set (by name, without case), {@link #columns} holds the column and {@link #indexes} its
 * position in the row set.
 */
public class RowMapper
{
    /** Position in the row set of each mapped column. */
    public final int[] indexes;
    /** The mapped table columns, in table order. */
    public final Column[] columns;

    /**
     * Table columns the row set lacks are left out, so indexes and columns always have the same
     * length and order.
     */
    public RowMapper(RowSet result, SqlStatement query, ColumnList allColumns, Connection2 connection) throws RSBException
    {
        List<Integer> idx = new ArrayList<Integer>();
        List<Column> cols = new ArrayList<Column>();
        // A null column list maps nothing here, which leads to the fallback below.
        Column[] all = allColumns == null ? new Column[0] : allColumns.getColumns();
        for (Column c : all)
        {
            for (int i = 0; i < result.getColumnCount(); i++)
            {
                if (c.getName() != null && c.getName().equalsIgnoreCase(result.getColumnName(i)))
                {
                    idx.add(i);
                    cols.add(c);
                    // When names repeat without case, only the first matching row-set column is
                    // taken.
                    break;
                }
            }
        }
        if (cols.isEmpty())
        {
            // Without table columns the row set's own columns are taken as they are.
            for (int i = 0; i < result.getColumnCount(); i++)
            {
                idx.add(i);
                cols.add(new Column(result.getColumnName(i), result.getColumnType(i), 2000));
            }
        }
        this.indexes = new int[idx.size()];
        for (int i = 0; i < indexes.length; i++)
        {
            indexes[i] = idx.get(i);
        }
        this.columns = cols.toArray(new Column[0]);
    }
}
