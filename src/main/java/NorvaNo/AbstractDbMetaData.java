/*
 * Base for metadata providers that read catalog and schema support flags from a connection, pick
 * table and view type names, and route root and folder loads to an abstract loadTables. A subclass
 * supplies the lookups, the cache setters, reload, clear and the object fetches, while this class
 * keeps the shared settings they read. initialize must run before resolveCatalog or resolveSchema,
 * because the flags and defaults those two use are filled in only there. The two resolvers map a
 * caller's catalog or schema onto what the connection supports, returning null when that level
 * does not apply.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDbMetaData implements SchemaCache, MetadataLoader {
    /**
     * Source of the option flags, defaults, type extension and transport read in the constructor
     * and in initialize.
     */
    protected HttpConnection connectionInfo;
    protected HttpTransport dialect = null;
    protected String defaultCatalog = null;
    protected String defaultSchema = null;
    protected boolean supportsMultipleCatalogs = false;
    protected boolean supportsMultipleSchemas = false;
    protected boolean supportsOnlyCatalogOrSchema = false;
    protected String[] tableTypes = null;
    protected String[] viewTypes = null;
    protected List<String> allTypes = null;

    protected AbstractDbMetaData(HttpConnection connectionInfo) {
        this.connectionInfo = connectionInfo;
        // Read once at construction, so connectionInfo must be non-null or this throws
        // NullPointerException.
        dialect = connectionInfo.getTransport();
        allTypes = new ArrayList<String>();
    }

    public void initialize() throws Exception {
        // The flags are read first because the default lookups and resolvers below branch on them;
        // each falls back to false.
        supportsMultipleCatalogs = connectionInfo.getBooleanOption(ProviderOption.SupportsMultipleCatalogs, false);
        supportsMultipleSchemas = connectionInfo.getBooleanOption(ProviderOption.SupportsMultipleSchemas, false);
        supportsOnlyCatalogOrSchema = connectionInfo.getBooleanOption(ProviderOption.SupportsOnlyCatalogOrSchema, false);
        // A default catalog is fetched only when a single catalog applies; otherwise
        // defaultCatalog stays null.
        if (!supportsMultipleCatalogs) {
            defaultCatalog = connectionInfo.getDefaultCatalog();
        }
        if (!supportsMultipleSchemas) {
            defaultSchema = connectionInfo.getDefaultSchema();
        }

        // A registered TableTypeProvider extension supplies the type names; without one the lists
        // are just TABLE and VIEW.
        TableTypeProvider extMetaData = connectionInfo.getExtension(TableTypeProvider.class);
        if (extMetaData != null) {
            tableTypes = extMetaData.getTableTypes();
            viewTypes = extMetaData.getViewTypes();
        } else {
            tableTypes = new String[]{"TABLE"};
            viewTypes = new String[]{"VIEW"};
        }
        // allTypes ends up as the table types followed by the view types, e.g. TABLE then VIEW in
        // the fallback case.
        for (String type : tableTypes) {
            allTypes.add(type);
        }
        for (String type : viewTypes) {
            allTypes.add(type);
        }
    }

    public abstract void reload() throws Exception;

    public abstract void loadTables(String catalog, String schema, String table, String fileNameFilter, String folderFilter) throws Exception;

    @Override
    public abstract CatalogInfo[] getCatalogs() throws Exception;

    @Override
    public abstract SchemaInfo[] getSchemas(String catalogName) throws Exception;

    @Override
    public abstract ResultTable[] getTables(String catalogName, String schemaPattern, String tableNamePattern, String[] types) throws Exception;

    @Override
    public abstract KeyInfo[] getPrimaryKeys(String catalogName, String schemaName, String tableName) throws Exception;

    @Override
    public abstract KeyInfo[] getForeignKeys(String catalogName, String schemaName, String tableName) throws Exception;

    @Override
    public abstract Column[] getColumns(String catalogName, String schemaName, String tableName) throws Exception;

    @Override
    public abstract ProcedureParameter[] getProcedureParameters(String catalogName, String schemaName, String procedureName) throws Exception;

    @Override
    public abstract ProcedureParameter[] getProcedureColumns(String catalogName, String schemaName, String procedureName) throws Exception;

    @Override
    public abstract IndexInfo[] getIndexes(String catalogName, String schemaName, String tableName) throws Exception;

    @Override
    public abstract void setCatalogs(CatalogInfo[] catalogArray) throws Exception;

    @Override
    public abstract void setSchemas(String catalogName, SchemaInfo[] schemaArray) throws Exception;

    @Override
    public abstract void setTables(String catalogName, String schemaName, String tableName, String[] tableTypeArray, ResultTable[] tableArray) throws Exception;

    @Override
    public abstract void setPrimaryKeys(String catalogName, String schemaName, String tableName, KeyInfo[] primaryKeyArray) throws Exception;

    @Override
    public abstract void setForeignKeys(String catalogName, String schemaName, String tableName, KeyInfo[] foreignKeyArray) throws Exception;

    @Override
    public abstract void setColumns(String catalogName, String schemaName, String tableName, Column[] columnArray) throws Exception;

    @Override
    public abstract void setProcedureParameters(String catalogName, String schemaName, String procedureName, ProcedureParameter[] parameterArray) throws Exception;

    @Override
    public abstract void setProcedureColumns(String catalogName, String schemaName, String procedureName, ProcedureParameter[] parameterArray) throws Exception;

    @Override
    public abstract void setIndexes(String catalogName, String schemaName, String tableName, IndexInfo[] indexArray) throws Exception;

    @Override
    public abstract void clear() throws Exception;

    /**
     * Loads the top level by calling loadTables with no catalog, schema or table, the filter ROOT
     * and the folder filter *.
     */
    @Override
    public void loadRoot() throws Exception {
        loadTables(null, null, null, "ROOT", "*");
    }

    /**
     * Loads one folder's contents, passing its catalog, schema and name as the table, with the
     * filter TABLE.
     */
    @Override
    public void loadFolder(ItemDescriptor folder) throws Exception {
        loadTables(folder.getCatalog(), folder.getSchema(), folder.getName(), "TABLE", "*");
    }

    public abstract Object fetchObject(String catalog, String schema, String objectName, String objectType) throws Exception;

    public abstract Object fetchObjects(String catalog, String schema, String objectName, String objectType) throws Exception;

    public abstract long getMaxLength();

    // No catalog when only schemas apply; the default one when catalogs are fixed.
    protected String resolveCatalog(String catalog) {
        // The only-one check wins over any passed value: with multiple schemas and the only-one
        // flag set, even "sales" resolves to null. Otherwise a null catalog becomes defaultCatalog
        // when catalogs are fixed, and a given catalog is returned unchanged.
        if ((supportsMultipleSchemas) && (supportsOnlyCatalogOrSchema)) {
            return null;
        } else if ((catalog == null) && (!supportsMultipleCatalogs)) {
            return defaultCatalog;
        }
        return catalog;
    }

    // No schema when only catalogs apply; the default one when schemas are fixed.
    protected String resolveSchema(String schema) {
        // Mirrors resolveCatalog: with multiple catalogs and the only-one flag set, any schema
        // resolves to null; a null schema becomes defaultSchema only when schemas are fixed.
        if ((supportsMultipleCatalogs) && (supportsOnlyCatalogOrSchema)) {
            return null;
        } else if ((schema == null) && (!supportsMultipleSchemas)) {
            return defaultSchema;
        }
        return schema;
    }
}
