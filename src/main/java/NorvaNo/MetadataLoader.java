package NorvaNo;

/**
 * A store of a source's schema objects that is filled as they are read: each kind of object
 * (catalogs, schemas, tables, keys, columns, procedure parameters and columns, indexes) is read
 * with its getter and stored with its setter, the whole of the source is loaded with
 * {@link #loadRoot()} and one folder of it with {@link #loadFolder(ItemDescriptor)}.
 */
public interface MetadataLoader {
    void setCatalogs(CatalogInfo[] catalogs) throws Exception;

    /**
     * Each setter stores what was read for the object that its name arguments identify.
     */
    void setSchemas(String catalog, SchemaInfo[] schemas) throws Exception;

    void setTables(String catalog, String schema, String table, String[] tableTypes, ResultTable[] tables)
            throws Exception;

    /**
     * Keys are read and stored one table at a time, foreign keys likewise.
     */
    KeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception;

    void setPrimaryKeys(String catalog, String schema, String table, KeyInfo[] keys) throws Exception;

    KeyInfo[] getForeignKeys(String catalog, String schema, String table) throws Exception;

    void setForeignKeys(String catalog, String schema, String table, KeyInfo[] keys) throws Exception;

    Column[] getColumns(String catalog, String schema, String table) throws Exception;

    void setColumns(String catalog, String schema, String table, Column[] columns) throws Exception;

    /**
     * Parameters and procedure columns are both ProcedureParameter arrays, kept apart only by
     * their methods.
     */
    ProcedureParameter[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception;

    void setProcedureParameters(String catalog, String schema, String procedure, ProcedureParameter[] parameters)
            throws Exception;

    ProcedureParameter[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception;

    void setProcedureColumns(String catalog, String schema, String procedure, ProcedureParameter[] columns)
            throws Exception;

    /**
     * Indexes are read and stored one table at a time, like keys and columns.
     */
    IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception;

    void setIndexes(String catalog, String schema, String table, IndexInfo[] indexes) throws Exception;

    /** Loads the objects at the top of the source. */
    void loadRoot() throws Exception;

    /** Loads the objects of one folder (catalog, schema and name) of the source. */
    void loadFolder(ItemDescriptor folder) throws Exception;
}
