/*
 * Holds one column pair of a foreign key and never changes after construction; the values passed
 * in are returned by plain getters.
 */
package NorvaNo;

/**
 * One column of a foreign key: the referenced (primary key) column and the referencing (foreign
 * key) column, the column's position in the key from 1, and the key's name.
 */
public class ForeignKeyInfo implements KeyInfo {
    /**
     * The pk fields name the referenced column by catalog, schema, table and column, each stored
     * as passed, null included.
     */
    private final String pkCatalog;
    private final String pkSchema;
    private final String pkTable;
    private final String pkColumn;
    /**
     * The fk fields name the referencing column the same way.
     */
    private final String fkCatalog;
    private final String fkSchema;
    private final String fkTable;
    private final String fkColumn;
    /**
     * Not range-checked; a key over several columns gives one object per column, grouped by
     * keyName and ordered by this number.
     */
    private final int keySequence;
    private final String keyName;

    /**
     * All parameters but keySequence are Strings, so swapping the pk and fk groups still compiles
     * but reverses the key's direction.
     */
    public ForeignKeyInfo(String pkCatalog, String pkSchema, String pkTable, String pkColumn, String fkCatalog,
                          String fkSchema, String fkTable, String fkColumn, int keySequence, String keyName) {
        this.pkCatalog = pkCatalog;
        this.pkSchema = pkSchema;
        this.pkTable = pkTable;
        this.pkColumn = pkColumn;
        this.fkCatalog = fkCatalog;
        this.fkSchema = fkSchema;
        this.fkTable = fkTable;
        this.fkColumn = fkColumn;
        this.keySequence = keySequence;
        this.keyName = keyName;
    }

    public String getPkCatalog() { return pkCatalog; }
    public String getPkSchema() { return pkSchema; }
    public String getPkTable() { return pkTable; }
    public String getPkColumn() { return pkColumn; }
    public String getFkCatalog() { return fkCatalog; }
    public String getFkSchema() { return fkSchema; }
    public String getFkTable() { return fkTable; }
    public String getFkColumn() { return fkColumn; }
    public int getKeySequence() { return keySequence; }
    public String getKeyName() { return keyName; }
}
