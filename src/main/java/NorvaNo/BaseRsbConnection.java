package NorvaNo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Base of the session link that answers from the provider's sys_* scripts
 * ({@link ScriptMetadataConnection}). It is a {@link BaseMetadataProvider} that knows the next
 * link as {@link #inner} and the connection as {@link #settings}, and runs scripts given by name,
 * by path or as script text.
 */
public abstract class BaseRsbConnection extends BaseMetadataProvider {
    /** The next link of the chain, or null at its end. */
    protected final Session inner;
    /** The connection. */
    protected final HttpConnection settings;
    /** Size of long text columns. */
    protected int defaultSize = DEFAULT_SIZE;

    protected BaseRsbConnection(HttpConnection connection, Session next) {
        super(connection, next);
        this.inner = next;
        this.settings = connection;
    }

    /** Tells whether scripts exist, by name. */
    public class ScriptFiles {
        /** True when a script of the name is found in any source (Location, embedded, built-in). */
        public boolean exists(String name) throws RSBException {
            return name != null && getScriptSession().findFile(name, 7) != null;
        }
    }

    protected ScriptFiles getFileSystem() {
        return new ScriptFiles();
    }

    protected RequestScope getSchemaContext() {
        return getRequestScope();
    }

    protected ScriptLocation findFile(String name, int sources) throws RSBException {
        return getScriptSession().findFile(name, sources);
    }

    /**
     * A script given as text (starting with "&lt;") or by name or path; null when a name finds no
     * script.
     */
    protected ScriptLocation locate(String script) throws RSBException {
        if (script == null) {
            return null;
        }
        String trimmed = script.trim();
        if (trimmed.startsWith("<")) {
            ScriptLocation info = new ScriptLocation();
            info.name = "script.rsd";
            info.directory = settings.getBaseDirectory();
            info.content = script;
            info.scriptType = 2;
            return info;
        }
        return getScriptSession().findFile(script, 7);
    }

    /**
     * Runs a sys_* script (given by name, path or text) with the inputs and the HTTP method of its
     * branch (0 GET, 1 POST, 2 MERGE, 3 DELETE), and gives the items it pushed. The call type tells
     * why the script runs; it does not change how it runs. A CREATE, DROP or ALTER TABLE changes the
     * tables, so after one the connection's {@link MetadataCache} is dropped.
     */
    protected List<RSBItem> executeQuery(BulkCursor cursor, QueryRequest request, Parameters parameters, int options,
                                         String script, Hashtable inputs, int httpMethod, CallType callType)
            throws Exception {
        ScriptLocation sf = locate(script);
        if (sf == null) {
            throw new RSBException("RSB", "Invalid object name '" + script + "'.");
        }
        QueryRequest r = request != null ? request : (cursor != null ? cursor.getRequest() : null);
        List<RSBItem> items = runScript(sf, r, parameters, options, inputs, httpMethod);
        SqlStatement statement = r == null ? null : r.getStatement();
        if (statement != null && (statement.getCreate() != null || statement.getDrop() != null || statement.getAlter() != null)) {
            settings.getMetadataCache().clear("All", null);
        }
        return items;
    }

    /**
     * Runs a metadata script (sys_tables, sys_tablecolumns, sys_sps, sys_spparams) as
     * {@link #executeQuery} does, once per connection for the same script and inputs: later lookups
     * take the items from the connection's {@link MetadataCache} under the cache type (Tables,
     * TableColumns, Procedures, ProcedureParameters) and the TableName or ProcedureName input,
     * until ClearMetadataCache drops them. On a connection with one catalog (schema), naming it is
     * the same lookup as naming none. Each call gets a list of its own (buildColumns empties the
     * list it reads).
     */
    @SuppressWarnings("unchecked")
    protected List<RSBItem> executeMetadataQuery(String cacheType, String script, Hashtable inputs) throws Exception {
        Object name = inputs.containsKey("TableName") ? inputs.get("TableName") : inputs.get("ProcedureName");
        TreeMap key = new TreeMap(inputs);
        if (!settings.supports(ProviderOption.SupportsMultipleCatalogs)
                && StringUtil.equalsIgnoreCase(settings.getDefaultCatalog(), (String) key.get("CatalogName"))) {
            key.remove("CatalogName");
        }
        if (!settings.supports(ProviderOption.SupportsMultipleSchemas)
                && StringUtil.equalsIgnoreCase(settings.getDefaultSchema(), (String) key.get("SchemaName"))) {
            key.remove("SchemaName");
        }
        List<RSBItem> items = settings.getMetadataCache().lookup(cacheType, (String) name, Arrays.asList(script, key),
                () -> executeQuery(null, null, null, 0, script, inputs, 0, CallType.CALL_TABLE_META));
        return items == null ? null : new ArrayList<RSBItem>(items);
    }

    /**
     * The items of a script (given by name, path or text): with info set, the items its info
     * section declares (the first one the summary, with info:methods); otherwise the items it
     * pushes when run.
     */
    protected List<RSBItem> loadScriptItems(String script, boolean info) throws Exception {
        ScriptLocation sf = locate(script);
        if (sf == null) {
            throw new RSBException("RSB", "Invalid object name '" + script + "'.");
        }
        if (info) {
            return getScriptSession().listItemsFor(sf);
        }
        return runScript(sf, null, null, 0, new Hashtable(), 0);
    }

    /** Same as {@link #createResult(BulkCursor, QueryRequest, Parameters, int, String, Hashtable)}. */
    protected Result runQuery(BulkCursor cursor, QueryRequest request, Parameters parameters, int options,
                              String script, Hashtable inputs) throws Exception {
        return createResult(cursor, request, parameters, options, script, inputs);
    }

    /** The connection's default catalog for an empty name, else the name. */
    protected String normalizeCatalog(String catalog) {
        return catalog == null || catalog.isEmpty() ? settings.getDefaultCatalog() : catalog;
    }

    /** The connection's default schema for an empty name, else the name. */
    protected String normalizeSchema(String schema) {
        return schema == null || schema.isEmpty() ? settings.getDefaultSchema() : schema;
    }

    /** Same as {@link #methodFlags(String)}. */
    protected static int parseMethodFlags(String methods) {
        return methodFlags(methods);
    }

    /** Same as {@link #addMethods(SqlStatement, int)}. */
    protected static void applyMethodFlags(SqlStatement statement, int flags) throws RSBException {
        addMethods(statement, flags);
    }

    /** Same as {@link #getTypeName(String)}. */
    protected static String getJdbcTypeName(String dataType) {
        return getTypeName(dataType);
    }

    /** Same as {@link #getRequestName(QueryRequest, int)}. */
    protected static String buildTableName(QueryRequest request, int kind) throws Exception {
        return getRequestName(request, kind);
    }

    /** Same as {@link #bindParameters(QueryRequest, Parameters, ProcedureColumnList)}. */
    protected Hashtable buildProcedureParams(QueryRequest request, Parameters parameters, ProcedureColumnList list)
            throws Exception {
        return bindParameters(request, parameters, list);
    }
}
