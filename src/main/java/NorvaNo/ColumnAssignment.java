package NorvaNo;

/**
 * A select list item made from a table's schema rather than written in a query (see
 * {@link TableSchemaResolver#buildSchema}): the column of the table, maybe under an alias. A
 * resolver matches such an item by its column name, a written item by its alias.
 */
public class ColumnAssignment extends ColumnRef {

    /** The named column of the table (null for the query's table). */
    public ColumnAssignment(ItemDescriptor table, String name) {
        this(table, name, null);
    }

    /** The named column of the table (null for the query's table) under the alias. */
    public ColumnAssignment(ItemDescriptor table, String name, String alias) {
        // Only the table's name is kept as the qualifier, and the fourth value is null.
        super(table == null ? null : table.getName(), name, alias, null);
    }

    @Override
    public Object clone() {
        // The copy is built as a ColumnAssignment so the clone keeps this type, and copyFrom is
        // given this as its source.
        ColumnAssignment copy = new ColumnAssignment(null, null);
        copy.copyFrom(this);
        return copy;
    }
}
