package NorvaNo;

/**
 * A metadata source (catalogs, schemas, tables) whose cached metadata can be dropped with
 * {@link #clear()}, so that the next call reads it again.
 */
public interface SchemaCache {
    CatalogInfo[] getCatalogs() throws Exception;

    SchemaInfo[] getSchemas(String catalog) throws Exception;

    ResultTable[] getTables(String catalog, String schema, String table, String[] types) throws Exception;

    /**
     * After clear, the next getCatalogs, getSchemas or getTables call reads the metadata again.
     */
    void clear() throws Exception;
}
