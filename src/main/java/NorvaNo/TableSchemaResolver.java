/*
 * Maps column references to Column objects taken from a fixed array. On the first resolve call the
 * columns are indexed by lower-cased table key, and columns without a table go under the key
 * __no_table_ref_#cdata. resolve picks a table from the reference or from the default table and
 * falls back to that no-table bucket when nothing matches. The static helpers build Column arrays
 * from a schema batch and select lists over a table, optionally keeping only required columns and
 * renaming them through an existing statement's column references.
 */
package NorvaNo;

import java.util.Hashtable;
import java.util.List;

import rssbus.RSBItem;

/**
 * Resolves columns from the operation context.
 */
public class TableSchemaResolver extends BaseTableResolver {

    // Map indexed by table name(s)
    private Hashtable<String, ColumnList> tableMap;
    /**
     * Indexed lazily into tableMap by the first resolve call.
     */
    private Column[] columns;
    /**
     * When true, lookups match by alias even for ColumnAssignment references.
     */
    private boolean filterRequired;


    public TableSchemaResolver(Column[] columns) {
        this.columns = columns;
        filterRequired = false;
    }


    public void setFilterRequired(boolean filterRequired) {
        this.filterRequired = filterRequired;
    }


    @Override
    public Column resolve(ItemDescriptor defaultTable, ColumnRef columnRef) throws Exception {
        if (tableMap == null) {
            // Built once on first use; tableMap stays null until resolve runs.
            tableMap = indexByTable(columns);
        }
        String resolvedTable = null;
        // Fall back to the default table when the reference names none
        ItemDescriptor tableRef = columnRef.getTable() == null ? null : ItemDescriptor.parse(columnRef.getTable());
        if (tableRef == null || StringUtil.isEmpty(tableRef.getName())) {
            tableRef = defaultTable;
        }
        if (tableRef != null) {
            resolvedTable = tableRef.getName();
            if (StringUtil.isEmpty(resolvedTable)) {
                // A table descriptor with no name is matched through its alias instead.
                resolvedTable = tableRef.getAlias();
            }
        }
        if (StringUtil.isEmpty(resolvedTable)) {
            // With no table from either the reference or the default, only columns without a table
            // can match.
            return findColumn("__no_table_ref_#cdata", columnRef);
        }
        Column column = findColumn(resolvedTable, columnRef);
        if (column == null) {
            // A column not found under its table is also looked up among the table-less columns,
            // so t.Col can still resolve to a Col that has no table.
            column = findColumn("__no_table_ref_#cdata", columnRef);
        }
        return column;
    }


    public static Column[] buildColumns(ConnectionSettings connection, String tableName, List<RSBItem> batch) throws Exception {
        // Try to find table name
        String schemaTable = null;
        // The loop body is empty; the update clause reads TableName from row i before
        // incrementing, and the condition stops at the first row with a non-null value. An empty
        // string counts as found and stops the loop, but the isEmpty check below then replaces it
        // with tableName, as it does for an empty batch.
        for (int i = 0; i < batch.size() && schemaTable == null; schemaTable = batch.get(i).getAttr("TableName"), i++) {
        }
        // Update the table name
        if (StringUtil.isEmpty(schemaTable)) {
            schemaTable = tableName;
        }
        // Parse standard schema
        ScriptMetadataConnection fb = new ScriptMetadataConnection(connection, null);
        Column[] columns = fb.buildColumns(schemaTable, batch, false);
        Column[] res = new Column[columns.length];
        for (int i = 0; i < columns.length; i++) {
            Column column = columns[i];
            String baseColumnName = column.getAttr("BaseColumnName");
            // The source name is BaseColumnName when that attribute is present, even if empty, and
            // the column name otherwise.
            String sourceName = baseColumnName != null ? baseColumnName : column.getColumnName();
            // Each column is rebuilt with its array position as ordinal and its table name passed
            // twice.
            Column definition = ColumnFactory.create(i, column.getTableName(), column.getTableName(), sourceName, column.getColumnName(), column);
            res[i] = definition;
        }
        return res;
    }


    /**
     * Creates a select all list.
     *
     * @param required When true only return the required columns.
     */
    public static QueryBuilder buildSchema(Column[] columns, ItemDescriptor table, boolean required, ClauseBase statement) throws Exception {
        // A null or empty column array fails with an error instead of producing an empty select
        // list.
        if (columns != null && columns.length > 0) {
            CloneableList list = new CloneableList();
            for (int i = 0; i < columns.length; i++) {
                Column column = columns[i];
                // Equivalent to !required || column.isRequired(): with required false every column
                // is kept.
                if (!required || required && column.isRequired()) {
                    ItemDescriptor tableDescriptor = null;
                    ColumnRef ref = null;
                    String alias = column.getSourceName();
                    if (statement != null) {
                        // Resolve the table and the column reference from the statement
                        if (!StringUtil.isEmpty(column.getTableName())) {
                            ItemDescriptor clone = statement.resolveTable(column.getTableName());
                            if (clone != null) {
                                tableDescriptor = ItemDescriptor.of(clone.getName()).build();
                            }
                        }
                        if (!StringUtil.isEmpty(alias)) {
                            // A matching column reference in the statement supplies the name to
                            // select, and the source name becomes its alias.
                            ref = statement.findColumnRef(column.getTableName(), alias);
                        }
                    }
                    ColumnAssignment definition;
                    if (ref != null) {
                        definition = new ColumnAssignment(tableDescriptor, ref.getName(), alias);
                    } else {
                        definition = new ColumnAssignment(tableDescriptor, column.getColumnName());
                    }
                    list.add(definition);
                }
            }
            // Here table must be non-null because its name becomes the FROM table of the select
            // list.
            String tableName = table.getName();
            QueryBuilder selectList = new QueryBuilder(null);
            selectList.setColumns(list);
            selectList.setTable(TableRef.of(null, null, tableName).build());
            return selectList;
        }
        throw ExceptionHelper.create(ErrorCategory.CORE, "Unable to get schema.");
    }


    /**
     * Constructs the create table schema for the given table name and column list.
     * When required is set only the required columns are included.
     */
    public static SqlStatement toSchema(ColumnList columns, String tableName, boolean required) throws Exception {
        // Passing no statement means columns keep their own names and get no table qualifier.
        return toSchemaWithMapping(columns, tableName, required, null);
    }


    /**
     * Constructs the create table schema for the given table name and column list.
     * When required is set only the required columns are included.
     */
    public static SqlStatement toSchemaWithMapping(ColumnList columns, String tableName, boolean required, ClauseBase statement) throws Exception {
        // Same selection and renaming as buildSchema, driven by index through the ColumnList
        // accessors and wrapped in a SqlStatement; an empty list fails the same way.
        if (!columns.isEmpty()) {
            CloneableList list = new CloneableList();
            for (int i = 0; i < columns.size(); i++) {
                if (!required || required && columns.isRequired(i)) {
                    ItemDescriptor tableDescriptor = null;
                    ColumnRef ref = null;
                    String alias = columns.getSourceName(i);
                    if (statement != null) {
                        // Resolve the table and the column reference from the statement
                        if (!StringUtil.isEmpty(columns.getTableName(i))) {
                            ItemDescriptor clone = statement.resolveTable(columns.getTableName(i));
                            if (clone != null) {
                                tableDescriptor = ItemDescriptor.of(clone.getName()).build();
                            }
                        }
                        if (!StringUtil.isEmpty(alias)) {
                            ref = statement.findColumnRef(columns.getTableName(i), alias);
                        }
                    }
                    ColumnAssignment definition;
                    if (ref != null) {
                        definition = new ColumnAssignment(tableDescriptor, ref.getName(), alias);
                    } else {
                        definition = new ColumnAssignment(tableDescriptor, columns.getColumnName(i));
                    }
                    list.add(definition);
                }
            }
            QueryBuilder selectList = new QueryBuilder(null);
            selectList.setColumns(list);
            selectList.setTable(TableRef.of(null, null, tableName).build());
            return new SqlStatement(selectList);
        }
        throw ExceptionHelper.create(ErrorCategory.CORE, "Unable to get schema.");
    }


    /**
     * Returns a Hashtable where the supplied columns are indexed by table name.
     */
    private static Hashtable<String, ColumnList> indexByTable(Column[] vts) {
        Hashtable<String, ColumnList> hashtable = new Hashtable<String, ColumnList>();
        if (vts == null) {
            return hashtable;
        }
        for (int i = 0; i < vts.length; i++) {
            Column column = vts[i];
            // Translate no table refereces to magic key.
            String tableName = column.getTableKey();
            // Table names are lower-cased to match findColumn's lower-cased lookup; columns with
            // an empty table key share the magic bucket.
            String key = StringUtil.isEmpty(tableName) ? "__no_table_ref_#cdata" : tableName.toLowerCase();
            ColumnList list;
            // Collect all columns of the table by table name
            if (hashtable.containsKey(key)) {
                list = hashtable.get(key);
            } else {
                list = new ColumnList();
                hashtable.put(key, list);
                // Also map internal table names
                String originalTableName = column.getAttr("InternalTableName");
                if (!StringUtil.isEmpty(originalTableName)) {
                    hashtable.put(originalTableName.toLowerCase(), list);
                }
            }
            list.add(column);
        }
        return hashtable;
    }


    /**
     * Returns the column object matching the supplied parameters
     * when found, otherwise return null.
     */
    private Column findColumn(String tableName, ColumnRef ref) throws Exception {
        // Fetch columns for the supplied table name
        String tableKey = tableName.toLowerCase();
        ColumnList list = null;
        if (tableMap.containsKey(tableKey)) {
            list = tableMap.get(tableKey);
        }
        if (list != null) {
            // Alias matching is off only when filterRequired is false and the reference is a
            // ColumnAssignment; such references match by name even when they carry an alias.
            boolean matchByAlias = filterRequired;
            if (!matchByAlias && !(ref instanceof ColumnAssignment)) {
                matchByAlias = true;
            }
            // Find the first match
            int index;
            String alias = ref.getAlias();
            // An empty alias falls back to matching by name; a negative index means no match and
            // null is returned.
            if (matchByAlias && !StringUtil.isEmpty(alias)) {
                index = list.indexOf(null, alias);
            } else {
                index = list.indexOf(ref.getName(), null);
            }
            if (index > -1) {
                return (Column) list.get(index);
            }
        }
        return null;
    }
}
