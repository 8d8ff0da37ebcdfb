package NorvaNo;

import java.util.Hashtable;

/**
 * Gives the column references of a statement the names its tables' columns have (as the metadata
 * writes them: SELECT NAME FROM people reads the column name). The columns come by table name.
 * References to columns the tables do not have stay as written.
 */
public class MetadataApplier {
    private final HttpConnection connection;
    /**
     * Table names are matched ignoring case, by the scan in byName.
     */
    private final Hashtable tables;

    /** @param tables the columns (ColumnList) of the statement's tables, by table name */
    public MetadataApplier(HttpConnection connection, Hashtable tables) {
        this.connection = connection;
        this.tables = tables;
    }

    public void apply(SqlStatement query) throws Exception {
        final ClauseBase statement = query.getStatement();
        // With nothing to resolve against, the statement stays as it is.
        if (statement == null || tables == null || tables.isEmpty()) {
            return;
        }
        // Collected once, before the visit, to resolve each column's qualifier.
        final CloneableList<TableRef> refs = ConditionEvaluator.getTableRefs(statement);
        statement.process(new ScriptVisitor() {
            @Override
            public void visitColumn(ColumnRef column) {
                // Wildcards, expressions and parameters have no column name to replace.
                if (column instanceof Wildcard || column.getExpression() != null || column.isParameter()) {
                    return;
                }
                ColumnList columns = columnsOf(column.getTable(), refs);
                Column found = columns == null ? null : columns.get(column.getName());
                // A column the table does not have keeps its written name.
                if (found != null && found.getName() != null) {
                    column.setName(found.getName());
                }
            }
        });
    }

    /** The columns of the table the qualifier (alias or name) stands for; unqualified, of the only table. */
    private ColumnList columnsOf(String qualifier, CloneableList<TableRef> refs) {
        if (qualifier == null) {
            // With several tables an unqualified column is ambiguous and stays as written.
            return refs.size() == 1 ? byName(refs.get(0).getName()) : null;
        }
        for (TableRef t : refs) {
            // An alias or a name matches ignoring case, and the first matching table wins.
            if (qualifier.equalsIgnoreCase(t.getAlias()) || qualifier.equalsIgnoreCase(t.getName())) {
                return byName(t.getName());
            }
        }
        return null;
    }

    private ColumnList byName(String table) {
        if (table == null) {
            return null;
        }
        // A scan, because a Hashtable lookup would compare names with case.
        for (Object k : tables.keySet()) {
            if (table.equalsIgnoreCase((String) k)) {
                // Each value must be a ColumnList, or the cast fails.
                return (ColumnList) tables.get(k);
            }
        }
        return null;
    }
}
