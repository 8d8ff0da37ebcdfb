package NorvaNo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import rssbus.RSBException;

/**
 * Tables the connection keeps in memory, by name (catalog.schema.name, any case), such as the
 * ErrorInfo table in which a request over several sources lists the sources that failed: each
 * table has its columns and its rows of values in column order.
 */
public class TableStore {
    /** One table: its columns and rows. */
    private static final class Table {
        final Column[] columns;
        final List<Vector> rows = new ArrayList<Vector>();

        Table(Column[] columns) {
            this.columns = columns;
        }
    }

    private final Hashtable<String, Table> tables = new Hashtable<String, Table>();

    private static String keyOf(ItemDescriptor table) throws RSBException {
        if (table == null || table.getName() == null || table.getName().isEmpty()) {
            throw new RSBException("TableStore", "The table has no name.");
        }
        return table.getQualifiedName().toLowerCase();
    }

    /** Makes the table with the columns and no rows; a table of that name is replaced. */
    public synchronized void createTable(ItemDescriptor table, Column[] columns) throws RSBException {
        tables.put(keyOf(table), new Table(columns == null ? new Column[0] : columns.clone()));
    }

    /** Removes the rows of the table; nothing happens when there is no such table. */
    public synchronized void clearTable(ItemDescriptor table) throws RSBException {
        Table t = tables.get(keyOf(table));
        if (t != null) {
            t.rows.clear();
        }
    }

    /** Removes the table; nothing happens when there is no such table. */
    public synchronized void dropTable(ItemDescriptor table) throws RSBException {
        tables.remove(keyOf(table));
    }

    /**
     * Adds a row: its values in the order of the table's columns.
     *
     * @throws RSBException when there is no such table or the row has another number of values.
     */
    public synchronized void insertRow(ItemDescriptor table, Vector row) throws RSBException {
        Table t = tables.get(keyOf(table));
        if (t == null) {
            throw new RSBException("TableStore", "The table [" + table.getQualifiedName() + "] does not exist.");
        }
        int width = row == null ? 0 : row.size();
        if (width != t.columns.length) {
            throw new RSBException("TableStore", "The row has " + width + " values but the table ["
                    + table.getQualifiedName() + "] has " + t.columns.length + " columns.");
        }
        t.rows.add(new Vector(row));
    }
}
