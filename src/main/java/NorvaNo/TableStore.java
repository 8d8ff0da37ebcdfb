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
    public static final class Table {
        final String key;
        final Column[] columns;
        final List<Vector> rows = new ArrayList<Vector>();

        Table(String key, Column[] columns) {
            this.key = key;
            this.columns = columns;
        }

        /**
         * The table's rows as they are now, read with a cursor from {@link TableStore#openCursor}
         * for this table (the parameters and options are not used: the rows are read as stored).
         */
        public Result query(BulkCursor cursor, Parameters parameters, int options) throws RSBException {
            // A null cursor, or one without the table property, reads any table. A cursor opened
            // for another table is refused.
            String name = cursor == null ? null : cursor.getProperty(CURSOR_TABLE);
            if (name != null && !name.equals(key)) {
                throw new RSBException("TableStore", "The cursor reads the table [" + name + "], not [" + key + "].");
            }
            // The rows are copied under their own lock, so the result stays fixed while later
            // inserts or clears change the stored rows.
            Vector<Vector> copy = new Vector<Vector>();
            synchronized (rows) {
                for (Vector row : rows) {
                    copy.add(new Vector(row));
                }
            }
            return new VectorResultSet(null, columns.clone(), copy);
        }
    }

    /** The cursor property that names the table a cursor of {@link #openCursor} reads. */
    private static final String CURSOR_TABLE = "tablestore.table";

    /**
     * Keyed by the lower-cased qualified name, so names that differ only in case reach the same
     * table.
     */
    private final Hashtable<String, Table> tables = new Hashtable<String, Table>();

    private static String keyOf(ItemDescriptor table) throws RSBException {
        // The name is checked before getQualifiedName is called. A null descriptor or an empty
        // name never becomes a key.
        if (table == null || table.getName() == null || table.getName().isEmpty()) {
            throw new RSBException("TableStore", "The table has no name.");
        }
        return table.getQualifiedName().toLowerCase();
    }

    /** Makes the table with the columns and no rows; a table of that name is replaced. */
    public synchronized void createTable(ItemDescriptor table, Column[] columns) throws RSBException {
        String key = keyOf(table);
        // The columns are cloned, so later changes to the caller's array do not reach the table.
        // Null gives a table of no columns, which takes only rows of no values.
        tables.put(key, new Table(key, columns == null ? new Column[0] : columns.clone()));
    }

    /** Removes the rows of the table; nothing happens when there is no such table. */
    public synchronized void clearTable(ItemDescriptor table) throws RSBException {
        Table t = tables.get(keyOf(table));
        if (t != null) {
            // query copies the rows holding only this lock, not the store's, so clearing takes it
            // too.
            synchronized (t.rows) {
                t.rows.clear();
            }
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
        // A null row counts as zero values.
        int width = row == null ? 0 : row.size();
        if (width != t.columns.length) {
            throw new RSBException("TableStore", "The row has " + width + " values but the table ["
                    + table.getQualifiedName() + "] has " + t.columns.length + " columns.");
        }
        synchronized (t.rows) {
            // The row is copied, so later changes to the caller's vector do not reach the table.
            t.rows.add(new Vector(row));
        }
    }

    /** True when there is a table of the name (catalog.schema.name or a bare name, any case). */
    public synchronized boolean tableExists(String name) throws RSBException {
        return tables.containsKey(keyOf(ItemDescriptor.parse(name)));
    }

    /** Same as {@link #createTable(ItemDescriptor, Column[])} for a table given by name. */
    public void createTable(String name, Column[] columns) throws RSBException {
        createTable(ItemDescriptor.parse(name), columns);
    }

    /** Same as {@link #dropTable(ItemDescriptor)} for a table given by name. */
    public void dropTable(String name) throws RSBException {
        dropTable(ItemDescriptor.parse(name));
    }

    /**
     * Adds a row made of the item's attributes named like the table's columns (any case); a
     * column the item has no attribute for gets null.
     */
    public synchronized void insertRow(String name, rssbus.RSBItem item) throws RSBException {
        ItemDescriptor table = ItemDescriptor.parse(name);
        Table t = tables.get(keyOf(table));
        if (t == null) {
            throw new RSBException("TableStore", "The table [" + table.getQualifiedName() + "] does not exist.");
        }
        Vector row = new Vector();
        for (Column c : t.columns) {
            // Values are taken in the table's column order, one per column, so the width check
            // below always passes.
            row.add(item.getAttr(c.getName()));
        }
        // The store's lock is reentrant, so this nested synchronized call holds the same lock.
        insertRow(table, row);
    }

    /** A cursor for reading the table with {@link Table#query}. */
    public BulkCursor openCursor(ItemDescriptor table) throws RSBException {
        // This connection only carries the table key, which query compares with its own table's
        // key.
        RsbConnection cursor = new RsbConnection(null, null);
        cursor.setProperty(CURSOR_TABLE, keyOf(table));
        return cursor;
    }

    /** The table of the name. @throws RSBException when there is no such table. */
    public synchronized Table getTable(ItemDescriptor table) throws RSBException {
        Table t = tables.get(keyOf(table));
        if (t == null) {
            throw new RSBException("TableStore", "The table [" + table.getQualifiedName() + "] does not exist.");
        }
        return t;
    }

    /**
     * The name under which {@link ConfigParser#writeBatch} keeps the per-row results of the last
     * batch an operation wrote (Success, AffectedRows, ErrorMessage, ErrorStatusCode ...).
     */
    public static final String DEFAULT_KEY = "BatchResult#TEMP";

    /**
     * A copy of the table's columns and rows to read from the first row on; a table that does not
     * exist gives an empty row set without columns.
     */
    public synchronized RowSet openTable(String name) throws RSBException {
        // A null or empty name gives the empty row set instead of the exception keyOf would throw.
        Table t = name == null || name.isEmpty() ? null : tables.get(keyOf(ItemDescriptor.parse(name)));
        if (t == null) {
            return new RowSet(new Column[0]);
        }
        RowSet rows = new RowSet(t.columns.clone());
        // Every change to a table's rows is made while this store's lock is held, so reading here
        // under it sees no change in progress.
        for (Vector row : t.rows) {
            rows.addRow(row.toArray());
        }
        return rows;
    }
}
