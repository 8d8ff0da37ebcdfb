/*
 * Serves database metadata, transactions and statement execution by running provider script files
 * such as sys_tables.rsd, sys_indexes.rsd or sys_transaction.rsd, found through the script
 * session. Many calls also consult the wrapped inner connection, either merging its answer with
 * the script results or using it as a fallback. Each metadata call builds a Hashtable of named
 * inputs from its non-null arguments, runs the script, and turns each returned RSBItem's
 * attributes into catalog, schema, table, column, index, procedure or parameter records.
 * Statements pass through execute, which routes CREATE, DROP and ALTER to sys_tables and other
 * work to sys_data or sys_call. Schema files can be written on first use of a table or on connect,
 * guarded by the shared inSchemaGeneration flag.
 */
package NorvaNo;

import java.io.File;
import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class ScriptMetadataConnection extends BaseRsbConnection {

    /**
     * Attribute names handed to AttributeLister when building columns. initColumnAttributes fills
     * it on the first buildColumns call, and because it is static every instance shares it
     * afterwards.
     */
    private static String[] columnAttributeNames;

    /**
     * True while schema files are being generated from getColumns or afterConnect. Both check it
     * first, so a nested call on this connection during generation skips generation instead of
     * starting it again.
     */
    private boolean inSchemaGeneration = false;
    /**
     * Method flags parsed from the script named in methodFlagsScript. -1 means nothing is cached,
     * and the script must be parsed on the next table statement.
     */
    private int methodFlags = -1;
    /**
     * Path of the script whose flags are held in methodFlags. A statement routed to a different
     * script path forces a re-parse.
     */
    private String methodFlagsScript = null;

    public ScriptMetadataConnection(HttpConnection inner, Session settings) {
        super(inner, settings);
    }

    /**
     * Looks up methodName plus .rsd through the script session and returns the script text, or
     * null when no such file exists. Text already held in the located entry is preferred;
     * otherwise the text is read from the entry's path. Callers test the result with
     * StringUtil.isEmpty, so an empty script counts as missing, and they pass the returned text on
     * to executeQuery.
     */
    private String readScript(String methodName) throws RSBException {
        String scriptName = methodName + ".rsd";
        ScriptLocation file = this.getScriptSession().findFile(scriptName);
        if (file == null) return null;
        return file.content != null ? file.content : StringUtil.readContent(file.path, scriptName);
    }

    /**
     * Asks sys_transaction with Verb GETAUTOCOMMIT and reads the autocommit attribute of the first
     * returned item; without the script it asks the inner connection. true is the starting value.
     * It is kept when the script returns no rows or when there is neither a script nor an inner
     * connection, and it is also given to StringUtil.toBoolean as the default for the attribute.
     */
    @Override
    public boolean getAutoCommit() throws Exception {
        boolean autoCommit = true;
        String scriptName = readScript("sys_transaction");
        if (!StringUtil.isEmpty(scriptName)) {
            Hashtable params = new Hashtable();
            params.put("Verb", "GETAUTOCOMMIT");
            List results = executeQuery(null, null, null, 0, scriptName, params, 0, CallType.CALL_TABLE_META);
            if (results != null && results.size() > 0) {
                autoCommit = StringUtil.toBoolean(((RSBItem) results.get(0)).getAttr("autocommit"), true);
            }
        } else if (inner != null) {
            autoCommit = inner.getAutoCommit();
        }
        return autoCommit;
    }

    /**
     * Sends Verb SETAUTOCOMMIT, with AutoCommit as the string true or false, to sys_transaction.
     * When no script exists the flag goes to the inner connection, and with neither the call does
     * nothing. Script results are ignored.
     */
    @Override
    public void setAutoCommit(boolean commit) throws Exception {
        String scriptName = readScript("sys_transaction");
        if (!StringUtil.isEmpty(scriptName)) {
            Hashtable params = new Hashtable();
            params.put("Verb", "SETAUTOCOMMIT");
            params.put("AutoCommit", commit ? "true" : "false");
            executeQuery(null, null, null, 0, scriptName, params, 0, CallType.CALL_TABLE_META);
        } else if (inner != null) {
            inner.setAutoCommit(commit);
        }
    }

    /**
     * Same dispatch as the other transaction calls: the sys_transaction script gets Verb BEGIN
     * when present, otherwise the inner connection begins, otherwise nothing happens.
     */
    @Override
    public void beginTransaction() throws Exception {
        String scriptName = readScript("sys_transaction");
        if (!StringUtil.isEmpty(scriptName)) {
            Hashtable params = new Hashtable();
            params.put("Verb", "BEGIN");
            executeQuery(null, null, null, 0, scriptName, params, 0, CallType.CALL_TABLE_META);
        } else if (inner != null) {
            inner.beginTransaction();
        }
    }

    /**
     * Runs sys_transaction with Verb COMMIT, or commits on the inner connection when the script is
     * absent. The script always takes priority, so this method never commits the inner connection
     * while a sys_transaction script exists.
     */
    @Override
    public void commit() throws Exception {
        String scriptName = readScript("sys_transaction");
        if (!StringUtil.isEmpty(scriptName)) {
            Hashtable params = new Hashtable();
            params.put("Verb", "COMMIT");
            executeQuery(null, null, null, 0, scriptName, params, 0, CallType.CALL_TABLE_META);
        } else if (inner != null) {
            inner.commit();
        }
    }

    /**
     * Runs sys_transaction with Verb ROLLBACK when the script exists, otherwise rolls back the
     * inner connection. With neither, nothing happens and no error is raised.
     */
    @Override
    public void rollback() throws Exception {
        String scriptName = readScript("sys_transaction");
        if (!StringUtil.isEmpty(scriptName)) {
            Hashtable params = new Hashtable();
            params.put("Verb", "ROLLBACK");
            executeQuery(null, null, null, 0, scriptName, params, 0, CallType.CALL_TABLE_META);
        } else if (inner != null) {
            inner.rollback();
        }
    }

    /**
     * Maps the numeric level to an isolation name for sys_transaction. Only the codes in the
     * switch are accepted there, and any other value raises Feature is not supported before the
     * script runs. Without the script, the raw level goes to the inner connection unchecked.
     */
    @Override
    public void setTransactionIsolation(int lvl) throws Exception {
        String scriptName = readScript("sys_transaction");
        if (!StringUtil.isEmpty(scriptName)) {
            Hashtable params = new Hashtable();
            params.put("Verb", "SETISOLATIONLEVEL");
            // Both 65536 and -1 map to REPEATABLE READ. For example, lvl 4096 sends IsolationLevel
            // READ COMMITTED, while lvl 7 throws.
            switch (lvl) {
                case 256:
                    params.put("IsolationLevel", "READ UNCOMMITTED");
                    break;
                case 4096:
                    params.put("IsolationLevel", "READ COMMITTED");
                    break;
                case 65536:
                case -1:
                    params.put("IsolationLevel", "REPEATABLE READ");
                    break;
                case 1048576:
                	params.put("IsolationLevel", "SERIALIZABLE");
                	break;
                default:
                    throw ExceptionHelper.create(ErrorCategory.RSB, "Feature is not supported.");
            }
            executeQuery(null, null, null, 0, scriptName, params, 0, CallType.CALL_TABLE_META);
        } else if (inner != null) {
            inner.setTransactionIsolation(lvl);
        }
    }

    @Override
    public void clearState() throws Exception {
    }

    /**
     * Collects the inner connection's catalogs first, then appends one CatalogInfo per
     * sys_catalogs row, named by its BaseCatalogName and carrying the attribute names listed by
     * AttributeLister. No duplicates are removed, so a catalog reported by both sources appears
     * twice.
     */
    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        List catalogList = new ArrayList();
        if (inner != null) {
            CatalogInfo[] catalogs = inner.getCatalogs();
            if (catalogs != null) {
                for (CatalogInfo catInfo : catalogs) {
                    catalogList.add(catInfo);
                }
            }
        }

        String scriptName = readScript("sys_catalogs");
        // A missing or empty sys_catalogs script raises Invalid object name even if the inner
        // connection already supplied catalogs; those catalogs are discarded with the exception.
        if (!StringUtil.isEmpty(scriptName)) {
            // Runs without input parameters under CALL_CONNECT; a null result adds no catalogs.
            List results = executeQuery(null, null, null, 0, scriptName, null, 0, CallType.CALL_CONNECT);
            if (results != null) {
                AttributeLister listAttrs = new AttributeLister(null);
                for (RSBItem item : (List<RSBItem>) results) {
                    String catalogName = item.getAttr("BaseCatalogName");
                    List<String> attributes = listAttrs.listAttributeNames(item);
                    catalogList.add(new CatalogInfo(catalogName, attributes));
                }

            }
        } else { throw ExceptionHelper.create(ErrorCategory.RSB, "Invalid object name '{0}'.", new Object[] { "sys_catalogs.rsd" }); }

        return (CatalogInfo[]) catalogList.toArray(new CatalogInfo[catalogList.size()]);
    }

    /**
     * Works like getCatalogs: the inner connection's schemas for the catalog come first, then the
     * sys_schemas rows, with the catalog passed as the optional CatalogName input. Rows are not
     * checked against catalog here, so any narrowing is left to the script, and a missing script
     * is an error.
     */
    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception {
        List schemaList = new ArrayList();
        if (inner != null) {
            SchemaInfo[] schemas = inner.getSchemas(catalog);
            if (schemas != null) {
                for (SchemaInfo schInfo : schemas) {
                    schemaList.add(schInfo);
                }
            }
        }

        String scriptName = readScript("sys_schemas");
        if (!StringUtil.isEmpty(scriptName)) {
            Hashtable params = new Hashtable();
            if (catalog != null)
                params.put("CatalogName", catalog);

            List results = executeQuery(null, null, null, 0, scriptName, params, 0, CallType.CALL_CONNECT);
            if (results != null) {
                for (RSBItem item : (List<RSBItem>) results) {
                    // Schemas carry attributePairs, a flat list of names and values, whereas
                    // catalogs and tables carry only the names produced by AttributeLister.
                    List<String> attributes = attributePairs(item);
                    schemaList.add(new SchemaInfo(item.getAttr("BaseCatalogName"), item.getAttr("BaseSchemaName"),
                            attributes));
                }
            }
        } else { throw ExceptionHelper.create(ErrorCategory.RSB, "Invalid object name '{0}'.", new Object[] { "sys_schemas.rsd" }); }

        return (SchemaInfo[]) schemaList.toArray(new SchemaInfo[schemaList.size()]);
    }

    /**
     * Uses sys_tables unless MetadataSources is User. Only when that yields null, which
     * fetchTables returns when no script exists, does it ask the inner connection or return an
     * empty array. A script that exists but matches nothing yields an empty array, so the inner
     * connection is not consulted in that case.
     */
    @Override
    public ResultTable[] getTables(String catalog, String schema, String tableName, String[] types)
            throws Exception {
        ResultTable[] retVal = null;

        if (!StringUtil.equal(settings.getString("MetadataSources"), "User"))
            retVal = fetchTables(catalog, schema, tableName, types);

        if (retVal != null)
            return retVal;
        else {
            if (inner != null)
                return inner.getTables(catalog, schema, tableName, types);
            else
                return new ResultTable[0];
        }
    }

    /**
     * Columns come from sys_tablecolumns unless MetadataSources is User. They come from the inner
     * connection only when fetchColumns returns null, that is, when the script is missing. The
     * columnName argument reaches only the inner connection; script columns are not filtered by
     * it. A null outcome becomes an empty array at the end.
     */
    @Override
    public Column[] getColumns(String catalog, String schema, String tableName, String columnName)
            throws Exception {
        Column[] retVal = null;

        if (!StringUtil.equal(settings.getString("MetadataSources"), "User"))
            retVal = fetchColumns(catalog, schema, tableName);
        if (null == retVal) {
            if (inner != null) {
                retVal = inner.getColumns(catalog, schema, tableName, columnName);
            }
        }

        // Schema generation on use. When GenerateSchemaFiles equals OnUse ignoring case,
        // _ignore_generateschemafiles is false and some columns were found, a schema file is
        // requested per table. The flag and any temporary schema context are restored in finally,
        // even if createSchemaFile throws.
        if (!inSchemaGeneration) {
            boolean curInSchemaGeneration = inSchemaGeneration;
            boolean tempContext = false;
            try {
                inSchemaGeneration = true;
                String generateSchemaFilesOption = settings.getString("GenerateSchemaFiles");
                boolean ignoreThis = settings.getBoolean("_ignore_generateschemafiles", false);
                if (StringUtil.equalsIgnoreCase("OnUse", generateSchemaFilesOption) && (!ignoreThis) && retVal != null) {

                    // A schema context is begun only when isActive returns non-null. tempContext
                    // records this, so the finally block ends exactly the context begun here and
                    // no other.
                    if (getSchemaContext().isActive() != null) {
                        getSchemaContext().begin();
                        tempContext = true;
                    }

                    String prevTable = null;
                    String prevSchema = null;
                    String prevCatalog = null;
                    // Only adjacent columns are compared, so a file is requested whenever the
                    // catalog, schema or table differs from the previous column. For columns of
                    // T1, T1, T2, T1, the file for T1 is requested twice and T2 once; each change
                    // updates all three previous values.
                    for (Column table : retVal) {
                        if (!StringUtil.equal(prevTable, table.getTable())
                                || (!StringUtil.equal(prevSchema, table.getSchema()))
                                || (!StringUtil.equal(prevCatalog, table.getCatalog()))) {

                            createSchemaFile(table.getCatalog(), table.getSchema(), table.getTable());

                            prevCatalog = table.getCatalog();
                            prevSchema = table.getSchema();
                            prevTable = table.getTable();
                        }
                    }
                }
            } finally {
                if (tempContext)
                    getSchemaContext().end();
                inSchemaGeneration = curInSchemaGeneration;
            }
        }

        if (retVal != null)
            return retVal;
        else
            return new Column[0];
    }

    /**
     * Delegates to the inner connection and returns null, not an empty array, when there is none.
     * No script is consulted for primary keys.
     */
    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table)
            throws Exception {
        PrimaryKeyInfo[] retVal = null;
        if (inner != null)
            retVal = inner.getPrimaryKeys(catalog, schema, table);

        return retVal;
    }

    /**
     * Special columns come only from the inner connection; without one the result is null.
     */
    @Override
    public RowIdColumn[] getSpecialColumns(String catalog, String schema, String table, int scope)
            throws Exception {
        RowIdColumn[] retVal = null;

        if (inner != null) {
            retVal = inner.getSpecialColumns(catalog, schema, table, scope);
        }

        return retVal;
    }

    /**
     * Builds one IndexInfo per row of sys_indexes, passing CatalogName, SchemaName and TableName
     * inputs for the non-null arguments. MetadataSources User or a missing script raises
     * Get_indexes is not supported, and the inner connection is never asked for indexes.
     */
    @Override
    public IndexInfo[] getIndexInfo(String catalog, String schema, String tableName) throws Exception {
        List indexList = new ArrayList();
        String scriptName = StringUtil.equal(settings.getString("MetadataSources"), "User") ? null
                : readScript("sys_indexes");
        if (!StringUtil.isEmpty(scriptName)) {
            List results = null;
            Hashtable params = new Hashtable();
            if (catalog != null)
                params.put("CatalogName", catalog);
            if (schema != null)
                params.put("SchemaName", schema);
            if (tableName != null)
                params.put("TableName", tableName);

            // When CaseSensitive is on and the script failed with error code 404, the exception is
            // rewrapped with a hint about identifier case appended to its message, and 404 is kept
            // as the exception.code property. Every other failure, and every failure with
            // CaseSensitive off, is rethrown unchanged.
            try {
                results = executeQuery(null, null, null, 0, scriptName, params, 0, CallType.CALL_TABLE_META);
            } catch (RSBException ex) {
                if (settings.getBoolean(ProviderOption.CaseSensitive, false)
                        && StringUtil.equal("404", ExceptionHelper.errorCode((ErrorDetail) null, (Throwable) ex))) {
                    throw ExceptionHelper.wrapException(
                            ex,
                            new ErrorDetail.Builder()
                                    .category(ErrorCategory.RSB)
                                    .message(
                                            ex.getMessage()
                                                    + "\r\n"
                                                    + ExceptionHelper
                                                            .format(
                                                                    "Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.",
                                                                    MessageArgs.CASE_SENSITIVE_OBJECTS))
                                    .property("exception.code", "404").build());
                }
                throw ex;
            }

            String indexName;
            String columnName;
            int indexType;
            boolean isUnique;
            boolean isPrimaryKey;
            String cat;
            String sch;
            String ord;
            
            // With neither multiple-schema nor multiple-catalog support, every row uses the
            // connection's catalog and schema. With either flag, a row's BaseCatalogName replaces
            // the catalog, while BaseSchemaName is used only with multiple-schema support.
            boolean multipleSchemas = settings.hasFlag(ProviderOption.SupportsMultipleSchemas);
            boolean multipleCatalogs = settings.hasFlag(ProviderOption.SupportsMultipleCatalogs);

            // Maps each index name to the ordinal of its last column seen, so the columns of one
            // index get positions 0, 1, 2 in row order.
            Hashtable indexCounts = new Hashtable();
            for (RSBItem item : (List<RSBItem>) results) {

                cat = settings.getCatalog();
                sch = settings.getSchema();
                if (multipleSchemas || multipleCatalogs) {
                    if (item.getAttr("BaseCatalogName") != null) {
                        cat = item.getAttr("BaseCatalogName");
                    }
                    if (multipleSchemas && item.getAttr("BaseSchemaName") != null) {
                        sch = item.getAttr("BaseSchemaName");
                    }
                }

                // The tableName argument is overwritten by a row's TableName and keeps that value,
                // so later rows without one take the last TableName seen, or the argument if none
                // was seen yet.
                if (item.getAttr("TableName") != null) {
                    tableName = item.getAttr("TableName");
                }

                columnName = item.getAttr("ColumnName");
                indexName = item.getAttr("IndexName");
                indexType = StringUtil.toInt(item.getAttr("IndexType"), DatabaseMetaData.tableIndexOther);
                isPrimaryKey = StringUtil.toBoolean(item.getAttr("IsKey"), false);
                // A key column always counts as unique, whatever IsUnique says. IndexType defaults
                // to DatabaseMetaData.tableIndexOther.
                isUnique = isPrimaryKey ? true : StringUtil.toBoolean(item.getAttr("IsUnique"), false);

                // Rows without an index name get one from ConfigParser.buildIndexName. Key rows
                // all use PRIMARYKEY as the last part, so the columns of a primary key share one
                // name and are numbered together, while other rows get a name per column.
                if (StringUtil.isEmpty(indexName))
                    indexName = ConfigParser.buildIndexName(cat, sch, tableName, isPrimaryKey ? "PRIMARYKEY" : columnName);

                // Example: rows IX(A), IX(B), IX2(C) give IX ordinals 0 then 1 and IX2 ordinal 0.
                // A name not yet counted starts at 0, and a known one takes its stored count plus
                // 1.
                int count = 0;
                if (indexCounts.containsKey(indexName))
                    count = (Integer) indexCounts.get(indexName) + 1;

                // A missing sort order defaults to A.
                ord = item.getAttr("IndexSortOrder");
                if (ord == null) {
                    ord = "A";
                }

                indexCounts.put(indexName, count);

                indexList.add(new IndexInfo(normalizeCatalog(cat), normalizeSchema(sch), tableName, indexName, columnName,
                        isUnique, isPrimaryKey, indexType, ord, count, null));
            }
        } else { throw ExceptionHelper.newDataExceptionDefault(new ErrorDetail(ErrorCategory.RSB, 0, "Get_indexes is not supported.")); }

        return (IndexInfo[]) indexList.toArray(new IndexInfo[indexList.size()]);
    }

    /**
     * Lists procedures from sys_sps, then appends everything the inner connection returns for the
     * same arguments. The script step is skipped, with no error, when MetadataSources is User or
     * the script is missing; unlike getIndexInfo, a missing script is not an error here.
     */
    @Override
    public ProcedureInfo[] getProcedures(String catalog, String schema, String procedureName)
            throws Exception {
        List procList = new ArrayList();

        String scriptName = StringUtil.equal(settings.getString("MetadataSources"), "User") ? null
                : readScript("sys_sps");
        if (!StringUtil.isEmpty(scriptName)) {
            List results = null;
            Hashtable params = new Hashtable();

            if (catalog != null)
                params.put("CatalogName", catalog);
            if (schema != null)
                params.put("SchemaName", schema);
            if (procedureName != null)
                params.put("ProcedureName", procedureName);

            // Same 404 case-sensitivity rewrap as in getIndexInfo; all other errors are rethrown
            // as they are.
            try {
                results = executeMetadataQuery("Procedures", scriptName, params);
            } catch (RSBException ex) {
                if (settings.getBoolean(ProviderOption.CaseSensitive, false)
                        && StringUtil.equal("404", ExceptionHelper.errorCode((ErrorDetail) null, (Throwable) ex))) {
                    throw ExceptionHelper.wrapException(
                            ex,
                            new ErrorDetail.Builder()
                                    .category(ErrorCategory.RSB)
                                    .message(
                                            ex.getMessage()
                                                    + "\r\n"
                                                    + ExceptionHelper
                                                            .format(
                                                                    "Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.",
                                                                    MessageArgs.CASE_SENSITIVE_OBJECTS))
                                    .property("exception.code", "404").build());
                }
                throw ex;
            }

            String cat;
            String sch;
            String name;
            String type;
            boolean filterCat, filterSch;
            AttributeLister table = new AttributeLister(null);
            for (RSBItem item : (List<RSBItem>) results) {
                cat = item.getAttr("BaseCatalogName");
                sch = item.getAttr("BaseSchemaName");

                name = item.getAttr("ProcedureName");
                type = item.getAttr("ProcedureType");
                // An empty ProcedureType becomes PROCEDURE.
                if (StringUtil.isEmpty(type))
                    type = "PROCEDURE";

                String desc = item.getAttr("Description");

                // Rows are filtered again here, ignoring case. A row passes when the argument is
                // null, when the row has no value, or when the two match. For catalog Sales, rows
                // with BaseCatalogName SALES or with none pass, while Hr is dropped.
                filterCat = (catalog == null || cat == null || catalog.equalsIgnoreCase(cat));
                filterSch = (schema == null || sch == null || schema.equalsIgnoreCase(sch));

                if (filterCat && filterSch) {
                    List<String> attributes = table.listAttributeNames(item);
                    procList.add(new ProcedureInfo(normalizeCatalog(cat), normalizeSchema(sch), name, type, desc,attributes));
                }
            }
        }

        // Inner results are appended after the script rows without merging, so a procedure known
        // to both sources appears twice.
        if (inner != null) {
            ProcedureInfo[] procs = inner.getProcedures(catalog, schema, procedureName);
            if (procs != null) {
                for (ProcedureInfo proc : procs) {
                    procList.add(proc);
                }
            }
        }

        ProcedureInfo[] procedureArray = (ProcedureInfo[]) procList.toArray(new ProcedureInfo[procList.size()]);

        return procedureArray;
    }

    /**
     * Reads parameters from sys_spparams. When MetadataSources is User or the script is missing,
     * it returns the inner connection's parameters, or an empty array without one. Script and
     * inner results are not combined here, unlike getProcedures.
     */
    @Override
    public ProcedureParameter[] getProcedureColumns(String catalog, String schema, String procedureName)
            throws Exception {

        String scriptName = StringUtil.equal(settings.getString("MetadataSources"), "User") ? null
                : readScript("sys_spparams");
        if (!StringUtil.isEmpty(scriptName)) {
            Hashtable params = new Hashtable();
            ItemFactory.create().setAttr("description", "Stored procedure listing from sys script.");

            if (procedureName != null)
                params.put("ProcedureName", procedureName);
            if (catalog != null)
                params.put("CatalogName", catalog);
            if (schema != null)
                params.put("SchemaName", schema);

            List results = null;
            // Same 404 case-sensitivity rewrap as the other metadata lookups.
            try {
                results = executeMetadataQuery("ProcedureParameters", scriptName, params);
            } catch (RSBException ex) {
                if (settings.getBoolean(ProviderOption.CaseSensitive, false)
                        && StringUtil.equal("404", ExceptionHelper.errorCode((ErrorDetail) null, (Throwable) ex))) {
                    throw ExceptionHelper.wrapException(
                            ex,
                            new ErrorDetail.Builder()
                                    .category(ErrorCategory.RSB)
                                    .message(
                                            ex.getMessage()
                                                    + "\r\n"
                                                    + ExceptionHelper
                                                            .format(
                                                                    "Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.",
                                                                    MessageArgs.CASE_SENSITIVE_OBJECTS))
                                    .property("exception.code", "404").build());
                }
                throw ex;
            }

            List retval = new ArrayList();

            String cat;
            String sch;
            String spName;
            String parameterName;
            String direction;
            String dataTypeName;
            String size;
            String scale;
            String description;
            boolean isNullable;
            boolean isRequired;
            boolean isSensitive;
            int ordinal = 0;

            AttributeLister table = new AttributeLister(null);

            // Rows without a ProcedureName are skipped and use up no ordinal. The ordinal never
            // restarts per procedure, so it runs 0, 1, 2 across the kept rows of every procedure
            // in the result.
            for (RSBItem rsbItem : (List<RSBItem>) results) {
                cat = rsbItem.getAttr("BaseCatalogName");
                sch = rsbItem.getAttr("BaseSchemaName");

                spName = rsbItem.getAttr("ProcedureName");
                if (!StringUtil.isEmpty(spName)) {
                    parameterName = rsbItem.getAttr("ParameterName");
                    direction = rsbItem.getAttr("Direction");
                    dataTypeName = rsbItem.getAttr("DataTypeName");
                    size = rsbItem.getAttr("ColumnSize");
                    if (StringUtil.isEmpty(size))
                        size = "2000"; // defaultSizeNoValue
                    scale = rsbItem.getAttr("NumericScale");
                    description = rsbItem.getAttr("Description");
                    // IsNullable defaults to true, and IsRequired and IsSensitive to false; each
                    // default is given to StringUtil.toBoolean.
                    isNullable = StringUtil.toBoolean(rsbItem.getAttr("IsNullable"), true);
                    isRequired = StringUtil.toBoolean(rsbItem.getAttr("IsRequired"), false);
                    isSensitive = StringUtil.toBoolean(rsbItem.getAttr("IsSensitive"), false);

                    List<String> attributes = table.listAttributeNames(rsbItem);
                    retval.add(IdentifierUtil.createParameter(normalizeCatalog(cat), normalizeSchema(sch), spName,
                            parameterName, direction, isNullable, isRequired, isSensitive, dataTypeName, size, scale,
                            description, ordinal++, attributes));
                }
            }

            ProcedureParameter[] cols = (ProcedureParameter[]) retval.toArray(new ProcedureParameter[retval.size()]);
            return cols;
        } else if (inner != null) {
            return inner.getProcedureColumns(catalog, schema, procedureName);
        }
        return new ProcedureParameter[0];
    }

    /**
     * Mirrors getProcedures, using sys_functions and a FunctionName input. Script rows come first,
     * filtered by catalog and schema ignoring case, followed by every function the inner
     * connection returns. Every script row gets the type FUNCTION, and a missing script is not an
     * error.
     */
    @Override
    public ProcedureInfo[] getFunctions(String catalog, String schema, String functionName) throws Exception {

        List fnList = new ArrayList();
        String scriptName = StringUtil.equal(settings.getString("MetadataSources"), "User") ? null
                : readScript("sys_functions");
        if (!StringUtil.isEmpty(scriptName)) {
            List results = null;
            Hashtable params = new Hashtable();

            if (catalog != null)
                params.put("CatalogName", catalog);
            if (schema != null)
                params.put("SchemaName", schema);
            if (functionName != null)
                params.put("FunctionName", functionName);

            // Same 404 hint rewrap as the other metadata calls when CaseSensitive is on.
            try {
                results = executeQuery(null, null, null, 0, scriptName, params, 0, CallType.CALL_TABLE_META);
            } catch (RSBException ex) {
                if (settings.getBoolean(ProviderOption.CaseSensitive, false)
                        && StringUtil.equal("404", ExceptionHelper.errorCode((ErrorDetail) null, (Throwable) ex))) {
                    throw ExceptionHelper.wrapException(
                            ex,
                            new ErrorDetail.Builder()
                                    .category(ErrorCategory.RSB)
                                    .message(
                                            ex.getMessage()
                                                    + "\r\n"
                                                    + ExceptionHelper
                                                            .format(
                                                                    "Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.",
                                                                    MessageArgs.CASE_SENSITIVE_OBJECTS))
                                    .property("exception.code", "404").build());
                }
                throw ex;
            }

            String cat;
            String sch;
            String name;
            String type;
            boolean filterCat, filterSch;
            AttributeLister table = new AttributeLister(null);
            for (RSBItem item : (List<RSBItem>) results) {
                cat = item.getAttr("BaseCatalogName");
                sch = item.getAttr("BaseSchemaName");

                name = item.getAttr("FunctionName");
                type = "FUNCTION";
                String desc = item.getAttr("Description");

                filterCat = (catalog == null || cat == null || catalog.equalsIgnoreCase(cat));
                filterSch = (schema == null || sch == null || schema.equalsIgnoreCase(sch));

                if (filterCat && filterSch) {
                    List<String> attributes = table.listAttributeNames(item);
                    fnList.add(new ProcedureInfo(normalizeCatalog(cat), normalizeSchema(sch), name, type, desc,attributes));
                }
            }
        }

        if (inner != null) {
            ProcedureInfo[] procs = inner.getFunctions(catalog, schema, functionName);
            if (procs != null) {
                for (ProcedureInfo proc : procs) {
                    fnList.add(proc);
                }
            }
        }

        ProcedureInfo[] fnArray = (ProcedureInfo[]) fnList.toArray(new ProcedureInfo[fnList.size()]);
        return fnArray;
    }

    /**
     * Mirrors getProcedureColumns, using sys_functionparameters and FunctionName. It returns the
     * script rows when the script is present, otherwise the inner connection's parameters,
     * otherwise an empty array. Rows without FunctionName are skipped, and ordinals continue
     * across all kept rows.
     */
    @Override
    public ProcedureParameter[] getFunctionColumns(String catalog, String schema, String functionName)
            throws Exception {

        String scriptName = StringUtil.equal(settings.getString("MetadataSources"), "User") ? null
                : readScript("sys_functionparameters");
        if (!StringUtil.isEmpty(scriptName)) {
            Hashtable params = new Hashtable();

            if (catalog != null)
                params.put("CatalogName", catalog);
            if (schema != null)
                params.put("SchemaName", schema);
            if (functionName != null)
                params.put("FunctionName", functionName);

            List results = null;
            // Same 404 case-sensitivity rewrap as the other lookups.
            try {
                results = executeQuery(null, null, null, 0, scriptName, params, 0, CallType.CALL_TABLE_META);
            } catch (RSBException ex) {
                if (settings.getBoolean(ProviderOption.CaseSensitive, false)
                        && StringUtil.equal("404", ExceptionHelper.errorCode((ErrorDetail) null, (Throwable) ex))) {
                    throw ExceptionHelper.wrapException(
                            ex,
                            new ErrorDetail.Builder()
                                    .category(ErrorCategory.RSB)
                                    .message(
                                            ex.getMessage()
                                                    + "\r\n"
                                                    + ExceptionHelper
                                                            .format(
                                                                    "Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.",
                                                                    MessageArgs.CASE_SENSITIVE_OBJECTS))
                                    .property("exception.code", "404").build());
                }
                throw ex;
            }

            List retval = new ArrayList();

            String cat;
            String sch;
            String fnName;
            String parameterName;
            String direction;
            String dataTypeName;
            String size;
            String scale;
            String description;
            boolean isNullable;
            boolean isRequired;
            boolean isSensitive;
            int ordinal = 0;
            AttributeLister table = new AttributeLister(null);
            for (RSBItem rsbItem : (List<RSBItem>) results) {
                cat = rsbItem.getAttr("BaseCatalogName");
                sch = rsbItem.getAttr("BaseSchemaName");

                fnName = rsbItem.getAttr("FunctionName");
                if (!StringUtil.isEmpty(fnName)) {
                    parameterName = rsbItem.getAttr("ParameterName");
                    direction = rsbItem.getAttr("Direction");
                    dataTypeName = rsbItem.getAttr("DataTypeName");
                    size = rsbItem.getAttr("ColumnSize");
                    if (StringUtil.isEmpty(size))
                        size = "2000"; // defaultSizeNoValue
                    scale = rsbItem.getAttr("NumericScale");
                    description = rsbItem.getAttr("Description");
                    isNullable = StringUtil.toBoolean(rsbItem.getAttr("IsNullable"), true);
                    isRequired = StringUtil.toBoolean(rsbItem.getAttr("IsRequired"), false);
                    isSensitive = StringUtil.toBoolean(rsbItem.getAttr("IsSensitive"), false);

                    List<String> attributes = table.listAttributeNames(rsbItem);
                    retval.add(IdentifierUtil.createParameter(normalizeCatalog(cat), normalizeSchema(sch), fnName,
                            parameterName, direction, isNullable, isRequired, isSensitive, dataTypeName, size, scale,
                            description, ordinal++, attributes));
                }
            }

            ProcedureParameter[] cols = (ProcedureParameter[]) retval.toArray(new ProcedureParameter[retval
                    .size()]);
            return cols;
        } else if (inner != null) {
            return inner.getFunctionColumns(catalog, schema, functionName);
        }
        return new ProcedureParameter[0];
    }

    /**
     * Runs one statement. After parameters are applied, DDL goes to executeCreate, executeDrop or
     * executeAlter. Anything else is routed to sys_data.rsd or sys_call.rsd in the base directory,
     * with an input table built for that kind of call, and run through the base runQuery. When
     * this produces a null result, for example DDL without a sys_tables script, the inner
     * connection executes the statement instead.
     */
    @Override
    public Result execute(BulkCursor cursor, Parameters parameters, int flags) throws Exception {

        Result result = null;
        Hashtable p = null;
        QueryRequest request = cursor.getRequest();
        SqlStatement stmt = request.getStatement();

        // Parameter values are bound into the statement only outside batch mode, and only when the
        // settings are not in bypass mode.
        if (!ModeUtil.isBatch(flags) && !settings.isBypass()) {
            ConfigParser.applyParameters(stmt, parameters, settings.getValues());
        }

        if (stmt.getCreate() != null) {
            result = executeCreate(request);
        } else if (stmt.getDrop() != null) {
            result = executeDrop(request);
        } else if (stmt.getAlter() != null) {
            result = executeAlter(request);
        } else {
            // Kind 1 on a statement that is not direct goes to sys_data.rsd; any other kind, or a
            // direct statement, goes to sys_call.rsd. For example, a kind 4 call uses
            // sys_call.rsd.
            int operationType = request.getKind();
            String table = buildTableName(request, operationType);
            // A quoted table name is passed through IdentifierUtil.normalizeIdentifier before it
            // appears in error messages or the Table input.
            if (Filter.isQuoted(table)) {
                table = IdentifierUtil.normalizeIdentifier(table);
            }

            String callersRsd = (operationType == 1) && (!stmt.isDirect().booleanValue())
                    ? StringUtil.joinPath(settings.getBaseDirectory(), "sys_data.rsd")
                    : StringUtil.joinPath(settings.getBaseDirectory(), "sys_call.rsd");

            // Statements that need no database call get an empty input table and skip the script
            // existence checks and the method flag parsing.
            if (ConfigParser.isNoDbCall(settings, request)) {
                p = new Hashtable();
            } else if ((request.getKind() == 4) || (stmt.isDirect())) {

                // Procedure path, for kind 4 or direct statements. The declared parameter list is
                // taken from the cursor's procedure operation when the cursor is an RsbConnection
                // holding one; otherwise it stays null for buildProcedureParams.
                ProcedureColumnList params = null;
                if (cursor instanceof RsbConnection) {
                    BaseConnector connector = ((RsbConnection) cursor).getQuery();
                    if (connector != null && connector instanceof AbstractProcedureOperation) {
                        params = ((AbstractProcedureOperation) connector).getParameterList();
                    }
                }

                // ValidateStoredProcedureParameters defaults to true. When it is turned off, a
                // missing sys_call.rsd is not reported here.
                boolean validateParams = settings.getBoolean("ValidateStoredProcedureParameters", true);
                if (validateParams && findFile(callersRsd, 7) == null) {
                    throw ExceptionHelper.create(ErrorCategory.RSB, "<{0}> is not a valid stored procedure.", new Object[] { table });
                }
                p = buildProcedureParams(request, parameters, params);

            } else {
                // Table path: the chosen script must be found by the script session, otherwise the
                // statement is rejected with the table name.
                if (getScriptSession().findFile(callersRsd) == null) {
                    throw ExceptionHelper.create(ErrorCategory.RSB, "<{0}> is not a valid table.", new Object[] { table });
                }

                // With RequiresInputArgs set, ParameterResolver turns the request and parameters
                // into inputs; otherwise the input table starts empty.
                if (settings.getBoolean(ProviderOption.RequiresInputArgs, false)) {
                    ParameterResolver pb = new ParameterResolver(settings);
                    p = pb.resolve(request, parameters);
                } else
                    p = new Hashtable();

                // Method flags are parsed from the script only once per script in use and cached in
                // methodFlags. If the script has no method info, the field stays -1 and parsing is
                // tried again on the next statement.
                if (methodFlags == -1 || !StringUtil.equal(callersRsd, methodFlagsScript)) {
                    methodFlags = -1;
                    methodFlagsScript = callersRsd;
                    ScriptSession s = getScriptSession();
                    // The script is loaded, and its definition's methods are passed through an
                    // RSBItem attribute rsb:methods before parsing. The parsed flags are cached
                    // and applied to the current statement.
                    FileScript script = s.loadScript(s.findFile(callersRsd));

                    if (script != null && script.body != null && script.body.getDefinition() != null) {

                        RSBItem item = ItemFactory.create();

                        item.setAttr("rsb:methods", script.body.getDefinition().methods);
                        methodFlags = parseMethodFlags(item.getAttr("rsb:methods"));
                        applyMethodFlags(request.getStatement(), methodFlags);
                    }
                } else {
                    // Cached flags for the same script are applied without reloading it.
                    applyMethodFlags(request.getStatement(), methodFlags);
                }
            }

            // The resolved table name is added last, so it replaces any Table entry the parameter
            // builders produced; a statement without a table (NativeExecute) has none to add.
            if (p != null && table != null) {
                p.put("Table", table);
            }
            // The input table and chosen script go to the base runQuery together with the original
            // parameters and flags.
            result = super.runQuery(cursor, request, parameters, flags, callersRsd, p);
        }

        // Fallback to the inner connection whenever this layer produced no result.
        if (result == null && inner != null)
            result = inner.execute(cursor, parameters, flags);

        return result;
    }

    /**
     * Tests the inner connection first, so its failure stops the test. A TestConnectionOp class
     * from the settings is then instantiated and called in a fresh context. Without one,
     * sys_connect runs; with no script either, an error with code 600 reports that testing is not
     * supported.
     */
    @Override
    public void testConnection() throws Exception {
        if (inner != null)
            inner.testConnection();

        Class connectOp = (Class) settings.getObject(ProviderOption.TestConnectionOp);
        RSBOperation op = connectOp == null ? null : (RSBOperation) StringUtil.newInstance(connectOp);

        if (op != null) {
            ScriptSession s = getScriptSession();
            s.openContext((OperationContext) null, (ItemCollector) null).call(op);
        } else {
            String scriptName = readScript("sys_connect");
            if (!StringUtil.isEmpty(scriptName)) {
                executeQuery(null, null, null, 0, scriptName, null, 0, CallType.CALL_CONNECT);
            } else {
                throw ExceptionHelper.newException(new ErrorDetail.Builder()
                        .category(ErrorCategory.RSB)
                        .property(ErrorDetail.HINT, "This provider does not support testing connections.")
                        .property("exception.code", "600").build());
            }
        }
    }

    /**
     * Lets the inner connection finish connecting first. It then runs sys_connect.rsd when
     * connection pooling is flagged and the file exists, and writes schema files for all tables
     * and views when GenerateSchemaFiles is OnStart.
     */
    @Override
    public void afterConnect() throws Exception {
        if (inner != null)
            inner.afterConnect();

        if (settings.hasFlag(ProviderOption.UseConnectionPooling)) {
            String connectSysCall = "sys_connect.rsd";
            // Existence is checked both at the base directory path and through getFileSystem. In
            // either case, the joined base directory path is what gets executed.
            if (StringUtil.pathExists(StringUtil.joinPath(this.settings.getBaseDirectory(), connectSysCall))
                    || this.getFileSystem().exists(connectSysCall)) {

                this.executeQuery(null, null, null, 0,
                        StringUtil.joinPath(settings.getBaseDirectory(), connectSysCall), null, 0,
                        CallType.CALL_CONNECT);

            }
        }

        if (!inSchemaGeneration) {
            boolean curInSchemaGeneration = inSchemaGeneration;
            boolean tempContext = false;
            try {
                // Set before generating, so that getColumns calls made during generation see the
                // flag and do not generate files themselves. The finally block restores it and
                // ends any context begun here.
                inSchemaGeneration = true;
                String generateSchemaFilesOption = settings.getString("GenerateSchemaFiles");
                boolean ignoreThis = settings.getBoolean("_ignore_generateschemafiles", false);
                if (StringUtil.equalsIgnoreCase("OnStart", generateSchemaFilesOption) && (!ignoreThis)) {

                    if (getSchemaContext().isActive() != null) {
                        getSchemaContext().begin();
                        tempContext = true;
                    }

                    generateSchemaFiles(null, null);

                }
            } finally {
                if (tempContext)
                    getSchemaContext().end();
                inSchemaGeneration = curInSchemaGeneration;
            }
        }
    }

    /**
     * Disconnects the inner connection first, and its exceptions propagate. Then sys_disconnect
     * runs with an empty input table, and any failure there is only logged, so the method returns
     * normally past this point.
     */
    @Override
    public void onDisconnect() throws Exception {
        if (inner != null)
            inner.onDisconnect();

        try {
            String scriptName = readScript("sys_disconnect");
            if (!StringUtil.isEmpty(scriptName)) {
                executeQuery(null, null, null, 0, scriptName, new Hashtable(), 0, CallType.CALL_DISCONNECT);
            }
        } catch (Exception ex) {
            settings.log(0, LogCategory.MESSAGE, ExceptionFormatter.format(ex));
        }
    }

    /**
     * Overrides only to forward its arguments unchanged to the base runQuery.
     */
    @Override
    protected Result runQuery(BulkCursor cursor, QueryRequest qh, Parameters parameters,
            int defaultCallType, String scriptName, Hashtable params) throws Exception {
        return super.runQuery(cursor, qh, parameters, defaultCallType, scriptName, params);
    }

    /**
     * Turns script column rows into Column records. Each row's type, size, precision and scale go
     * through the settings' TypeMapper, and the key, read-only, nullable and similar flags come
     * from boolean attributes with defaults. Visible columns are numbered 0, 1, 2 in row order,
     * and hidden ones follow them. With includeHidden false, hidden rows are dropped. Each entry
     * of attrList is set to null as it is processed, so the caller's list holds only nulls
     * afterwards.
     */
    public Column[] buildColumns(String defaultTableName, List<RSBItem> attrList, boolean includeHidden) throws RSBException {

        List colls = new ArrayList(); // the columns that should be returned
        List<Column> hiddenColumns = new ArrayList(); // holds the hidden columns temporarily
        int pos = 0;

        boolean hasCatalog;
        boolean hasSchema;

        hasSchema = settings.hasFlag(ProviderOption.SupportsMultipleSchemas);
        hasCatalog = settings.hasFlag(ProviderOption.SupportsMultipleCatalogs);
        // Normalizeschema enables hiding of rows whose Normalized attribute is false.
        boolean needsNormalization = settings.getBoolean("Normalizeschema", false);

        // Catalog and schema start from the connection settings and are replaced by row values
        // only when multiple catalogs or schemas are supported. A replaced value carries over to
        // later rows that lack one.
        String dbCatalog = settings.getCatalog();
        String dbSchema = settings.getSchema();
        boolean upperCaseNames = settings.isUpperCaseNames();

        String name, type;
        int size;
        boolean isNullable, isManaged, isRdbmsDef, isKey, isReadOnly,  isAutoIncrement, isHidden;

        initColumnAttributes();
        AttributeLister flexAttributes = new AttributeLister(columnAttributeNames);

        TypeMapper mapper = settings.getTypeMapper();

        for (int i = 0; i < attrList.size(); i++) {
            int jdbcType, columnSize, decim, radix;

            // Rows are read by index because each slot is cleared right after being taken.
            RSBItem metadata = attrList.get(i);

            attrList.set(i, null); // release the processed entry

            name = metadata.getAttr("DataTypeName");
            // An empty DataTypeName falls back to SystemDataType.
            type = StringUtil.isEmpty(name) ? metadata.getAttr("SystemDataType") : name;

            String refDataSource = metadata.getAttr("References");
            boolean hasReferences = !StringUtil.isEmpty(refDataSource);

            isKey = StringUtil.toBoolean(metadata.getAttr("IsKey"), false);
            isReadOnly = StringUtil.toBoolean(metadata.getAttr("IsReadOnly"), false);
            isManaged = StringUtil.toBoolean(metadata.getAttr("IsDBGenerated"), false);
            isAutoIncrement = StringUtil.toBoolean(metadata.getAttr("IsAutoIncrement"), false);

            String scale = metadata.getAttr("NumericScale");
            if (scale == null)
                scale = metadata.getAttr("NumericScale");

            if (scale == null)
                scale = metadata.getAttr("decimal_digits");

            if (scale == null)
                scale = metadata.getAttr("scale");

            String precision = metadata.getAttr("NumericPrecision");
            if (precision == null)
                precision = metadata.getAttr("precision");

            String typeName = getJdbcTypeName(type);
            String colSizeN = metadata.getAttr("ColumnSize");

            // The type longvarchar always takes defaultSize. Other types use ColumnSize, with -1
            // when it is missing, and -1 is also the default given to StringUtil.toInt.
            if (StringUtil.equal("longvarchar", type))
                size = this.defaultSize;
            else
                size = colSizeN == null ? -1 : StringUtil.toInt(colSizeN, -1);

            if (typeName == null) {
                // no JDBC type name known: map it to a string column
                int n = IdentifierUtil.getTypeCode(type);

                // Unknown types: sizes are first mapped from the raw type code. The second mapType
                // overload then derives the final column size for a string column, and the JDBC
                // type becomes VARCHAR with zero decimal digits and zero radix.
                TypeMapper.Sizes tempInfo;
                try {
                    tempInfo = mapper.mapType(n, Integer.valueOf(size), precision, scale, isKey || hasReferences);
                } catch (Exception e) {
                    throw ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.RSB);
                }

                decim = 0;
                radix = 0;

                typeName = "string";
                columnSize = mapper.mapType(n, tempInfo.columnSize, tempInfo.radix, typeName, isKey || hasReferences);
                jdbcType = Types.VARCHAR;
            } else {
                // Known types take the JDBC code of the type name and copy column size, decimal
                // digits and radix from the mapper. In both branches, mapper failures are rethrown
                // as RSB-category exceptions.
                jdbcType = IdentifierUtil.getTypeCode(typeName);
                TypeMapper.Sizes tempInfo;
                try {
                    tempInfo = mapper.mapType(jdbcType, Integer.valueOf(size), precision, scale, isKey || hasReferences);

                } catch (Exception e) {
                    throw ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.RSB);
                }

                columnSize = tempInfo.columnSize;
                decim = tempInfo.decimalDigits;
                radix = tempInfo.radix;

            }

            String nullableString = metadata.getAttr("IsNullable");
            if (nullableString == null)
                nullableString = metadata.getAttr("is_nullable");

            // Defaults: a key column is non-nullable unless IsNullable or is_nullable says
            // otherwise. IsOwnedByDB defaults to true only for a column that is both key and
            // read-only.
            isNullable = StringUtil.toBoolean(nullableString, !isKey);
            isRdbmsDef = StringUtil.toBoolean(metadata.getAttr("IsOwnedByDB"), isKey && isReadOnly);
            isHidden = StringUtil.toBoolean(metadata.getAttr("IsHidden"), false);

            // with normalization enabled, columns marked as not normalized are hidden
            if (!isHidden && needsNormalization) {
                String normalized = metadata.getAttr("Normalized");
                if (!StringUtil.isEmpty(normalized)) {
                    if (!StringUtil.toBoolean(normalized, true)) {
                        isHidden = true;
                    }
                }
            }

            // Skips hidden rows unless includeHidden is true; skipped rows take no position.
            if (!(includeHidden || !isHidden))
                continue;

            if (hasCatalog || hasSchema) {
                if (metadata.getAttr("BaseCatalogName") != null)
                    dbCatalog = metadata.getAttr("BaseCatalogName");

                if (hasSchema && metadata.getAttr("BaseSchemaName") != null)
                    dbSchema = metadata.getAttr("BaseSchemaName");
            }

            // Rows without TableName use defaultTableName, which fetchColumns passes as the
            // requested table.
            String tableName = metadata.getAttr("TableName");
            if (tableName == null)
                tableName = defaultTableName;

            name = metadata.getAttr("ColumnName");
            
            // With upper-case names every part is upper-cased. Since dbCatalog and dbSchema
            // persist across rows, the upper-cased values carry on to later rows too.
            if(upperCaseNames){
            	if(dbCatalog != null) dbCatalog = dbCatalog.toUpperCase();
            	if(dbSchema != null) dbSchema = dbSchema.toUpperCase();
            	if(tableName != null) tableName = tableName.toUpperCase();
            	if(name != null) name = name.toUpperCase();
            }
            
            // Hidden columns get position 0 here and are renumbered when appended at the end.
            int posit = 0;
            if (!isHidden) {
                posit = pos++;
            }

            int baseType = IdentifierUtil.getBaseType(typeName);
            String notes = metadata.getAttr("Description");

            List<String> attributes = flexAttributes.listAttributeNames(metadata);

            // Example: visible A, hidden B and visible C become A at 0 and C at 1 in this loop; B
            // is then copied with position 2 after the loop.
            if (isHidden) {
                hiddenColumns.add(new Column(0, dbCatalog, dbSchema, tableName, name, jdbcType, baseType, columnSize, decim,
                        radix, isManaged, isRdbmsDef, isHidden, isNullable, isReadOnly, isKey, isAutoIncrement, notes,
                        refDataSource, attributes));
            } else {
                colls.add(new Column(posit++, dbCatalog, dbSchema, tableName, name, jdbcType, baseType, columnSize, decim, radix,
                        isManaged, isRdbmsDef, isHidden, isNullable, isReadOnly, isKey, isAutoIncrement, notes,
                        refDataSource, attributes));
            }
        }

        // now add hidden columns at the end of the list
        for (Column column : hiddenColumns) {
            // copyWithPosition rebuilds each hidden column with the next free position and all
            // other values taken from the stored column, so hidden positions continue after the
            // last visible one.
            colls.add(Column.copyWithPosition(column, pos++, column.getCatalog(), column.getSchema(),
                    column.getTable(), column.getColumn(), column.getDataType(), column.getBaseType(),
                    column.getColumnSize(), column.getDecimalDigits(), column.getRadix(), column.isDbGenerated(),
                    column.isOwned(), column.isHidden(), column.isNullable(), column.isReadOnly(),
                    column.isKey(), column.isAutoIncrement(), column.getDescription(), column.getReferences(),
                    column.getAttributes(), column.getExtra()));
        }

        return (Column[]) colls.toArray(new Column[colls.size()]);

    }

    /**
     * Runs sys_tablecolumns with TableName, CatalogName and SchemaName inputs for the non-null
     * arguments. It builds every column, hidden ones included, using tableName as the default
     * table name. It returns null only when the script is missing, which lets getColumns fall back
     * to the inner connection.
     */
    private Column[] fetchColumns(String catalog, String schema, String tableName) throws Exception {

        List results = new ArrayList();
        String scriptName = readScript("sys_tablecolumns");

        if (!StringUtil.isEmpty(scriptName)) {

            Hashtable params = new Hashtable();

            if (tableName != null)
                params.put("TableName", tableName);
            if (catalog != null)
                params.put("CatalogName", catalog);
            if (schema != null)
                params.put("SchemaName", schema);
            // results is always empty at this point, so the script's columns are looked up (run
            // once, then from the metadata cache) unless IgnoreColumns is set. When it is set,
            // buildColumns receives an empty list.
            if (results.size() == 0 && (!settings.isIgnoreColumns())) {
                try {
                    results = executeMetadataQuery("TableColumns", scriptName, params);
                } catch (RSBException ex) {
                    if (settings.getBoolean(ProviderOption.CaseSensitive, false)
                            && StringUtil.equal("404", ExceptionHelper.errorCode((ErrorDetail) null, (Throwable) ex))) {
                        throw ExceptionHelper.wrapException(
                                ex,
                                new ErrorDetail.Builder()
                                        .category(ErrorCategory.RSB)
                                        .message(
                                                ex.getMessage()
                                                        + "\r\n"
                                                        + ExceptionHelper
                                                                .format(
                                                                        "Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.",
                                                                        MessageArgs.CASE_SENSITIVE_OBJECTS))
                                        .property("exception.code", "404").build());
                    }
                    throw ex;
                }
            }

            // With IgnoreColumns set, results is still the empty list. An empty array comes back
            // rather than null, so getColumns does not ask the inner connection.
            return buildColumns(tableName, results, true);
        }
        return null;
    }

    /**
     * Builds ResultTable records from sys_tables, passing the requested types as a TableType list.
     * It returns null only when the script is missing, so getTables can fall back. Rows are then
     * filtered by type and, ignoring case, by catalog and schema, and each kept row gets its
     * SupportGetDeleted attribute rewritten before its attribute names are listed.
     */
    private ResultTable[] fetchTables(String catalog, String schema, String tableName, String[] types) throws Exception {

        String scriptName = readScript("sys_tables");
        if (!StringUtil.isEmpty(scriptName)) {
            Hashtable params = new Hashtable();

            if (catalog != null)
                params.put("CatalogName", catalog);
            if (schema != null)
                params.put("SchemaName", schema);
            if (tableName != null)
                params.put("TableName", tableName);

            if (types != null) {
                params.put("TableType", Arrays.asList(types));
            }

            List results = null;
            List cacheTables = new ArrayList();

            // results is still null here, so the sys_tables lookup always happens (the script
            // runs once, then the metadata cache answers).
            if (results == null || results.size() < 1) {
                try {
                    results = executeMetadataQuery("Tables", scriptName, params);
                } catch (RSBException ex) {
                    if (this.settings.getBoolean(ProviderOption.CaseSensitive, false)
                            && StringUtil.equal("404", ExceptionHelper.errorCode((ErrorDetail) null, (Throwable) ex))) {
                        throw ExceptionHelper
                                .wrapException(
                                        ex,
                                        new ErrorDetail.Builder()
                                                .category(ErrorCategory.RSB)
                                                .message(
                                                        ex.getMessage()
                                                                + "\r\n"
                                                                + ExceptionHelper
                                                                        .format(
                                                                                "Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.",
                                                                                MessageArgs.CASE_SENSITIVE_OBJECTS))
                                                .property("exception.code", "404").build());
                    }
                    throw ex;
                }
            }

            String cat;
            String sch;
            String tab;
            String tabType;
            String desc;
            boolean isHidden;
            boolean filterCat, filterSch;

            Hashtable ignoreDeletedTables = new Hashtable();

            // Names from ReplicationSkipGetDeleted are stored lower-cased, so the later lookup
            // with the lower-cased table name matches regardless of case.
            String[] t = settings.getStringArray(ProviderOption.ReplicationSkipGetDeleted);
            for (String x : t) {
                ignoreDeletedTables.put(x.toLowerCase(), true);
            }
            AttributeLister attribs = new AttributeLister(null);
            for (RSBItem item : (List<RSBItem>) results) {
                tabType = item.getAttr("TableType");
                // When types are requested, a row with no TableType, or with one not among them,
                // is dropped. With types null, every row passes this check.
                if (types != null && (StringUtil.isEmpty(tabType) || !StringUtil.containsValue(types, tabType)))
                    continue;

                cat = item.getAttr("BaseCatalogName");
                sch = item.getAttr("BaseSchemaName");

                tab = item.getAttr("TableName");
                desc = item.getAttr("Description");
                isHidden = StringUtil.toBoolean(item.getAttr("IsHidden"), false);

                filterCat = (catalog == null || cat == null || catalog.equalsIgnoreCase(cat));
                filterSch = (schema == null || sch == null || schema.equalsIgnoreCase(sch));

                boolean supportsGetDeleted = true;
                if (filterCat && filterSch) {

                    // tables listed in ReplicationSkipGetDeleted do not support getDeleted
                    supportsGetDeleted = StringUtil.toBoolean(item.getAttr("SupportGetDeleted"), true);
                    if (supportsGetDeleted) {
                        if (ignoreDeletedTables.containsKey(StringUtil.toLowerCase(tab))) {
                            supportsGetDeleted = false;
                        }
                    }

                    // SupportGetDeleted defaults to true and is forced to false for listed tables.
                    // For example, with ReplicationSkipGetDeleted containing Orders, a row named
                    // ORDERS is written as false. The value is stored back on the item before its
                    // attributes are listed, so the listing includes it.
                    item.setAttr("SupportGetDeleted", (supportsGetDeleted ? "true" : "false"));
                    List<String> attributes = attribs.listAttributeNames(item);
                    cacheTables.add(new ResultTable(normalizeCatalog(cat), normalizeSchema(sch), tab, tabType,
                            null, desc, isHidden, attributes));
                }
            }

            return (ResultTable[]) cacheTables.toArray(new ResultTable[cacheTables.size()]);
        }
        return null;
    }

    /**
     * Handles CREATE TABLE through sys_tables, returning null when the script is missing so that
     * execute falls back to the inner connection. The script gets the table, the query and the
     * column arrays. Without the create privilege, the script's info:methods must mention post and
     * the table must not exist yet. IF NOT EXISTS on an existing table returns an empty column
     * result instead of an error.
     */
    private Result executeCreate(QueryRequest request) throws Exception {

        SqlStatement stmt = request.getStatement();
        String s = readScript("sys_tables");
        if (StringUtil.isEmpty(s))
            return null;
        CreateTableStatement create = stmt.getCreate();

        Hashtable params = new Hashtable();
        params.put("table", create.getTableName());
        params.put("query", stmt.getQueryText());

        putColumnArrays(params, create.getColumns(), false);

        boolean hasPriv = false;
        if (settings.hasPrivilege("create"))
            hasPriv = true;

        TableInfoList tableInfo;
        if (!hasPriv) {
            String methods = ((RSBItem) loadScriptItems(s, true).get(0)).getAttr("info:methods");
            // The methods check is a substring test on the lower-cased list; for example, GET,POST
            // passes.
            if (methods == null || !methods.toLowerCase().contains("post"))
                throw ExceptionHelper.create(ErrorCategory.RSB,
                        "The query cannot be executed: [CREATE TABLE] is not supported.");

            // The existence check looks up the whole table name with no catalog or schema.
            tableInfo = settings.getTableCount(null, null, create.getTableName());
            if (tableInfo.count() > 0) {
                if (create.isIfNotExists()) {
                    return new ProtocolStep(this.settings, null).withColumns(new Column[0], new Vector()).build();
                } else {
                    throw ExceptionHelper.create(ErrorCategory.RSB, "The table [{0}] already exists.",
                            new Object[] { create.getTableName() });
                }
            }
        }

        // A temporary RsbConnection cursor over the same statement carries the call and is closed
        // in finally, even when the script fails.
        BulkCursor cursor = new RsbConnection(settings, new QueryRequest(stmt, 1, null, null));
        try {
            executeQuery(cursor, cursor.getRequest(), null, 0, s, params, 1,
                    CallType.CALL_TABLE_DATA);

        } finally {
            cursor.close();
        }

        // Success is reported as status 0.
        return new ProtocolStep(this.settings, null).withStatus(0).build();
    }

    /**
     * Handles DROP TABLE like executeCreate, but needs the drop privilege or delete in
     * info:methods, and requires the table to exist. IF EXISTS on a missing table returns status
     * -1 instead of an error.
     */
    private Result executeDrop(QueryRequest request) throws Exception {

        SqlStatement stmt = request.getStatement();
        String s = readScript("sys_tables");
        if (StringUtil.isEmpty(s))
            return null;
        DropTableStatement drop = stmt.getDrop();

        Hashtable params = new Hashtable();
        params.put("table", drop.getTableName());
        params.put("query", stmt.getQueryText());

        boolean hasPriv = false;
        if (settings.hasPrivilege("drop"))
            hasPriv = true;

        TableInfoList tableInfo;
        if (!hasPriv) {
            String methods = ((RSBItem) loadScriptItems(s, true).get(0)).getAttr("info:methods");
            if (methods == null || !methods.toLowerCase().contains("delete"))
                throw ExceptionHelper.create(ErrorCategory.RSB,
                        "The query cannot be executed: [DROP TABLE] is not supported.");

            ItemDescriptor desc = drop.getTable();

            // The existence count uses the catalog, schema and table parsed from the statement,
            // while the script's table input holds the statement's table name.
            tableInfo = settings.getTableCount(desc.getCatalog(), desc.getSchema(), desc.getTable());
            if (tableInfo.count() <= 0) {
                if (drop.isIfExists())
                    return new ProtocolStep(this.settings, null).withStatus(-1).build();
                throw ExceptionHelper.create(ErrorCategory.RSB, "The table [{0}] does not exist.", new Object[] { drop.getTableName() });
            }
        }

        BulkCursor cursor = new RsbConnection(settings, new QueryRequest(stmt, 1, null, null));
        try {
            executeQuery(cursor, cursor.getRequest(), null, 0, s, params, 3, CallType.CALL_TABLE_DATA);

        } finally {
            cursor.close();
        }

        return new ProtocolStep(this.settings, null).withStatus(0).build();
    }

    /**
     * Handles ALTER TABLE through sys_tables.rsd. It checks for the file at the base directory
     * path or in the provider file system instead of calling readScript, and hands the file name
     * rather than script text to loadScriptItems and executeQuery. Without the alter privilege,
     * info:methods must mention merge and the table must exist. IF EXISTS on a missing table
     * returns an empty column result.
     */
    private Result executeAlter(QueryRequest request) throws Exception {
        SqlStatement stmt = request.getStatement();
        String fileName = "sys_tables.rsd";
        String path = StringUtil.joinPath(settings.getBaseDirectory(), fileName);
        if (!StringUtil.fileExists(new File(path)) && !this.getFileSystem().exists(fileName))
            return null;

        AlterTableStatement alter = stmt.getAlter();

        Hashtable p = new Hashtable();
        p.put("table", alter.getTableName());
        p.put("query", stmt.getQueryText());
        AlterSpec alterSpec = alter.getAlterSpec();
        // ADD, ALTER and DROP COLUMN each set alteroption. Any other operation leaves it unset, so
        // the script receives only the table, the query and any column arrays.
        switch (alterSpec.getOperation()) {
            case ADD_COLUMN:
                p.put("alteroption", "ADD COLUMN");
                break;
            case ALTER_COLUMN:
                p.put("alteroption", "ALTER COLUMN");
                break;
            case DROP_COLUMN:
                p.put("alteroption", "DROP COLUMN");
                break;
            default:
                break;
        }

        putColumnArrays(p, alterSpec.getColumns(), alterSpec.getOperation() == AlterType.DROP_COLUMN);

        boolean hasPriv = false;
        if (settings.hasPrivilege("alter"))
            hasPriv = true;

        TableInfoList tableInfo;
        if (!hasPriv) {
            String methods = ((RSBItem) loadScriptItems(fileName, true).get(0)).getAttr("info:methods");
            if (methods == null || !methods.toLowerCase().contains("merge"))
                throw ExceptionHelper.create(ErrorCategory.RSB,
                        "The query cannot be executed: [ALTER TABLE] is not supported.");

            ItemDescriptor desc = alter.getTable();

            tableInfo = settings.getTableCount(desc.getCatalog(), desc.getSchema(), desc.getTable());
            if (tableInfo.count() <= 0) {
                if (alter.isIfExists())
                    return new ProtocolStep(this.settings, null).withColumns(new Column[0], new Vector()).build();
                throw ExceptionHelper.create(ErrorCategory.RSB, "The table [{0}] does not exist.", new Object[] { alter.getTableName() });
            }
        }

        BulkCursor cursor = new RsbConnection(settings, new QueryRequest(stmt, 1, null, null));
        try {
            executeQuery(cursor, cursor.getRequest(), null, 0, fileName, p, 2, CallType.CALL_TABLE_DATA);

        } finally {
            cursor.close();
        }

        return new ProtocolStep(this.settings, null).withStatus(0).build();
    }

    /**
     * Adds nine parallel lists to p, one per column property, where index i in each list describes
     * the i-th column definition. The key and nullable flags become the strings true or false, and
     * other values are stored as they are. A null column list adds no keys at all. For example,
     * columns id (key) and name give columnname [id, name] and iskey [true, false].
     */
    private static void putColumnArrays(Hashtable p, CloneableList<ColumnDefinition> columns, boolean ignoreDetail)
            throws RSBException {

        if (columns != null) {
            ArrayList names = new ArrayList();
            ArrayList dbTypes = new ArrayList();
            ArrayList rsbTypes = new ArrayList();
            ArrayList isKeys = new ArrayList();
            ArrayList sizes = new ArrayList();
            ArrayList scales = new ArrayList();
            ArrayList isNullables = new ArrayList();
            ArrayList defaults = new ArrayList();
            ArrayList autoIncrements = new ArrayList();

            for (ColumnDefinition definition : columns) {
                names.add(definition.name);
                dbTypes.add(definition.dataType);
                rsbTypes.add(definition.rsbType);
                isKeys.add(definition.key ? "true" : "false");
                sizes.add(definition.size);
                scales.add(definition.scale);
                isNullables.add(definition.nullable ? "true" : "false");
                defaults.add(definition.defaultValue);
                autoIncrements.add(definition.autoIncrement);
            }

            p.put("columnname", names);
            p.put("datatype", dbTypes);
            p.put("rsbdatatype", rsbTypes);
            p.put("iskey", isKeys);
            p.put("columnsize", sizes);
            p.put("scale", scales);
            p.put("isnullable", isNullables);
            p.put("columndefault", defaults);
            p.put("autoincrement", autoIncrements);
        }
    }

    /**
     * Flattens an item into alternating name and value entries, reading each attribute at index 0
     * and skipping those whose value there is null. An item with a=1 and b unset yields [a, 1].
     */
    private static List<String> attributePairs(RSBItem item) throws RSBException {
        String[] attrNames = item.listAttrs();
        List retval = new ArrayList();
        for (String column : attrNames) {
            if (item.getAttr(column, 0) != null) {
                retval.add(column);
                retval.add(item.getAttr(column, 0));
            }
        }
        return retval;
    }

    /**
     * Fills the static name list once; later calls see it non-null and leave it unchanged.
     */
    private static void initColumnAttributes() {

        if (columnAttributeNames == null) {
            columnAttributeNames = new String[] { "IsKey", "IsReadOnly", "IsDBGenerated", "IsAutoIncrement",
                    "NumericScale", "ColumnSize", "IsNullable", "TableName", "IsOwnedByDB", "IsHidden",
                    "ColumnName", "BaseCatalogName", "BaseSchemaName", "Description", "References", "DataTypeName",
                    "decimal_digits", "scale" };
        }
    }

    /**
     * Writes a schema file named after the table into the base directory by running
     * CreateSchema.rsb with TableName, FileName and, when supported, SchemaName and CatalogName
     * inputs. Tables whose source resolves to FROM_SCRIPTINFO are skipped; errors during that
     * check are ignored, and generation goes ahead. Script failures are logged instead of thrown,
     * so callers looping over many tables keep going.
     */
    private void createSchemaFile(String catalog, String schema, String tableName) throws RSBException {
        settings.trace(2048, "CREATE SCHEMA");
        String tableScriptPrefix = "CreateSchema";
        // For table Orders, the file is Orders.rsd under the base directory.
        String fileName = tableName + "." + "rsd";

        try {
            SchemaSource ret = IdentifierUtil.resolveSource(settings.getBaseDirectory(), getFileSystem(),
                    tableName);
            if (ret == SchemaSource.FROM_SCRIPTINFO) {
                return;
            }
        } catch (Exception e) {
            // no-op
        }

        Hashtable params = new Hashtable();
        String fileNameParam = "FileName";

        String destDir = settings.getBaseDirectory();
        // The base directory is created if it is missing, so the script has somewhere to write the
        // file.
        if (!StringUtil.pathExists(destDir))
            StringUtil.createDirectories(destDir);

        params.put("TableName", tableName);
        params.put(fileNameParam, StringUtil.joinPath(destDir, fileName));

        // An empty schema or catalog falls back to the schema or catalog setting. The input is
        // added only when the matching multiple-schema or multiple-catalog flag is set and the
        // resulting value is non-empty.
        if (settings.hasFlag(ProviderOption.SupportsMultipleSchemas)) {
            if (StringUtil.isEmpty(schema))
                schema = settings.getString("schema");
            if (!StringUtil.isEmpty(schema))
                params.put("SchemaName", schema);
        }
        if (settings.hasFlag(ProviderOption.SupportsMultipleCatalogs)) {
            if (StringUtil.isEmpty(catalog))
                catalog = settings.getString("catalog");
            if (!StringUtil.isEmpty(catalog))
                params.put("CatalogName", catalog);
        }
        try {
            executeQuery(null, null, null, 0, tableScriptPrefix + "." + "rsb", params, 1,
                    CallType.CALL_TABLE_DATA);
        } catch (Exception e) {
            settings.log(0, LogCategory.MESSAGE, StringUtil.toStackTrace(e));
        }
    }

    /**
     * Requests schema files for every entry typed TABLE from settings.getTables and every entry
     * typed VIEW from settings.getViews, comparing the type ignoring case. Each lookup logs its
     * own failure and leaves its list empty, so a failed table lookup still lets views be
     * processed.
     */
    private void generateSchemaFiles(String catalog, String schema) throws RSBException {

        TableInfoList tables = new TableInfoList();
        TableInfoList views = new TableInfoList();

        try {
            tables = settings.getTables(catalog, schema, null, false);
        } catch (Exception e) {
            settings.getLogger().log(0, LogCategory.EXCEPTION, e);
        }

        try {
            views = settings.getViews(catalog, schema, null, false);
        } catch (Exception e) {
            settings.getLogger().log(0, LogCategory.EXCEPTION, e);
        }

        for (int i = 0; i < tables.count(); i++) {
            ResultTable tableDesc = tables.get(i);
            if (StringUtil.equalsIgnoreCase("TABLE", tableDesc.getType())) {
                createSchemaFile(tableDesc.getCatalog(), tableDesc.getSchema(), tableDesc.getTable());
            }
        }
        for (int i = 0; i < views.count(); i++) {
            ResultTable tableDesc = views.get(i);
            if (StringUtil.equalsIgnoreCase("VIEW", tableDesc.getType())) {
                createSchemaFile(tableDesc.getCatalog(), tableDesc.getSchema(), tableDesc.getTable());
            }
        }

    }

}
