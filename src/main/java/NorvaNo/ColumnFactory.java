package NorvaNo;

/**
 * Makes the column definitions of a query's columns from the columns they come from.
 */
final class ColumnFactory {

    private ColumnFactory() {
    }

    /**
     * A copy of the source column at the position, under the table (and table alias), with the
     * name and alias given; its type, size, flags and attributes are the source's.
     */
    static Column create(int ordinal, String table, String tableAlias, String name, String alias, Column source) {
        // Every attribute but the position, table and name comes from the source, so the new
        // column keeps the source's type, size and flags.
        Column c = Column.copyWithPosition(source, ordinal, source.catalog, source.schema, table, name, source.sqlType,
            source.baseType, source.columnSize, source.decimalDigits, source.radix, source.dbGenerated, source.owned,
            source.hidden, source.nullable, source.readOnly, source.key, source.autoIncrementing,
            source.description, source.references, source.attributes, source.extra);
        // The copy call takes no alias or table alias, so both are set on the result afterwards.
        c.alias = alias;
        c.tableAlias = tableAlias;
        return c;
    }
}
