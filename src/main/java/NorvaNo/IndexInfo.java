/*
 * Holds one index column as metadata reports it: the constructor sets every field once and the
 * getters only read them, so an instance does not change after construction except through the
 * attributes list it shares with its caller.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * One column of an index as metadata lists it. The type is a DatabaseMetaData.tableIndex* code,
 * the sort order "A" or "D", the ordinal the column's position within the index from 0.
 */
public class IndexInfo {
    private final String catalog;
    private final String schema;
    private final String table;
    private final String indexName;
    private final String columnName;
    private final boolean unique;
    private final boolean primaryKey;
    private final int type;
    private final String sortOrder;
    private final int ordinal;
    private final List<String> attributes;

    /**
     * Stores each argument as given, with no checks on ranges or on sortOrder being "A" or "D";
     * only a null attributes list is replaced.
     */
    public IndexInfo(String catalog, String schema, String table, String indexName, String columnName,
                     boolean unique, boolean primaryKey, int type, String sortOrder, int ordinal,
                     List<String> attributes) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.indexName = indexName;
        this.columnName = columnName;
        this.unique = unique;
        this.primaryKey = primaryKey;
        this.type = type;
        this.sortOrder = sortOrder;
        this.ordinal = ordinal;
        // An empty list replaces null so getAttributes never returns null; a non-null list is kept
        // as the same object, not copied.
        this.attributes = attributes == null ? new ArrayList<String>() : attributes;
    }

    public String getCatalog() { return catalog; }
    public String getSchema() { return schema; }
    public String getTable() { return table; }
    public String getIndexName() { return indexName; }
    public String getColumnName() { return columnName; }
    public boolean isUnique() { return unique; }
    public boolean isPrimaryKey() { return primaryKey; }
    public int getType() { return type; }
    public String getSortOrder() { return sortOrder; }
    public int getOrdinal() { return ordinal; }
    public List<String> getAttributes() { return attributes; }
}
