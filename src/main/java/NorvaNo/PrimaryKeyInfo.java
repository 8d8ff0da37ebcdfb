/*
 * Holds, unchanged and with no checks, the fields of one primary-key column as the constructor
 * gets them, read back through getters.
 */
package NorvaNo;

/**
 * One column of a table's primary key: the key's name and the column's position in it from 1.
 */
public class PrimaryKeyInfo implements KeyInfo {
    private final String catalog;
    private final String schema;
    private final String table;
    private final String columnName;
    private final int keySequence;
    private final String keyName;

    /**
     * A key over three columns gives three instances sharing keyName, with keySequence 1, 2 and 3
     * in key order.
     */
    public PrimaryKeyInfo(String catalog, String schema, String table, String columnName, int keySequence,
                          String keyName) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.columnName = columnName;
        this.keySequence = keySequence;
        this.keyName = keyName;
    }

    public String getCatalog() { return catalog; }
    public String getSchema() { return schema; }
    public String getTable() { return table; }
    public String getColumnName() { return columnName; }
    public int getKeySequence() { return keySequence; }
    public String getKeyName() { return keyName; }
}
