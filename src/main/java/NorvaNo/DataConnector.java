package NorvaNo;

/**
 * The last link of the session chain: it answers from the provider's sys_* scripts (sys_tables,
 * sys_tablecolumns, sys_data, ...), see {@link ScriptMetadataConnection}. A connection with one
 * catalog and one schema lists them itself, so no sys_catalogs or sys_schemas script is needed.
 */
public class DataConnector extends ScriptMetadataConnection {

    public DataConnector(ConnectionBase connection, Session next) {
        // Throws ClassCastException unless the connection is an HttpConnection.
        super((HttpConnection) connection, next);
    }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        if (!settings.supports(ProviderOption.SupportsMultipleCatalogs)) {
            // Single catalog: only the default one is listed, without calling the sys_catalogs
            // script.
            return new CatalogInfo[] { new CatalogInfo(settings.getDefaultCatalog(), null) };
        }
        return super.getCatalogs();
    }

    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception {
        if (!settings.supports(ProviderOption.SupportsMultipleSchemas)) {
            String defaultCatalog = settings.getDefaultCatalog();
            // Catalog names are compared ignoring case. Any other catalog has no schemas here.
            if (catalog != null && !catalog.equalsIgnoreCase(defaultCatalog)
                    && !settings.supports(ProviderOption.SupportsMultipleCatalogs)) {
                return new SchemaInfo[0];
            }
            // A null catalog means the default one. A given name is returned as passed.
            return new SchemaInfo[] {
                new SchemaInfo(catalog == null ? defaultCatalog : catalog, settings.getDefaultSchema(), null)
            };
        }
        return super.getSchemas(catalog);
    }
}
