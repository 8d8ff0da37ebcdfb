package NorvaNo;

/**
 * Where the SHOW statements read the tables, views and columns of the connection, and run the
 * queries they make.
 */
interface MetadataSource {
    /** Runs a query made by a SHOW statement. */
    Result execute(SqlStatement query, Parameters parameters, int options) throws Exception;

    /** The tables (null names match all). */
    ResultTable[] getTables(String catalog, String schema, String table) throws Exception;

    /** The views (null names match all). */
    ResultTable[] getViews(String catalog, String schema, String table) throws Exception;

    /** The columns of a table of the schema (null for the connection's). */
    ColumnDefinition[] getColumns(String schema, String catalog, String table) throws Exception;
}
