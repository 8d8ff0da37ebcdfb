package NorvaNo;

/**
 * Gives the definition of a column of a table: what the column reference of a query stands for
 * (see {@link IndexedColumnResolver}, {@link TableSchemaResolver}). Null when the resolver does
 * not know the column.
 */
public abstract class BaseTableResolver {
    public abstract Column resolve(ItemDescriptor table, ColumnRef column) throws Exception;
}
