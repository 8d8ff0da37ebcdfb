/*
 * Serves table, column, procedure and parameter metadata, and runs queries, from script files
 * reached through a script session: .rsd scripts describe tables and .rsb scripts describe
 * procedures. An optional delegate provider, an inherited field that may be null, takes the
 * lifecycle, key, index and function calls. Its metadata is appended after the script results, and
 * tables and columns are dropped when a script already gave the same lowercase dotted key. execute
 * finds the script for a request, caches it in the request properties under "@scriptinfo", builds
 * an attribute table from the script's set values, resolved parameters or bound procedure
 * arguments, and passes it to the inherited createResult. Requests without a usable script go to
 * the delegate or raise an error. Procedure arguments are bound by name or by position against the
 * script's parameters, and unbound required inputs are refused.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * The three interfaces are met by the overrides below; state beyond the two option flags, such as
 * connection, session and delegate, is inherited from BaseMetadataProvider.
 */
public class RsbMetadataProvider extends BaseMetadataProvider
    implements SchemaCache, ConnectionProvider, CacheAware
{
    /**
     * Copied once from the SupportsMultipleCatalogs option at construction, false when absent.
     * When false, getTablesInternal and getStandardTables ignore a requested catalog and place
     * tables without their own catalog in the connection's default catalog.
     */
    private boolean supportsCatalogs;
    /**
     * Schema counterpart of supportsCatalogs, taken from SupportsMultipleSchemas; it chooses
     * between a requested schema and the connection's default schema in the same two methods.
     */
    private boolean supportsSchemas;

    public RsbMetadataProvider(ConnectionBase connection, Session session)
    {
        // The connection is cast to HttpConnection here and on both lines below, so any other
        // ConnectionBase subtype fails with a ClassCastException before either flag is set.
        super((HttpConnection) connection, session);

        supportsCatalogs = ((HttpConnection) connection).getBoolOption(ProviderOption.SupportsMultipleCatalogs, false);
        supportsSchemas  = ((HttpConnection) connection).getBoolOption(ProviderOption.SupportsMultipleSchemas, false);
    }

    @Override
    public boolean isEnabled() throws Exception
    {
        // With no delegate the provider reports itself enabled, and setEnabled, prepare, commit,
        // rollback and setLimit below then do nothing, so those settings have no effect on
        // script-based metadata.
        if (delegate != null) {
            return delegate.isEnabled();
        }
        else return true;
    }

    @Override
    public void setEnabled(boolean enabled) throws Exception
    {
        if (delegate != null) {
            delegate.setEnabled(enabled);
        }
    }

    @Override
    public void prepare() throws Exception
    {
        if (delegate != null) {
            delegate.prepare();
        }
    }

    @Override
    public void commit() throws Exception
    {
        if (delegate != null) {
            delegate.commit();
        }
    }

    @Override
    public void rollback() throws Exception
    {
        if (delegate != null) {
            delegate.rollback();
        }
    }

    @Override
    public void setLimit(int limit) throws Exception
    {
        if (delegate != null) {
            delegate.setLimit(limit);
        }
    }

    /**
     * Nothing is prepared up front: each metadata method fetches the script session on demand
     * through getScriptSession.
     */
    @Override
    public void initialize() throws Exception
    {
    }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception
    {
        if (delegate != null) {
            return delegate.getCatalogs();
        }
        // Catalog and schema lists come only from the delegate; without one this raises an RSB
        // error whose {0} placeholder is filled with the word Catalog.
        throw ExceptionHelper.create(ErrorCategory.RSB, "Invalid object name '{0}'.", new Object[] { "Catalog" });
    }

    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception
    {
        if (delegate != null) {
            return delegate.getSchemas(catalog);
        }
        throw ExceptionHelper.create(ErrorCategory.RSB, "Invalid object name '{0}'.", new Object[] { "Schema" });
    }

    @Override
    public ResultTable[] getTables(String catalog, String schema, String name, String[] types) throws Exception
    {
        // Scripts are the source unless the connection options say remote and a delegate exists;
        // getTablesInternal itself appends the delegate's tables, so a local connection with a
        // delegate still sees both sets.
        if (!connection.getOptions().isRemote() || delegate == null) {
            return getTablesInternal(catalog, schema, name, types);
        }
        return delegate.getTables(catalog, schema, name, types);
    }

    @Override
    public ColumnDefinition[] getColumns(String catalog, String schema, String table, String column)
        throws Exception
    {
        // A remote connection with a delegate bypasses the scripts and schema generation entirely
        // and returns the delegate's columns converted by fromColumns.
        if (connection.getOptions().isRemote() && delegate != null) {
            return ColumnDefinition.fromColumns(delegate.getColumns(catalog, schema, table, column));
        }

        // A missing or empty GenerateSchemaFiles setting, or the _ignore_generateschemafiles flag
        // set to true, collapses to Never, so no request scope is opened below.
        String generateSchemaFiles = connection.getSetting("GenerateSchemaFiles");
        boolean ignoreGenerate = connection.getBoolSetting("_ignore_generateschemafiles", false);
        if (StringUtil.isNullOrEmpty(generateSchemaFiles) || ignoreGenerate) {
            generateSchemaFiles = "Never";
        }

        boolean autoGenerating = false;
        // For any other value a nested request scope is begun, but only when one is already
        // current; autoGenerating records that so the finally block ends exactly the scope begun
        // here and no other.
        if (!StringUtil.equalsIgnoreCase("Never", generateSchemaFiles)) {
            if (getRequestScope().getCurrent() != null) {
                getRequestScope().begin();
                autoGenerating = true;
            }
        }

        // columnList stays null unless columns of every table are listed; whether it is null later
        // tells the merge step if script columns exist.
        List<ColumnDefinition> columnList = null;
        // A temporary Hashtable for keeping key of the column to avoid duplication to
        // the column list after they are combined
        Hashtable<String, ColumnDefinition> tempList = null;
        try {
            int types = enabledScriptTypes();
            if (table == null) {
                // full metadata requested for columns
                String[] fullAll = (String[]) connection.getOption(ProviderOption.QueryFullMetadata);
                // Columns of every table are listed only when the QueryFullMetadata option array
                // contains Columns; otherwise the script branch adds nothing and the method
                // returns just the delegate's columns, or an empty array.
                if (StringUtil.findIndex(fullAll, "Columns") > -1) {
                    ScriptSession session = getScriptSession();
                    columnList = new ArrayList<ColumnDefinition>();
                    List<RSBItem> items = session.listItems();
                    Iterator<RSBItem> it = items.iterator();
                    while (it.hasNext()) {
                        RSBItem item = it.next();
                        String name = item.getAttr("rsb:filename");
                        // Only .rsd files, matched case-insensitively by extension, are table
                        // scripts here; .rsb procedure scripts are skipped.
                        if (!StringUtil.endsWith(name, ".rsd", true)) {
                            continue;
                        }
                        
                        ScriptLocation sf = session.findFile(name, types);
                        // A script that does not resolve under the enabled types, or whose file
                        // attributes carry other:isinternal="true", is left out of the listing.
                        if (sf == null || isInternal(sf)) {
                            continue;
                        }
                        List<RSBItem> subItems = session.listItemsFor(sf);
                        // The first item of a script carries the table-level attributes: the
                        // isinternal flag, the catalog, the schema and the table name read below.
                        if (subItems != null && subItems.size() > 0 && 
                                !StringUtil.toBoolean(subItems.get(0).getAttr("other:isinternal"), false)) {
                            String cata = subItems.get(0).getAttr("other:catalog");
                            String sche = subItems.get(0).getAttr("other:schema");
                            String tabl = subItems.get(0).getAttr("info:name");
                            // A catalog or schema filter rejects the script only when both the
                            // requested value and the script's own value are non-empty and do not
                            // match; for example, a request for catalog A keeps a script that
                            // names no catalog.
                            if (!StringUtil.isNullOrEmpty(catalog) && !StringUtil.isNullOrEmpty(cata) && !StringUtil.matches(catalog, cata) ||
                                    !StringUtil.isNullOrEmpty(schema)&& !StringUtil.isNullOrEmpty(sche) && !StringUtil.matches(schema, sche)) {
                                continue;
                            }
                            
                            // Columns from every table accumulate in the one columnList, and
                            // addColumns restarts ordinal positions at 0 for each table.
                            addColumns(cata, sche, tabl, subItems, columnList);
                            if (columnList.size() > 0) {
                                // The key table is rebuilt from the whole accumulated list after
                                // each script, so after the loop it holds the key of every script
                                // column; the merge below uses it to drop delegate columns with
                                // the same key.
                                tempList = new Hashtable<String, ColumnDefinition>();
                                for (ColumnDefinition c : columnList) {
                                    tempList.put(columnKey(c), c);
                                }
                            }
                        }
                    }
                }
            }
            else {
                StringBuilder sb = new StringBuilder();
                // A single table is looked up as its .rsd script under the enabled script types,
                // for example table Orders as Orders.rsd.
                sb.append(table).append(".").append("rsd");

                ScriptSession session = getScriptSession();
                ScriptLocation sf = session.findFile(sb.toString(), types);
                // A missing or internal script falls through to the delegate lookup after the
                // finally block.
                if (sf == null || isInternal(sf)) {
                    // do nothing here
                }
                else {
                    List<RSBItem> items = session.listItemsFor(sf);
                    // An empty item list, or a first item flagged other:isinternal, also falls
                    // through to the delegate.
                    if (items == null || items.size() <= 0 ||
                                StringUtil.toBoolean(items.get(0).getAttr("other:isinternal"), false)) {
                        // do nothing here
                    }
                    else {
                        String cata = items.get(0).getAttr("other:catalog");
                        String sche = items.get(0).getAttr("other:schema");
                        // A script without its own schema takes the requested one, so the schema
                        // test below cannot reject it.
                        if (StringUtil.isNullOrEmpty(sche)) {
                            sche = schema;
                        }
                        if ((!StringUtil.isNullOrEmpty(catalog) && !StringUtil.isNullOrEmpty(cata) && !StringUtil.matches(catalog, cata)) ||
                                (!StringUtil.isNullOrEmpty(schema) && !StringUtil.isNullOrEmpty(sche) && !StringUtil.matches(schema, sche))) {
                            // do nothing here
                        }
                        else {
                            // generate columns for the table script
                            List<ColumnDefinition> cols = new ArrayList<ColumnDefinition>();
                            // A matching script's columns are returned alone; the delegate is not
                            // asked, and the finally block still ends any scope begun above.
                            addColumns(cata, sche, table, items, cols);
                            return cols.toArray(new ColumnDefinition[cols.size()]);
                        }
                    }
                }
            }
        }
        finally {
            // Runs on every exit from the try block, including the early return and exceptions
            // from the script session, so a scope begun above is ended.
            if (autoGenerating) {
                getRequestScope().end();
            }
        }

        // get columns from delegate
        ColumnDefinition[] cols = null;
        // The delegate is asked with the same filters even when scripts supplied columns, and
        // table may still be null here.
        if (delegate != null) {
            cols = ColumnDefinition.fromColumns(delegate.getColumns(catalog, schema, table, column));
        }

        // merge the two sets
        if (columnList != null && columnList.size() > 0) {
            // Delegate columns are appended after the script columns unless their lowercase
            // catalog.schema.table.name key, built by columnKey, already belongs to a script
            // column.
            if (cols != null && cols.length > 0) {
                for (ColumnDefinition c : cols) {
                    if (tempList != null) {
                        if (!tempList.containsKey(columnKey(c))) {
                            columnList.add(c);
                        }
                    }
                    else {
                        columnList.add(c);
                    }
                }
            }
            return columnList.toArray(new ColumnDefinition[columnList.size()]);
        }

        // With no script columns the delegate's array is returned as it is, or an empty array when
        // there is no delegate.
        return cols == null ? new ColumnDefinition[0] : cols;
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception
    {
        if (delegate != null) {
            return delegate.getPrimaryKeys(catalog, schema, table);
        }
        // Without a delegate this returns null, as getIndexInfo does, whereas getVersionColumns,
        // getFunctions and getFunctionColumns return empty arrays; callers must handle both.
        return null;
    }

    @Override
    public ForeignKeyInfo[] getIndexInfo(String catalog, String schema, String table, int opt) throws Exception
    {
        if (delegate != null) {
            return delegate.getIndexInfo(catalog, schema, table, opt);
        }
        return null;
    }

    @Override
    public IndexInfo[] getVersionColumns(String catalog, String schema, String table) throws Exception
    {
        if (delegate != null) {
            return delegate.getVersionColumns(catalog, schema, table);
        }
        return new IndexInfo[0];
    }

    @Override
    public ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception
    {
        // NamedRecordList collects script procedures; finish is called on it after the script
        // scan, before its items are read.
        NamedRecordList procedureList = new NamedRecordList();
        SchemaInfo[] schanames = null;
        // When the session state is disabled no scripts are read and only the delegate's
        // procedures are returned.
        if (!session.getState().isDisabled()) {
            ScriptSession sc = getScriptSession();
            List<RSBItem>  items = sc.listItems();
            int types = enabledScriptTypes();
            boolean useInputNames = connection.getBoolOption(ProviderOption.UseInputCatAndScheInProcedures, false);
            Iterator<RSBItem> it = items.iterator();
            while (it.hasNext()) {
                RSBItem item = it.next();
                String name = item.getAttr("rsb:filename");
                // Only .rsb scripts are procedures here; .rsd table scripts are skipped.
                if (!StringUtil.endsWith(name, ".rsb", true)) {
                    continue;
                }
                
                ScriptLocation sf = sc.findFile(name, types);
                if (sf != null) {
                    FileScript script = sc.loadScript(sf);
                    // Scripts that resolve but have no body or no operation definition are not
                    // reported.
                    OperationDef op = script.body == null ? null : script.body.getDefinition();
                    if (op != null) {
                        // procedure name
                        String procName;
                        // Scripts of type 2, the value enabledScriptTypes uses for BUILDIN, are
                        // named by their operation name with spaces removed, so Get Orders becomes
                        // GetOrders; other scripts use the file name without its extension, so
                        // GetOrders.rsb becomes GetOrders.
                        if (2 == sf.scriptType) {
                            procName = op.name.replace(" ", "");
                        }
                        else {
                            procName = stripExtension(name);
                        }

                        // IsHidden is passed on as a flag of the procedure rather than used to
                        // drop it, unlike getProcedureColumns, which skips hidden scripts when
                        // listing all of them.
                        boolean hidden = isHidden(op);
                        
                        List<String> attrs = new ArrayList<String>();
                        // attrs is a flat list of alternating names and values; every script
                        // procedure carries IsCDataProvided=true, and StoredProcedureType is
                        // copied only when the operation defines it.
                        addProperty(attrs, "IsCDataProvided", "true");
                        // add attribute StoredProcedureType
                        String spType = getAttribute(op, "StoredProcedureType");
                        if (!StringUtil.isNullOrEmpty(spType)) {
                            addProperty(attrs, "StoredProcedureType", spType);
                        }

                        List<RSBItem> rsbItems = sc.listItemsFor(sf);
                        // Summary items are passed over; the first output item named * marks the
                        // procedure WildcardOutput=true and ends the scan.
                        for (RSBItem i : rsbItems) {
                            String t = i.getAttr("info:type");
                            if (t != null && t.equalsIgnoreCase("summary")) {
                                continue;
                            }
                            if (StringUtil.matches(t, "output") && "*".equals(i.getAttr("info:name"))) {
                                addProperty(attrs, "WildcardOutput", "true");
                                break;
                            }
                        }

                        boolean match = true;
                        // A null procedure filter accepts every script; a non-matching script is
                        // still loaded and examined, but match keeps it out of the list.
                        if (procedure != null && !StringUtil.matches(procedure, procName)) {
                            match = false;
                        }

                        // An empty description becomes null remarks.
                        String remarks = StringUtil.isNullOrEmpty(op.description) ? null : op.description;

                        // With UseInputCatAndScheInProcedures set and both catalog and schema
                        // given, each procedure is reported once under exactly those names.
                        if (useInputNames && !StringUtil.isNullOrEmpty(catalog) && !StringUtil.isNullOrEmpty(schema)) {
                            if (match) {
                                procedureList.add(new ProcedureInfo(catalog, schema, procName, "PROCEDURE", hidden, remarks, attrs));
                            }
                        }
                        else {
                            // Otherwise each procedure is repeated for every schema
                            // matchingSchemas returns; that list is computed once, for the first
                            // script that needs it, and reused.
                            if (schanames == null) {
                                schanames = matchingSchemas(catalog, schema);
                            }
                            for (SchemaInfo croppedName : schanames) {
                                String cropped = croppedName.getCatalog();
                                String schemaName = croppedName.getSchema();
                                if (match) {
                                    procedureList.add(new ProcedureInfo(cropped, schemaName, procName, "PROCEDURE", hidden, remarks, attrs));
                                }
                            }
                        }
                    }
                }
            }
            procedureList.finish();
        }

        // Delegate procedures are appended after the script ones without any duplicate check.
        List<ProcedureInfo> procList = procedureList.getItems();

        if (this.delegate != null) {
            ProcedureInfo[] existingList = this.delegate.getProcedures(catalog, schema, procedure);
            if (existingList != null) {
                for (ProcedureInfo procedureInfo : existingList) {
                    procList.add(procedureInfo);
                }
            }
        }

        return procList.toArray(new ProcedureInfo[procList.size()]);
    }

    @Override
    public ProcedureParameter[] getProcedureColumns(String catalog, String schema, String procedure)
        throws Exception
    {
        // Script parameters are gathered into paramList; the delegate is consulted only when no
        // script answers the request directly.
        List<ProcedureParameter> paramList = new ArrayList<ProcedureParameter>();
        ScriptSession sc = getScriptSession();
        
        // A procedure name that is an identifier is first looked for as <name>.rsb among type-2
        // scripts only, whatever EnabledScriptTypes says; a hit with items returns that script's
        // parameters at once.
        if (IdentifierUtil.isIdentifier(procedure)) {
            StringBuilder fileName = new StringBuilder();
            fileName.append(procedure).append(".").append("rsb");
            ScriptLocation sf = sc.findFile(fileName.toString(), 2);
            if (sf != null) {
                List<RSBItem> paramItems = sc.listItemsFor(sf);
                if (paramItems != null) {
                    addParameters(catalog, schema, procedure, paramItems, paramList);
                    return paramList.toArray(new ProcedureParameter[paramList.size()]);
                }
            }
        }

        int types = enabledScriptTypes();
        // A null procedure lists parameters of every .rsb script under the enabled types.
        if (procedure == null) {

            List<RSBItem> items = sc.listItems();
            Iterator<RSBItem> it = items.iterator();
            while (it.hasNext()) {
                RSBItem item = it.next();
                String name = item.getAttr("rsb:filename");
                if (!StringUtil.endsWith(name, ".rsb", true)) {
                    continue;
                }
                ScriptLocation sf = sc.findFile(name, types);
                if (sf == null) {
                    continue;
                }

                FileScript script = sc.loadScript(sf);
                OperationDef op = script.body == null ? null : script.body.getDefinition();
                // A script without a definition gives an empty operation name, so a type-2 script
                // then yields an empty procedure name.
                String opName = op != null ? op.name : "";

                String procName;
                if (2 == sf.scriptType) {
                    procName = opName.replace(" ", "");
                }
                else {
                    procName = stripExtension(name);
                }

                // Hidden scripts are left out only when their definition exists; a script without
                // one is still listed.
                if (op != null && isHidden(op)) {
                    continue;
                }

                List<RSBItem> paramItems = sc.listItemsFor(sf);
                // Each script's parameters are added once per schema matchingSchemas returns, so
                // with two matching schemas every parameter appears twice with different catalog
                // and schema.
                SchemaInfo[] croppedNames = matchingSchemas(catalog, schema);
                if (paramItems != null) {
                    for (SchemaInfo info : croppedNames) {
                        addParameters(info.getCatalog(), info.getSchema(), procName, paramItems, paramList);
                    }
                }
            } 
        }
        else {
            StringBuilder fileName = new StringBuilder();
            fileName.append(procedure).append(".").append("rsb");
            // A named procedure is looked up again under all enabled types; when found with items,
            // its parameters are returned alone and the delegate is not asked.
            ScriptLocation sf = sc.findFile(fileName.toString(), types);

            if (sf != null) {
                List<RSBItem> paramItems = sc.listItemsFor(sf);
                if (paramItems != null) {
                    addParameters(catalog, schema, procedure, paramItems, paramList);
                    return paramList.toArray(new ProcedureParameter[paramList.size()]);
                }
            }
        }

        ProcedureParameter[] params = null;

        if (delegate != null) {
            // Reached when scripts gave no direct answer; the delegate is asked with the original
            // procedure value, which may be null.
            params = delegate.getProcedureColumns(catalog, schema, procedure);
        }

        // Script parameters come first and delegate parameters follow, without duplicate checks;
        // with no script parameters the delegate's array, or an empty one, is returned.
        if (paramList != null && paramList.size() > 0) {
            if (params != null && params.length > 0) {
                for (ProcedureParameter param : params) {
                    paramList.add(param);
                }
            }
            return paramList.toArray(new ProcedureParameter[paramList.size()]);
        }

        return params == null ? new ProcedureParameter[0] : params;
    }

    @Override
    public ProcedureInfo[] getFunctions(String catalog, String schema, String proc) throws Exception
    {
        // Functions come only from the delegate; scripts define none.
        if (delegate != null) {
            return delegate.getFunctions(catalog, schema, proc);
        }
        return new ProcedureInfo[0];
    }

    @Override
    public ProcedureParameter[] getFunctionColumns(String catalog, String schema, String proc) throws Exception
    {
        if (delegate != null) {
            return delegate.getFunctionColumns(catalog, schema, proc);
        }
        return new ProcedureParameter[0];
    }

    @Override
    public Result execute(BulkCursor cursor, Parameters parameters, int options)
        throws Exception
    {
        // The request and its parsed statement drive every step below.
        QueryRequest request = cursor.getRequest();
        SqlStatement statement = request.getStatement();

        // Variables are validated against the connection's variables only outside batch mode, on
        // connections that are not case-sensitive, and when AllowUserVariables is not true.
        if (!ModeUtil.isBatch(options) && !connection.isCaseSensitive() &&
                !connection.getBoolSetting("AllowUserVariables", false)) {
            ConfigParser.validateVariables(statement, parameters, connection.getVariables());
        }

        // findScriptItem caches its result in the request properties, so a later lookup on the
        // same request, as openCursor makes, reuses it.
        RSBItem item = findScriptItem(request);
        if (item != null) {
            // Method flags parsed from the script's rsb:methods value are attached to the
            // statement before execution.
            addMethods(statement, methodFlags(item.getAttr("rsb:methods")));
            
            String scriptName = item.getAttr("info:scripttype");
            // usingGeneratedHashTable decides whether this method builds the attribute table and
            // runs the script itself.
            boolean usingGeneratedHashTable = true;
            // set parsedAttr to the values used in the set variable method.
            if (StringUtil.matches("rsd", scriptName) &&
                    StringUtil.isNullOrEmpty(item.getAttr("rsb:methods"))) {
                // For an .rsd script with no methods, the script's set: values are copied into the
                // request properties with the prefix stripped, so set:Limit becomes Limit; an
                // attribute with several values becomes a String array. Any failure while copying
                // is swallowed.
                try {
                    Hashtable parsedAttrs = request.getProperties();
                    String[] allAttrs = item.listAttrs("set:*");
                    for (String attr : allAttrs) {
                        String key = attr;
                        int pos = attr.indexOf(":");
                        if (pos != -1) {
                            key = attr.substring(pos + 1);
                        }
            
                        Object value = null;
                        int count = item.getAttrCount(attr);
                        if (count > 1) {
                            String[] v = new String[count];
                            for (int i = 0; i < count; i++) {
                                v[i] = item.getAttr(attr, i);
                            }
                            value = v;
                        }
                        else {
                            value = item.getAttr(attr);
                        }
                        parsedAttrs.put(key, value);
                    }
                }
                catch (Exception ex) {
                    // ignore
                }
                
                // Such a script does not go through createResult here; control falls to the
                // delegate, or, with no delegate, to the stored-procedure check and otherwise a
                // null result.
                usingGeneratedHashTable = false;
            }
            
            if (usingGeneratedHashTable) {
                Hashtable parsedAttrs;
                // A procedure call that is not a stored procedure gets an empty attribute table.
                if (ConfigParser.isProcedureCall(connection, request)
                        && !ConfigParser.isStoredProcedure(request, connection)) {
                    parsedAttrs = new Hashtable();
                }
                else if (request.getKind() != 4 && !statement.isTemporary()) {
                    // Requests whose kind is not 4, on statements that are not temporary, have
                    // their attributes resolved from the statement and parameters.
                    ParameterResolver resolver = null;
                    // Both branches build the same resolver; its validation is skipped only when
                    // RequiresInputArgs is absent or false.
                    if (connection.getBoolOption(ProviderOption.RequiresInputArgs, false)) {
                        resolver = new ParameterResolver(connection);
                    }
                    else {
                        resolver = new ParameterResolver(connection);
                        resolver.setSkipValidation(true);
                    }
                    parsedAttrs = resolver.resolve(request, parameters);
                }
                else {
                    ProcedureColumnList parameterList = null;
                    // The script's parameter list is available only when the cursor is an
                    // RsbConnection whose query is an AbstractProcedureOperation; the arguments
                    // are then checked against it unless ValidateStoredProcedureParameters is
                    // false.
                    if (cursor instanceof RsbConnection) {
                        BaseConnector queryConnector = ((RsbConnection) cursor).getQuery();
                        if (queryConnector != null && 
                                queryConnector instanceof AbstractProcedureOperation) {
                            parameterList = ((AbstractProcedureOperation) queryConnector).getParameterList();
                            if (connection.getBoolSetting("ValidateStoredProcedureParameters", true)) {
                                validateParameters(parameterList, (AbstractProcedureOperation) ((RsbConnection) cursor).getQuery(), parameters);
                            }
                        }
                    }
                    // bindParameters is inherited; it maps the request's parameters onto the
                    // attribute table, using parameterList when one was found.
                    parsedAttrs = bindParameters(request, parameters, parameterList);
                    // Without a parameter list, a procedure statement is checked instead against
                    // the script parameters found by getProcedureColumns, unless
                    // ValidateStoredProcedureParameters is false.
                    if (parameterList == null && statement.isProcedure()
                            && connection.getBoolSetting("ValidateStoredProcedureParameters", true)) {
                        checkRequiredInputs(request, parsedAttrs);
                    }
                }
                // The script to run is the file name findScriptItem stored under info:scriptname,
                // for example Orders.rsd.
                return super.createResult(cursor, request, parameters, options, item.getAttr("info:scriptname"), parsedAttrs);
            }
        }

        // Reached when no script item was found, or when the item was an .rsd script without
        // methods.
        if (delegate != null) {
            return delegate.execute(cursor, parameters, options);
        }
        else if (ConfigParser.isStoredProcedure(request, connection)
                && connection.getBoolSetting("ValidateStoredProcedureParameters", true)) {
            // With no delegate, a stored procedure call that validation covers is refused by name.
            String name = getRequestName(request, request.getKind());
            throw ExceptionHelper.create(ErrorCategory.RSB, "<{0}> is not a valid stored procedure.", new Object[] { name });
        }
        else if (item == null) {
            // A request with no script is refused as an invalid table, with a generic message when
            // its name is empty.
            String name = getRequestName(request, request.getKind());
            if (StringUtil.isNullOrEmpty(name)) {
                throw ExceptionHelper.create(ErrorCategory.RSB, "The table is invalid.");
            }
            else {
                throw ExceptionHelper.create(ErrorCategory.RSB, "<{0}> is not a valid table.", new Object[] { name });
            }
        }
        // Reached with no delegate when a script item took the set-only path above and the
        // stored-procedure check did not apply.
        return null;
    }

    @Override
    public void open() throws Exception
    {
        // open, close and dispose act only on the delegate; the script session is not opened or
        // closed here.
        if (delegate != null) {
            delegate.open();
        }
    }

    @Override
    public void close() throws Exception
    {
        if (delegate != null) {
            delegate.close();
        }
    }

    @Override
    public void dispose() throws Exception
    {
        if (delegate != null) {
            delegate.dispose();
        }
    }

    @Override
    public DataCursor openQuery(QueryRequest request) throws Exception
    {
        // Wrapping the request in an RsbConnection gives openCursor a bulk cursor from which it
        // can read the request and look up its script.
        return openCursor(new RsbConnection(connection, request));
    }

    @Override
    public DataCursor openCursor(BulkCursor cursor) throws Exception
    {
        RSBItem scriptItem = findScriptItem(cursor.getRequest());
        // A script flagged other:ispseudotable yields an empty cursor without running any query.
        if (scriptItem != null && StringUtil.toBoolean(scriptItem.getAttr("other:ispseudotable"), false)) {
            return new EmptyCursor(CursorType.None);
        }

        // All other cursors are opened by the provider the connection returns.
        ConnectionProvider provider = connection.getProvider();
        return provider.openCursor(cursor);
    }

    @Override
    public DataCursor openRequestCursor(QueryRequest request) throws Exception
    {
        ConnectionProvider provider = connection.getProvider();
        // Unlike openCursor, this does not consult scripts, and a connection without a provider
        // yields an empty cursor.
        return provider != null ? provider.openRequestCursor(request) : new EmptyCursor(CursorType.None);
    }


	@Override
	public void clearCacheFor(String tableName) throws Exception
	{
	    // Clearing one table's cache is passed on only to a delegate that is itself CacheAware;
	    // otherwise nothing happens.
	    if (delegate instanceof CacheAware) {
	        ((CacheAware) delegate).clearCacheFor(tableName);
	    }
	}

	@Override
	public void clearCache() throws Exception
	{
	    // Clearing all caches runs the type-2 ClearCache.rsb script, if it exists, with an empty
	    // argument table; the items it produces are collected and discarded, and the delegate's
	    // cache is not touched.
	    ScriptSession sc = getScriptSession();
        ScriptLocation sf = sc.findFile("ClearCache.rsb", 2);
        if (sf != null) {
            Hashtable<String,String> args = new Hashtable<String,String>();
            ItemCollector collector = new ItemCollector();
            sc.runFile(sc.openContext(OperationContext.create("ClearCache", args), collector), sf);
        }
	}

	/**
	 * Nothing is held here to release.
	 */
	@Override
	public void release() throws Exception
    {
	}

    /**
     * Registration is a no-op; descriptors are not stored.
     */
    @Override
    public void register(ItemDescriptor item) throws Exception
    {
        // do nothing here
    }

    /**
     * Returning null makes findScriptItem fall back to getRequestName; a subclass can override
     * this protected method to map a table descriptor to a script name.
     */
    protected String resolveName(ItemDescriptor name)
    {
        return null;
    }

    private boolean isInternal(ScriptLocation file)
    {
        // A script counts as internal only when its raw attribute text contains
        // other:isinternal="true" with exactly that spelling and double quotes; empty or null
        // attributes mean not internal.
        if (StringUtil.isNullOrEmpty(file.attributes)) {
            return false;
        }
        return (file.attributes.contains("other:isinternal=\"true\""));
    }

    private RSBItem findScriptItem(QueryRequest request) throws Exception
    {
        RSBItem parsedItem = null;
        Hashtable props = request.getProperties();
        // A cached item from an earlier call on the same request is reused without touching the
        // script session.
        if (props != null && props.containsKey("@scriptinfo")) {
            parsedItem = (RSBItem) props.get("@scriptinfo");
        }
        else {
            SqlStatement statement = request.getStatement();
            int kind = request.getKind();

            String name = null;
            // resolveName is tried first when the statement names a table; getRequestName is the
            // fallback.
            if (statement.getTable() != null) {
                name = resolveName(statement.getTable().getDescriptor());
            }
            if (name == null) {
                name = getRequestName(request, kind);
            }

            boolean isSource = false;
            // Only a request of kind 1 on a non-temporary statement uses an .rsd script; every
            // other request uses an .rsb script, so name Orders becomes Orders.rsd or Orders.rsb.
            if (kind == 1 && !statement.isTemporary().booleanValue()) {
                isSource = true;
            }
            String scriptName = name + "." +
                    (isSource ? "rsd" : "rsb");

            ScriptSession sc = getScriptSession();
            ScriptLocation sf = sc.findFile(scriptName, enabledScriptTypes());
            if (sf != null) {
                if (isSource) {
                    // An .rsd script is parsed into an item by toItem; an .rsb script gets a fresh
                    // empty item, so the catalog and schema checks below never reject it.
                    FileScript script = sc.loadScript(sf);
                    if (script != null) {
                        parsedItem = toItem(script);
                    }
                }
                else {
                    parsedItem = ItemFactory.create();
                }
                // An item naming its own catalog, or its own schema, that differs from a non-empty
                // catalog or schema on the statement's table is discarded, and the request is then
                // treated as having no script.
                if (!StringUtil.isNullOrEmpty(parsedItem.getAttr("other:catalog")) &&
                        !StringUtil.isNullOrEmpty(statement.getTable().getDescriptor().getCatalog()) &&
                        !StringUtil.matches(parsedItem.getAttr("other:catalog"), statement.getTable().getDescriptor().getCatalog()))
                {
                    parsedItem = null;
                }
                else if (!StringUtil.isNullOrEmpty(parsedItem.getAttr("other:schema")) &&
                            !StringUtil.isNullOrEmpty(statement.getTable().getDescriptor().getSchema()) &&
                            !StringUtil.matches(parsedItem.getAttr("other:schema"), statement.getTable().getDescriptor().getSchema()))
                {
                    parsedItem = null;
                }
            }
            // Only a found item is cached, together with its script file name and type; a miss is
            // looked up again on the next call.
            if (parsedItem != null) {
                parsedItem.setAttr("info:scriptname", scriptName);
                parsedItem.setAttr("info:scripttype", isSource ?
                        "rsd" : "rsb");
                // A request without a properties table gets a new one so the cache entry has a
                // place to live.
                if (props == null) {
                    props = new Hashtable();
                    request.setProperties(props);
                }
                props.put("@scriptinfo", parsedItem);
            }
        }
        return parsedItem;
    }

    /** Whether a data or output item of the script has the name. */
    private static boolean declaresColumn(List<RSBItem> items, String name) throws RSBException
    {
        // Item types are compared with DATA and OUTPUT, so input items never count as declaring
        // the name.
        for (RSBItem other : items) {
            String type = other.getAttr("info:type");
            if ((StringUtil.matches("DATA", type) || StringUtil.matches("OUTPUT", type))
                    && StringUtil.matches(name, other.getAttr("info:name"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a table script's items into ColumnDefinitions appended to columns; ordinal positions
     * count from 0 on each call and grow only for columns actually added. The summary item sets
     * the version and the view read-only state that apply to the items after it.
     */
    private void addColumns(String catalog, String schema, String table, List<RSBItem> items, List<ColumnDefinition> columns) throws RSBException
    {
        int pos = 0;
        // Until a summary item is seen the version stays -1, so items before it use the legacy
        // type mapping; the version itself is read from the first item of the list.
        int version = -1;
        boolean normalizeSchema = connection.getBoolSetting("Normalizeschema", false);
        TypeMapper map = connection.getTypeMapper();
        boolean readonlyFromView = false;
        for (int j = 0; j < items.size(); j ++) {
            boolean isArray = false;
            RSBItem item = items.get(j);
            boolean isPseudo = false;
            // Every item must carry info:type; it is upper-cased, so the comparisons below ignore
            // case.
            String type = item.getAttr("info:type").toUpperCase();
            if (type.equals("SUMMARY")) {
                version = StringUtil.toInt(items.get(0).getAttr("other:version"), -1);
                // A summary whose methods make the table a VIEW marks every following column
                // read-only; toTableType raises an RSB error for method values it does not accept.
                if (StringUtil.matches("VIEW", toTableType(item.getAttr("info:methods")))) {
                    readonlyFromView = true;
                }
                continue;
            }
            else if (type.equals("OUTPUT") || type.equals("DATA")) {
                // possible output for stored procedure
                // continue parsing
            }
            else if (type.equals("INPUT")) {
                // Input items become pseudo columns, hidden unless PseudoColumns lists them. Output
                // and data items become normal columns.
                // Any other type, and the "rows@next" item, is skipped, and so is an input that
                // names a column the script already declares.
                isPseudo = true;
                if (declaresColumn(items, item.getAttr("info:name"))) {
                    continue;
                }
                // continue parsing
            }
            else {
                continue;
            }

            String columnName = item.getAttr("info:name");
            // rows@next is skipped whatever its item type.
            if (columnName.equalsIgnoreCase("rows@next")) {
                continue;
            }
            // A trailing # marks an array column and is dropped from the name, so Tags# becomes
            // Tags with IsArray=true.
            if (columnName.endsWith("#")) {
                columnName = columnName.substring(0, columnName.length() - 1);
                isArray = true;
            }

            String dataType = item.getAttr("info:datatype");
            if (StringUtil.isNullOrEmpty(dataType)) {
                // Columns without a data type are treated as strings.
                dataType = "string";
            }
            String references = item.getAttr("info:references");
            boolean isReference = !StringUtil.isNullOrEmpty(references);
            boolean isPK = StringUtil.toBoolean(item.getAttr("info:iskey"), false);
            boolean isReadOnly = readonlyFromView ? true : StringUtil.toBoolean(item.getAttr("info:isreadonly"), false);
            // Nullability defaults to the opposite of the key flag, so key columns are not
            // nullable unless the script says so.
            boolean isNullable = StringUtil.toBoolean(item.getAttr("info:isnullable"), !isPK);
            boolean isDbGenerated = StringUtil.toBoolean(item.getAttr("info:isdbgenerated"), false);
            String description = item.getAttr("info:description");
            if (description == null || description.length() <= 0) {
                // An empty description falls back to the column name.
                description = columnName;
            }

            int baseType;
            int colSize;
            int decimalDigits;
            int numPrecRadix;
            // getTypeName, inherited, translates the script data type; a null result sends the
            // column down the raw type-code path below.
            String xmlDataType = getTypeName(dataType);
            String value = item.getAttr("info:columnsize");
            if (StringUtil.matches("longvarchar", dataType)) {
                // longvarchar takes DEFAULT_SIZE whatever columnsize says; otherwise a missing or
                // unparsable columnsize becomes -1 and is left to the type mapping.
                colSize = DEFAULT_SIZE;
            }
            else {
                colSize = value != null ? StringUtil.toInt(value, -1) : -1;
            }

            if (xmlDataType == null) {
                baseType = IdentifierUtil.getTypeCode(dataType);
                TypeMapping mapping;
                try {
                    // Scripts with version 20 or above use the standard mapping, older or
                    // unversioned ones the legacy mapping; keys and references are flagged to the
                    // mapper in both.
                    if (version >= 20) {
                        mapping = map.mapStandardType(baseType, Integer.valueOf(colSize),
                                                                item.getAttr("info:precision"),
                                                                item.getAttr("info:scale"),
                                                                isPK || isReference);
                    }
                    else {
                        mapping = map.mapLegacyType(baseType, Integer.valueOf(colSize),
                                                                item.getAttr("info:precision"),
                                                                item.getAttr("info:scale"),
                                                                isPK || isReference);
                    }
                }
                catch (Exception ex) {
                    // Mapping failures are rethrown as RSB-category exceptions.
                    throw ExceptionHelper.asRsbExceptionWithCategory(ex, ErrorCategory.RSB);
                }

                // An unknown data type is reported as a string column with no decimal digits,
                // sized by mapTypeName from the mapping's length.
                decimalDigits = numPrecRadix = 0;
                xmlDataType = "string";

                colSize = map.mapTypeName(baseType, mapping.length, mapping.decimalDigits, xmlDataType, isPK || isReference);
                // java.sql.Types.VARCHAR
                baseType = 12;
            }
            else {
                baseType = IdentifierUtil.getTypeCode(xmlDataType);
                TypeMapping mapping;
                try {
                    if (version >= 20) {
                        mapping = map.mapStandardType(baseType, Integer.valueOf(colSize),
                                                            item.getAttr("info:precision"),
                                                            item.getAttr("info:scale"),
                                                            isPK || isReference);
                    }
                    else {
                        mapping = map.mapLegacyType(baseType, Integer.valueOf(colSize),
                                                            item.getAttr("info:precision"),
                                                            item.getAttr("info:scale"),
                                                            isPK || isReference);
                    }
                }
                catch (Exception ex) {
                    throw ExceptionHelper.asRsbExceptionWithCategory(ex, ErrorCategory.RSB);
                }

                // For a known type the mapping supplies all three numbers: length as the size,
                // scale as decimalDigits and decimalDigits as numPrecRadix.
                colSize      = mapping.length;
                decimalDigits = mapping.scale;
                numPrecRadix = mapping.decimalDigits;
            }

            // With Normalizeschema on, an item whose info:normalized is present and false is
            // dropped, while an empty or missing value keeps it; since pos grows only when a
            // column is added, dropped items leave no gap in ordinals.
            if (normalizeSchema) {
                String normalized = item.getAttr("info:normalized");
                if (!StringUtil.isNullOrEmpty(normalized)) {
                    if (!StringUtil.toBoolean(normalized, true))
                        continue;
                }
            }

            // Upper-casing applies to the name after the array suffix is removed.
            if (connection.isUpperCaseNames()) {
                columnName = columnName.toUpperCase();
            }

            List<String> attrs = new ArrayList<String>();
            // Every script column is tagged IsStandardColumn and IsArray and keeps its item type;
            // input items also get IsPseudoColumn.
            addProperty(attrs, "IsStandardColumn", "true");
            addProperty(attrs, "IsArray", isArray ? "true" : "false");
            addProperty(attrs, "info:type", type);
            if (isPseudo) {
                addProperty(attrs, "IsPseudoColumn", "true");
            }

            // add other and alias
            String other = item.getAttr("info:other");
            if (other != null) {
                addProperty(attrs, "other", other);
            }
            String aliasName = item.getAttr("info:alias");
            if (aliasName != null) {
                addProperty(attrs, "alias", aliasName);
            }
            // add required
            String requiredName = item.getAttr("info:required");
            if (requiredName != null) {
                addProperty(attrs, "required", requiredName);
            }

            // add other named attributes
            initKnownAttributes();
            String[] names = item.listAttrs("info:*");
            for (int i = 0; i < names.length; i++) {
                if (!isKnownAttribute(names[i])) {
                    String v = null;
                    int count = item.getAttrCount(names[i]);
                    if (count > 1) {
                        StringBuilder sb = new StringBuilder();
                        for (int c = 0; c < count; c++) {
                            if (sb.length() > 0) sb.append(",");
                            sb.append(item.getAttr(names[i], c));
                        }
                        v = sb.toString();
                    }
                    else {
                        v = item.getAttr(names[i]);
                    }
                    addProperty(attrs, names[i], v);
                }
            }

            // put others into properties
            names = item.listAttrs("other:*");
            for (int i = 0; i < names.length; i++) {
                addProperty(attrs, names[i], item.getAttr(names[i]));
            }

            // catalog and schema
            if (StringUtil.isNullOrEmpty(catalog)) {
                // Missing catalog and schema are replaced by the connection defaults; the
                // parameters themselves are overwritten, so the defaults hold for all remaining
                // items of this call.
                catalog = connection.getDefaultCatalog();
            }
            if (StringUtil.isNullOrEmpty(schema)) {
                schema = connection.getDefaultSchema();
            }

            // getRadix is applied to the mapped type name, which is string for unknown data types.
            int typeId = IdentifierUtil.getRadix(xmlDataType);
            // A column is reported key read-only only when it is both a key and read-only, the
            // latter including every column of a view.
            boolean isKeyReadOnly = isPK && isReadOnly;
            
            // Input items are hidden unless listsPseudoColumn finds the table and column in the
            // PseudoColumns setting; other columns are never hidden here.
            columns.add(new ColumnDefinition(pos ++,
                                             catalog, schema, table, columnName,
                                             baseType, typeId, colSize, decimalDigits, numPrecRadix,
                                             isDbGenerated, isKeyReadOnly, isPseudo && !listsPseudoColumn(table, columnName),
                                             isNullable, isReadOnly, isPK, false, description,
                                             references, attrs));
        }
    }

    /**
     * Whether the PseudoColumns property ("Table=Column;Table=Column", "*" for any) exposes the
     * table's input as a column. Inputs it does not list stay hidden.
     */
    private boolean listsPseudoColumn(String table, String column)
    {
        // Pairs are split on semicolons and each on its first equals sign; a pair without one, or
        // with nothing before it, is ignored. For example Orders=CustomerId;Items=Sku exposes
        // CustomerId on Orders and Sku on Items.
        String list = connection.getSetting("PseudoColumns");
        if (!StringUtil.isNullOrEmpty(list)) {
            for (String pair : list.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && StringUtil.matches(pair.substring(0, eq).trim(), table)
                        && StringUtil.matches(pair.substring(eq + 1).trim(), column)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String stripExtension(String name)
    {
        // Cuts at the last dot, so a.b.rsb becomes a.b; a name whose only dot is its first
        // character, such as .rsb, is kept whole.
        int pos = name.lastIndexOf('.');
        return pos > 0 ? name.substring(0, pos) : name;
    }

    private boolean isHidden(OperationDef op) throws RSBException
    {
        // Every attribute key matching IsHidden is tested and the last one enumerated wins;
        // without one the operation is visible.
        boolean isHidden = false;
        if (op.attributes != null && op.attributes.size() > 0) {
            for (Enumeration e = op.attributes.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                String value = (String) op.attributes.get(key);
                if (StringUtil.matches("IsHidden", key)) {
                    isHidden = StringUtil.toBoolean(value, false);
                }
            }
        }
        return isHidden;
    }

    private String getAttribute(OperationDef op, String attrName) throws RSBException
    {
        // Returns the value of the first key, in enumeration order, that matches the name, or null
        // when none does or there are no attributes.
        if (op.attributes != null && op.attributes.size() > 0) {
            for (Enumeration e = op.attributes.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                if (StringUtil.matches(attrName, key)) {
                    return (String) op.attributes.get(key);
                }
            }
        }
        return null;
    }

    /**
     * Turns a procedure script's items into parameters appended to params, numbered from 0 across
     * every non-summary item of this call. A summary item renames the procedure to its info:title
     * without spaces for the items that follow it.
     */
    protected void addParameters(String catalog, String schema, String name, List<RSBItem> items, List<ProcedureParameter> params) throws RSBException
    {
        int ordinal = 0;
        String procName = name;

        for (RSBItem item : items) {
            String t = item.getAttr("info:type");
            if (t != null && t.equalsIgnoreCase("summary")) {
                procName = StringUtil.replace(item.getAttr("info:title"), " ", "");
                continue;
            }
            // Every non-summary item must carry info:name; nullability defaults to true, and
            // required and sensitive default to false.
            String paramName   = item.getAttr("info:name");
            String datatype    = item.getAttr("info:datatype");
            String description = item.getAttr("info:description");

            String isArray     = "false";
            boolean isNullable = StringUtil.toBoolean(item.getAttr("info:isnullable"), true);
            boolean isRequired = StringUtil.toBoolean(item.getAttr("info:required"),   false);
            boolean isSensitive = StringUtil.toBoolean(item.getAttr("info:issensitive"), false);

            // A trailing # marks an array parameter, as for columns: Ids# becomes Ids with IsArray
            // set to true.
            if (paramName.endsWith("#")) {
                paramName = paramName.substring(0, paramName.length() - 1);
                isArray = "true";
            }

            String columnSize = item.getAttr("info:columnsize");
            if (columnSize == null || columnSize.length() <= 0) {
                // A missing or empty column size becomes 2000.
                columnSize = "2000";
            }
            String direction;
            // Input items are IN parameters; others take other:paramType, or RESULT_COLUMN when it
            // is empty.
            if (StringUtil.equalsIgnoreCase(t, "input")) {
                direction = "IN";
            }
            else {
                direction = item.getAttr("other:paramType");
                if (StringUtil.isNullOrEmpty(direction)) {
                    direction = "RESULT_COLUMN";
                }
            }

            List<String> attrs = new ArrayList<String>();
            addProperty(attrs, "IsArray",         isArray);
            addProperty(attrs, "IsCDataProvided", "true");

            String streamedInput = item.getAttr("info:streaminput");
            if (!StringUtil.isNullOrEmpty(streamedInput)) {
                addProperty(attrs, "StreamInput", streamedInput);
            }
            String streamedOutput = item.getAttr("info:streamoutput");
            if (!StringUtil.isNullOrEmpty(streamedOutput)) {
                addProperty(attrs, "StreamOutput", streamedOutput);
            }
            // Output items are also flagged IsResultOutput, and the wildcard parameter * is
            // flagged hidden.
            if (StringUtil.matches("output", t)) {
                addProperty(attrs, "IsResultOutput", "true");
            }
            if (paramName.equals("*")) {
                addProperty(attrs, "IsHidden", "true");
            }

            // Enumerated values are read from info:value#1 up to info:value#count and joined with
            // commas, so three values a, b and c give values=a,b,c.
            int count = item.getAttrCount("info:value");
            if (count > 0) {
                StringBuilder sb = new StringBuilder();
                sb.setLength(0);
                for (int i = 1; i <= count; i ++) {
                    if (i > 1) sb.append(",");
                    sb.append(item.getAttr("info:value#" + i));
                }
                addProperty(attrs, "values", sb.toString());
            }
            String defaultValue = item.getAttr("info:default");
            if (defaultValue != null) {
                addProperty(attrs, "default", defaultValue);
            }

            // put others into properties
            String[] names = item.listAttrs("other:*");
            // other:* attributes are copied unchanged, as for columns.
            for (int i = 0; i < names.length; i++) {
                addProperty(attrs, names[i], item.getAttr(names[i]));
            }

            // catalog and schema
            if (StringUtil.isNullOrEmpty(catalog) ||
                    !connection.getBoolOption(ProviderOption.SupportsMultipleCatalogs, false))
            {
                // The connection default catalog replaces an empty catalog, and any catalog at all
                // when multiple catalogs are not supported; schemas follow the same rule below.
                catalog = connection.getDefaultCatalog();
            }
            if (StringUtil.isNullOrEmpty(schema) ||
                    !connection.getBoolOption(ProviderOption.SupportsMultipleSchemas, false))
            {
                schema = connection.getDefaultSchema();
            }

            // ordinal is post-incremented, so parameters are numbered 0, 1, 2 in item order.
            params.add(IdentifierUtil.createParameter(catalog, schema, procName, paramName, direction,
                                                      isNullable, isRequired, isSensitive, datatype, columnSize, null,
                                                      description, ordinal ++, attrs));
        }
    }

    /**
     * Builds the table list from .rsd scripts, then adds standard tables and delegate tables whose
     * lowercase key is not already taken, so script tables take precedence over both and standard
     * tables over the delegate's.
     */
    private ResultTable[] getTablesInternal(String catalog, String schema, String name,
                                            String[] types) throws Exception
    {
        ScriptSession sc = getScriptSession();
        int tableTypes = enabledScriptTypes();
        // Bit 2, the BUILDIN bit of enabledScriptTypes, is cleared for the script scan; when it is
        // enabled, getStandardTables supplies rows afterwards instead.
        int nosys = tableTypes & ~2;
        List<RSBItem> items = sc.listItems(nosys);

        Hashtable tables = new Hashtable();
        TableInfoList collector = new TableInfoList();

        for (RSBItem item : items) {
            String tableName = null;

            String fileName = item.getAttr("rsb:filename");
            if (!StringUtil.endsWith(fileName, ".rsd", true)) {
                continue;
            }

            ScriptLocation sf = sc.findFile(fileName, nosys);
            // Unresolved and internal scripts are skipped, as are scripts with no operation
            // definition just below.
            if (sf == null || isInternal(sf)) {
                continue;
            }

            FileScript script = sc.loadScript(sf);
            OperationDef op   = script.body == null ? null : script.body.getDefinition();
            if (op == null) {
                continue;
            }

            if (2 == sf.scriptType) {
                tableName = op.name.replace(" ", "");
            }
            else {
                tableName = stripExtension(fileName);
            }

            boolean hidden      = false;
            List<String> attrs  = new ArrayList<String>();
            String catalogName  = null;
            String schemaName   = null;
            String tableType    = null;
            if (op.attributes != null && op.attributes.size() > 0) {
                // The mere presence of an isinternal operation attribute, whatever its value,
                // drops the table.
                if (op.attributes.containsKey("isinternal")) {
                    continue;
                }
                // IsHidden, catalog, schema and tabletype are read into their own variables; every
                // other attribute is kept as other:<key>.
                for (Enumeration e = op.attributes.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    String value = (String) op.attributes.get(key);
                    if (StringUtil.matches("IsHidden", key)) {
                        hidden = StringUtil.toBoolean(value, false);
                    }
                    else if (StringUtil.matches("catalog", key)) {
                        catalogName = value;
                    }
                    else if (StringUtil.matches("schema", key)) {
                        schemaName = value;
                    }
                    // find another possible TableType here
                    else if (StringUtil.matches("tabletype", key)) {
                        tableType = value;
                    }
                    else {
                        addProperty(attrs, "other:" + key, value);
                    }
                }
            }

            // Scripts of type 1, the FILE bit, record their path as the Location property.
            if (sf.scriptType == 1) {
                addProperty(attrs, "Location", sf.path);
            }

            if (StringUtil.isNullOrEmpty(tableType)) {
                // Without an explicit tabletype, the type comes from the script's methods through
                // toTableType, which raises an error for method values it does not accept.
                tableType = toTableType(op.methods);
            }

            // A types filter keeps only tables whose type it contains, and a name filter is
            // matched against the derived table name.
            if (types != null && !StringUtil.contains(types, tableType)) {
                continue;
            }
            if ((name != null && !StringUtil.matches(name, tableName))) {
                continue;
            }

            // check methods
            int m = methodFlags(op.methods);
            // methodFlags, inherited, turns the methods into bits; bits 2, 4 and 8 add
            // IsInsertable, IsUpdateable and IsDeletable.
            if ((m & 2) != 0) {
                attrs.add("IsInsertable");
                attrs.add("true");
            }
            if ((m & 4) != 0) {
                attrs.add("IsUpdateable");
                attrs.add("true");
            }
            if ((m & 8) != 0) {
                attrs.add("IsDeletable");
                attrs.add("true");
            }

            // Empty properties become null and an empty description an empty comment.
            String props = StringUtil.isNullOrEmpty(op.properties) ? null : op.properties;
            String comment = StringUtil.isNullOrEmpty(op.description) ? "" : op.description;

            String normalizedType = tableType;
            String defaultCatalog = null;
            String defaultSchema  = null;
            String catalogToUse   = null;
            String schemaToUse    = null;

            defaultCatalog = connection.getDefaultCatalog();
            defaultSchema = connection.getDefaultSchema();
            // The catalog is the script's own, else the requested one when multiple catalogs are
            // supported, else the connection default; the schema follows the same order.
            if (!StringUtil.isNullOrEmpty(catalogName)) {
                catalogToUse = catalogName;
            }
            else if (supportsCatalogs && !StringUtil.isNullOrEmpty(catalog)) {
                catalogToUse = catalog;
            }
            else {
                catalogToUse = defaultCatalog;
            }

            if (!StringUtil.isNullOrEmpty(schemaName)) {
                schemaToUse = schemaName;
            }
            else if (supportsSchemas && !StringUtil.isNullOrEmpty(schema)) {
                schemaToUse = schema;
            }
            else {
                schemaToUse = defaultSchema;
            }

            // The chosen names must still match any requested catalog and schema. For example, a
            // script with no catalog on a connection without multiple catalogs gets default
            // catalog D; a request for catalog X then drops it, while a request with no catalog
            // keeps it.
            if (StringUtil.isNullOrEmpty(catalog) || StringUtil.matches(catalogToUse, catalog)) {
                if (StringUtil.isNullOrEmpty(schema) || StringUtil.matches(schemaToUse, schema)) {
                    ResultTable table = new ResultTable(catalogToUse,  schemaToUse,
                                                        tableName, normalizedType,
                                                        props, comment, hidden, attrs);
                    // The key table records every kept script table so standard and delegate
                    // tables with the same key are not added again.
                    tables.put(tableKey(table), table);
                    collector.add(table);
                }
            }
        }

        // Standard tables are added only when the BUILDIN bit is enabled, and only when no earlier
        // table already has the key.
        if ((tableTypes & 2) != 0) {
            ResultTable[] pseudioTables = getStandardTables(catalog, schema, name, types);
            if (pseudioTables != null) {
                for (ResultTable item : pseudioTables) {
                    if (!tables.containsKey(tableKey(item))) {
                        collector.add(item);
                        tables.put(tableKey(item), item);
                    }
                }
            }
        }

        // finish runs before delegate tables are appended, so delegate tables sit after the
        // collected ones in the result.
        collector.finish();
        List<ResultTable> finalList = collector.getItems();

        if (delegate != null) {
            // The delegate is asked with the original filters; a delegate table whose key is
            // already taken is dropped.
            ResultTable[] existingTables = delegate.getTables(catalog, schema, name, types);
            if (existingTables != null) {
                for (ResultTable item : existingTables) {
                    if (!tables.containsKey(tableKey(item))) {
                        finalList.add(item);
                        tables.put(tableKey(item), item);
                    }
                }
            }
        }
        return finalList.toArray(new ResultTable[finalList.size()]);
    }

    /**
     * Turns the rows of getStandardTableList into tables. Each row holds a value in row[0]
     * followed by key and value pairs; row[0] fills the table-type position of ResultTable and is
     * what the types filter matches, while the title pair supplies the table name.
     */
    private ResultTable[] getStandardTables(String catalog, String schema, String table, String[] types) throws Exception
    {
        String title;
        String tableName;
        String tableCatalog;
        String tableSchema;
        boolean isHidden;
        boolean isInternal;
        String prop, desc;
        TableInfoList collector = new TableInfoList();
        List<String> attrs;

        String defaultCatalog = connection.getDefaultCatalog();
        String defaultSchema  = connection.getDefaultSchema();
        
        for (String[] row : getStandardTableList().getRows()) {
            tableName = row[0];
            tableCatalog = null;
            tableSchema = null;
            title = null;
            prop = "";
            desc = "";
            isHidden = false;
            isInternal = false;
            attrs = new ArrayList<String>();
            attrs.add("IsStandardTable");
            attrs.add("true");

            // Pairs are read two at a time from index 1; desc and description both set the
            // description, the later one winning.
            for (int i = 1; i < row.length; i = i + 2) {
                String key = row[i];
                String value = row[i + 1];

                if (StringUtil.matches(key, "title")) {
                    title = value;
                }
                else if (StringUtil.matches(key, "prop")) {
                    prop = value;
                }
                else if (StringUtil.matches(key, "desc")) {
                    desc = value;
                }
                else if (StringUtil.matches(key, "description")) {
                    desc = value;
                }
                else if (StringUtil.matches(key, "other:catalog")) {
                    tableCatalog = value;
                }
                else if (StringUtil.matches(key, "other:schema")) {
                    tableSchema = value;
                }
                else if (StringUtil.matches(key, "other:ishidden")) {
                    isHidden = StringUtil.parseBoolean(value, false);
                }
                else if (StringUtil.matches(key, "other:isinternal")) {
                    // An internal row is dropped entirely below, so it never reaches the
                    // collector.
                    isInternal = StringUtil.parseBoolean(value, false);
                    // the rest of the row is not read
                    break;
                }

                // Every other:* pair read before the loop stops, including catalog, schema and
                // ishidden, is also kept as a property.
                if (StringUtil.startsWith(key, "other:", true)) {
                    attrs.add(key);
                    attrs.add(value);
                }
            }

            if (isInternal) {
                continue;
            }
            // Catalog and schema fall back as in getTablesInternal: the requested value when
            // multiple catalogs or schemas are supported, otherwise the connection default.
            if (StringUtil.isNullOrEmpty(tableCatalog)) {
                if (supportsCatalogs && !StringUtil.isNullOrEmpty(catalog)) {
                    tableCatalog = catalog;
                }
                else {
                    tableCatalog = defaultCatalog;
                }
            }
            if (StringUtil.isNullOrEmpty(tableSchema)) {
                if (supportsSchemas && !StringUtil.isNullOrEmpty(schema)) {
                    tableSchema = schema;
                }
                else {
                    tableSchema = defaultSchema;
                }
            }

            if (StringUtil.isNullOrEmpty(catalog) || StringUtil.matches(tableCatalog, catalog)) {
                if (StringUtil.isNullOrEmpty(schema) || StringUtil.matches(tableSchema, schema)) {
                    // The name filter is matched against the title, which stays null for rows
                    // without one.
                    if (table == null || StringUtil.matches(title, table)) {
                        if (types == null || StringUtil.contains(types, tableName)) {
                            collector.add(new ResultTable(tableCatalog, tableSchema, title, tableName,
                                                          prop, desc, isHidden, attrs));
                        }
                    }
                }
            }
        }

        return collector.toArray();
    }

    /**
     * Builds a lowercase dotted key from the non-empty parts, skipping empty ones rather than
     * leaving a gap; catalog C, an empty schema, table Orders and column Id give c.orders.id.
     */
    private static String columnKey(ColumnDefinition col)
    {
        StringBuilder sb = new StringBuilder();
        if (!StringUtil.isNullOrEmpty(col.getCatalog())) {
            sb.append(col.getCatalog() + ".");
        }
        if (!StringUtil.isNullOrEmpty(col.getSchema())) {
            sb.append(col.getSchema() + ".");
        }
        if (!StringUtil.isNullOrEmpty(col.getTable())) {
            sb.append(col.getTable() + ".");
        }
        if (!StringUtil.isNullOrEmpty(col.getName())) {
            sb.append(col.getName());
        }

        return sb.toString().toLowerCase();
    }

    /**
     * Same dotted lowercase shape as columnKey, but the InternalTableName property, when present,
     * replaces the table name, so two tables with different names and the same InternalTableName
     * share a key.
     */
    private static String tableKey(ResultTable table)
    {
        StringBuilder sb = new StringBuilder();
        if (!StringUtil.isNullOrEmpty(table.getCatalog())) {
            sb.append(table.getCatalog() + ".");
        }
        if (!StringUtil.isNullOrEmpty(table.getSchema())) {
            sb.append(table.getSchema() + ".");
        }

        String internalTable = table.getProperty("InternalTableName");
        if (internalTable == null) {
            internalTable = table.getName();
        }

        sb.append(internalTable);

        return sb.toString().toLowerCase();
    }

    /**
     * An empty method string means TABLE. A string without a comma must be GET in any case, giving
     * VIEW, and anything else raises an error. A list is split on commas and spaces: GET with
     * POST, MERGE or DELETE gives TABLE, GET alone or only with GETDELETED or unknown names gives
     * VIEW, and a list without GET raises an error. For example GET,POST is TABLE and POST,DELETE
     * fails.
     */
    private static String toTableType(String method) throws RSBException
    {
        String type;
        if (StringUtil.isNullOrEmpty(method)) {
            return "TABLE";
        }
        if (!method.contains(",")) {
            if (method.equalsIgnoreCase("GET")) {
                return "VIEW";
            }
            else {
                throw ExceptionHelper.create(ErrorCategory.RSB, "Invalid method {0} found in the script.", new Object[] { method });
            }
        }

        String[] methods = StringUtil.tokenize(method, ", ");
        boolean g = false, gd = false, p = false, m = false, d = false;
        for (String m1 : methods) {
            if (m1.equalsIgnoreCase("GET")) {
                g = true;
            }
            else if (m1.equalsIgnoreCase("GETDELETED")) {
                gd = true;
            }
            else if (m1.equalsIgnoreCase("POST")) {
                p = true;
            }
            else if (m1.equalsIgnoreCase("MERGE")) {
                m = true;
            }
            else if (m1.equalsIgnoreCase("DELETE")) {
                d = true;
            }
        }

        if (g) {
            if (p || m || d) {
                type = "TABLE";
            }
            else type = "VIEW";
        }
        else {
            throw ExceptionHelper.create(ErrorCategory.RSB, "Invalid method {0} found in the script.", new Object[] { method });
        }

        return type;
    }

    /**
     * Returns a bit set of script types, with FILE as 1, BUILDIN as 2 and CUSTOMIZED as 4, and all
     * three (7) when EnabledScriptTypes is empty. For example FILE,CUSTOMIZED gives 5, and a value
     * naming none of the three gives 0.
     */
    private int enabledScriptTypes()
    {
        int types;
        String enabled = connection.getSetting("EnabledScriptTypes");
        if (StringUtil.isNullOrEmpty(enabled)) {
            types = 7;
        }
        else {
            types = 0;
            String[] enableStringTypes = StringUtil.tokenize(enabled, ",");
            if (StringUtil.indexOf(enableStringTypes, "FILE") > -1) {
                types |= 1;
            }
            if (StringUtil.indexOf(enableStringTypes, "BUILDIN") > -1) {
                types |= 2;
            }
            if (StringUtil.indexOf(enableStringTypes, "CUSTOMIZED") > -1) {
                types |= 4;
            }
        }
        
        String source = connection.getSetting("MetadataSources");
        // MetadataSources=User overrides EnabledScriptTypes and forces FILE and CUSTOMIZED (5),
        // leaving out the BUILDIN bit.
        if (StringUtil.matches(source, "User")) {
            types = 5;
        }
        
        return types;
    }

    /**
     * Static and lazily filled by initKnownAttributes, so it is shared by all instances; it stays
     * null until addColumns first runs.
     */
    private static String[] knownAttributes = null;

    private static boolean isKnownAttribute(String attr)
    {
        // Requires initKnownAttributes to have run; otherwise knownAttributes is null and the loop
        // throws.
        for (int i = 0; i < knownAttributes.length; i++) {
            if (StringUtil.matches(knownAttributes[i], attr)) {
                return true;
            }
        }
        return false;
    }

    private static void initKnownAttributes()
    {
        // Filled once; these are the info names addColumns reads directly, and they are not copied
        // again as extra properties.
        if (knownAttributes == null) {
            knownAttributes = new String[] {
                "info:type",
                "info:name",
                "info:datatype",
                "info:iskey",
                "info:isreadonly",
                "info:isnullable",
                "info:description",
                "info:columnsize",
                "info:scale",
                "info:references"
            };
        }
    }

    /**
     * Flattens a parsed .rsd script into one item: the operation's name, methods, properties and
     * description become rsb:* attributes, its attributes become other:*, and each set operation
     * directly under a top-level operation call becomes set:<attr> with its value.
     */
    private static RSBItem toItem(FileScript script) throws RSBException
    {
        RSBItem item = ItemFactory.create();

        // set attributes from OperationDef
        OperationDef op = script.body == null ? null : script.body.getDefinition();
        if (op != null) {
            item.setAttr("rsb:opname",      op.opName);
            item.setAttr("rsb:methods",     op.methods);
            item.setAttr("rsb:properties",  op.properties);
            item.setAttr("rsb:description", op.description);

            if (op.attributes != null && op.attributes.size() > 0) {
                for (Enumeration e = op.attributes.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    item.setAttr("other:" + key, (String) op.attributes.get(key));
                }
            }
        }

        // find all set operations
        if (script.tree != null) {
            for (int i = 0; i < script.tree.childCount(); i++) {
                ConditionNode node = script.tree.getChild(i);
                // Only top-level nodes whose directive is an OperationCall are searched, and only
                // their direct children; deeper nesting is not visited.
                if (node == null || !(node.directive instanceof OperationCall)) {
                    continue;
                }
                // find OperationSet
                for (int j = 0; j < node.childCount(); j++) {
                    ConditionNode subNode = node.getChild(j);
                    if (subNode == null || !(subNode.directive instanceof SetOperation)) {
                        continue;
                    }

                    // add this attribute
                    String attr = null;
                    Object vv, value = null;
                    // The attr and value XML attributes of the set node name the target and its
                    // value; other attributes are ignored.
                    for (Iterator it = subNode.attributes.iterator(); it.hasNext();) {
                        vv = it.next();
                        if (vv instanceof XmlAttribute) {
                            XmlAttribute attribute = (XmlAttribute) vv;
                            if (StringUtil.matches("attr", attribute.getName())) {
                                attr = attribute.getValue();
                            }
                            else if (StringUtil.matches("value", attribute.getName())) {
                                value = attribute.getValue();
                            }
                        }
                    }
                    // A set without a name or without a value is skipped; an empty value is still
                    // stored.
                    if (StringUtil.isNullOrEmpty(attr) || value == null) {
                        continue;
                    }

                    item.setAttr("set:" + attr, (String) value);
                }
            }
        }
        return item;
    }

    /**
     * Lists the catalog and schema pairs a procedure is reported under, chosen by which of
     * SupportsMultipleCatalogs and SupportsMultipleSchemas the connection supports. In each case
     * only a null filter means any; an empty string is passed to matches like any other value.
     */
    private SchemaInfo[] matchingSchemas(String catalog, String schema) throws Exception
    {
        List<SchemaInfo> schemaList = new ArrayList<SchemaInfo>();
        String defaultCatalog = connection.getDefaultCatalog();
        String defaultSchema  = connection.getDefaultSchema();

        if (!connection.supports(ProviderOption.SupportsMultipleCatalogs) &&
                !connection.supports(ProviderOption.SupportsMultipleSchemas))
        {
            // Neither supported: the single default pair, if both filters accept it.
            if (catalog == null || StringUtil.matches(catalog, defaultCatalog)) {
                if (schema == null || StringUtil.matches(schema, defaultSchema)) {
                    schemaList.add(new SchemaInfo(defaultCatalog, defaultSchema, null));
                }
            }
        }
        else if (connection.supports(ProviderOption.SupportsMultipleCatalogs) &&
                !connection.supports(ProviderOption.SupportsMultipleSchemas))
        {
            // Catalogs only: every connection catalog that passes the filter, each with the
            // default schema, provided the schema filter accepts that default.
            CatalogInfo[] catalogs = connection.getCatalogs();
            if (catalogs != null && catalogs.length > 0) {
                for (CatalogInfo item : catalogs) {
                    String catalogName = item.getName();
                    if (catalog != null && !StringUtil.matches(catalog, catalogName)) {
                        continue;
                    }
                    if (schema != null && !StringUtil.matches(schema, defaultSchema)) {
                        continue;
                    }
                    schemaList.add(new SchemaInfo(catalogName, defaultSchema, null));
                }
            }
        }
        else if (!connection.supports(ProviderOption.SupportsMultipleCatalogs) &&
                connection.supports(ProviderOption.SupportsMultipleSchemas))
        {
            // Schemas only: the default catalog's schemas, each given the default catalog when it
            // has none; the catalog filter is compared with the default catalog, so a mismatch
            // drops every schema.
            SchemaInfo[] schemas = connection.getSchemas(defaultCatalog);
            for (int i = 0; schemas != null && i < schemas.length; i ++) {
                SchemaInfo info = schemas[i];
                if (catalog != null && !StringUtil.matches(catalog, defaultCatalog)) {
                    continue;
                }
                if (info.getCatalog() == null) {
                    info = SchemaInfo.withCatalogAndSchema(info, defaultCatalog, info.getSchema());
                }
                String schemaName = info.getSchema();
                if (schema != null && !StringUtil.matches(schema, schemaName)) {
                    continue;
                }
                schemaList.add(info);
            }
        }
        else {
            // catalogs and schemas
            CatalogInfo[] catalogs = connection.getCatalogs();
            // Both supported: when getCatalogs returns null, one pass runs with a null catalog
            // name, so getSchemas(null) supplies the schemas and any catalog filter is not
            // applied.
            int count = catalogs == null ? 1 : catalogs.length;
            for (int i = 0; i < count; i ++) {
                String catalogName = null;
                if (catalogs != null) {
                    catalogName = catalogs[i].getName();
                    if (catalog != null && !StringUtil.matches(catalog, catalogName)) {
                        continue; // no match
                    }
                }

                SchemaInfo[] schemas = connection.getSchemas(catalogName);
                for (int j = 0; schemas != null && j < schemas.length; j ++) {
                    // fill in catalog name if necessary
                    SchemaInfo info = schemas[j];
                    if (schema != null && !StringUtil.matches(schema, info.getSchema())) {
                        continue;
                    }
                    if (info.getCatalog() == null) {
                        // Schemas without a catalog are given the catalog they were listed under.
                        info = SchemaInfo.withCatalogAndSchema(info, catalogName, info.getSchema());
                    }

                    schemaList.add(info);
                }
            }
        }
        
        return schemaList.toArray(new SchemaInfo[schemaList.size()]);
    }

    private static int indexOfParameter(List<ProcedureParameter> items, String name)
    {
        // The argument name is normalized by NameUtil before matching; only parameters of kind 1
        // or 2 are candidates, and the first match's index is returned, or -1.
        String normalizedName = NameUtil.normalize(name);
        for (int i = 0; i < items.size(); i ++) {
            ProcedureParameter param = items.get(i);
            if (param.getKind() == 1 ||
                    param.getKind() == 2) {
                if (StringUtil.matches(param.getName(), normalizedName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static int nextParameterIndex(List<ProcedureParameter> items, int position)
    {
        // Finds the first parameter of kind 1 or 2 at or after position, or -1; earlier entries
        // are not revisited.
        for (int i = position; i < items.size(); i ++) {
            ProcedureParameter param = items.get(i);
            if (param.getKind() == 1 ||
                    param.getKind() == 2) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Refuses a procedure call that gives no value for an input parameter the procedure's script
     * marks required and gives no default (the check bindNamed makes for bound operations).
     */
    private void checkRequiredInputs(QueryRequest request, Hashtable inputs) throws Exception
    {
        TableRef procedure = request.getStatement().getProcedure();
        if (procedure == null) {
            return;
        }
        // The parameters come from getProcedureColumns, so script parameters, or the delegate's
        // when no script answers, decide which inputs are required.
        ProcedureParameter[] params = getProcedureColumns(procedure.getCatalog(), procedure.getSchema(), procedure.getName());
        List<ProcedureParameter> missing = new ArrayList<ProcedureParameter>();
        for (ProcedureParameter p : params == null ? new ProcedureParameter[0] : params) {
            boolean given = false;
            // A parameter counts as given when any String key of the inputs equals its name
            // ignoring case; keys of other types never match.
            for (Object key : inputs.keySet()) {
                given |= key instanceof String && ((String) key).equalsIgnoreCase(p.getName());
            }
            if (!given) {
                missing.add(p);
            }
        }
        // Only the parameters not given are passed on; checkRequired decides which of them must
        // have had a value.
        checkRequired(procedure.getName(), missing);
    }

    private static void checkRequired(String procedureName, List<ProcedureParameter> parameters) throws Exception
    {
        // Throws on the first parameter of kind 1 or 2 that is required, not an array and has no
        // default attribute; an empty list passes.
        for (int i = 0; i < parameters.size(); i ++) {
            ProcedureParameter item = parameters.get(i);
            if (item.getKind() == 1 ||
                    item.getKind() == 2) {
                if (StringUtil.toBoolean(item.getAttribute("IsArray"), false)) continue;
                if (item.isRequired() && item.getAttribute("default") == null) {
                    throw ExceptionHelper.create(ErrorCategory.RSB, "The parameter [{0}] is required to have a value in order to execute [{1}].",
                                                               new Object[] { item.getName(), procedureName });
                }
            }
        }
    }

    /**
     * Each argument must be a ColumnRef or Parameter with a non-empty name, or the call is refused
     * as mixing named and positional arguments. A matched non-array parameter moves from toBeBound
     * to bound; an array parameter stays and can be matched again. For example, with required A
     * and optional B, the argument B=1 leaves A unbound and checkRequired throws that A is
     * required.
     */
    private static <T> void bindNamed(String procedureName, ProcedureColumnList columnList, List<T> argList, boolean strict)
        throws Exception
    {
        List<ProcedureParameter> toBeBound = new ArrayList<ProcedureParameter>(columnList.getItems());
        List<ProcedureParameter> bound =  new ArrayList<ProcedureParameter>();

        // A null argument list binds nothing, so every required non-array parameter without a
        // default is reported missing.
        if (argList == null) {
            argList = new ArrayList<T>();
        }
        for (int i = 0; i < argList.size(); i ++) {
            // named
            Object parameter = argList.get(i);
            String name = null;
            // Only ColumnRef and Parameter arguments carry names here; a ColumnReference, which
            // bindPositional reads, counts as unnamed.
            if (parameter instanceof ColumnRef) {
                name = ((ColumnRef) parameter).getName();
            }
            else if (parameter instanceof Parameter) {
                name = ((Parameter) parameter).getName();
            }
            
            if (StringUtil.isNullOrEmpty(name)) {
                throw ExceptionHelper.create(ErrorCategory.RSB, "Cannot mix named and positional EXEC parameters");
            }

            // An unknown name is refused in strict mode unless it names a parameter already bound,
            // so repeating a bound name is accepted; lenient mode ignores unknown names.
            int index = indexOfParameter(toBeBound, name);
            if (index < 0) {
                if (strict && indexOfParameter(bound, name) < 0) {
                    throw ExceptionHelper.create(ErrorCategory.RSB, "The parameter '{0}' does not exist.", new Object[] { name });
                }
                continue;
            }
            if (!StringUtil.toBoolean(toBeBound.get(index).getAttribute("IsArray"), false)) {
                bound.add(toBeBound.get(index));
                toBeBound.remove(index);
            }
        }

        checkRequired(procedureName, toBeBound);
    }

    /**
     * Arguments fill kind 1 or 2 parameters in order, tracked by position. A bound non-array
     * parameter is removed and position stays at its index, where the next parameter now sits; an
     * array parameter stays and position moves past it. For example, parameters X, Y (array) and Z
     * with three arguments bind X, then Y, then Z, leaving only Y, which checkRequired skips as an
     * array.
     */
    private static <T> void bindPositional(String procedureName, ProcedureColumnList columnList, List<T> argList, boolean strict, boolean requiresName)
        throws Exception
    {
        List<ProcedureParameter> toBeBound = new ArrayList<ProcedureParameter>(columnList.getItems());

        if (argList == null) {
            argList = new ArrayList<T>();
        }
        int position = 0;
        for (int i = 0; i < argList.size(); i ++) {
            Object parameter = argList.get(i);
            String name = null;
            if (parameter instanceof ColumnRef) {
                name = ((ColumnRef) parameter).getName();
            }
            else if (parameter instanceof ColumnReference) {
                name = ((ColumnReference) parameter).getName();
            }
            else if (parameter instanceof Parameter) {
                name = ((Parameter) parameter).getName();
            }
            
            // With requiresName, as for EXEC, any argument carrying a name is refused; CALL passes
            // false, so named arguments are accepted there and bound by position.
            if (requiresName && !StringUtil.isNullOrEmpty(name)) {
                throw ExceptionHelper.create(ErrorCategory.RSB, "Cannot mix named and positional EXEC parameters");
            }
            // positional
            int index = nextParameterIndex(toBeBound, position);
            // Arguments beyond the last parameter are refused in strict mode, naming the argument
            // or, when it has no name, its zero-based index; lenient mode ignores them.
            if (index < 0) {
                if (strict) {
                    throw ExceptionHelper.create(ErrorCategory.RSB, "The parameter '{0}' does not exist.",
                                               new Object[] { name != null ? name : (i + "") });
                }
                continue;
            }
            if (!StringUtil.toBoolean(toBeBound.get(index).getAttribute("IsArray"), false)) {
                toBeBound.remove(index);
                position = index;
            }
            else {
                position = index + 1;
            }
        }

        checkRequired(procedureName, toBeBound);
    }

    /**
     * Checks a bound procedure operation's arguments against its script parameters: all parameters
     * must share one schema, then the arguments are bound by name or position depending on the
     * clause, strictly unless the operation is lenient.
     */
    private static void validateParameters(ProcedureColumnList columnList, AbstractProcedureOperation queryOperation, Parameters arguments)
        throws Exception
    {
        AbstractQueryNode queryNode = queryOperation.getQueryNode().getClause();
        // The first parameter's schema is the reference; a parameter from any other schema means
        // the name matched procedures in several schemas, and the call is refused with the clause
        // or node name.
        String schemaName = columnList.count() > 0 ? ((ProcedureParameter) columnList.get(0)).getSchema() :
                                                     null;

        for (ProcedureParameter parameter : columnList.getItems()) {
            if (!StringUtil.matches(schemaName, parameter.getSchema())) {
                throw ExceptionHelper.create(ErrorCategory.RSB,
                    "Ambiguous stored procedure reference found in multiple schemas, "
                            + "please specify schema name for procedure [{0}].",
                    new Object[] { queryNode == null ? queryOperation.getQueryNode().getNodeName() : queryNode.getName() });
            }
        }

        // bind
        if (queryNode instanceof ExecClause) {
            // For EXEC, the first expression, which must be a ColumnRef, decides the style: a name
            // means named binding for every argument, none means positional. An empty list counts
            // as named, so only the required-parameter check runs.
            CloneableList argList = ((ExecClause) queryNode).getExpressions();
            boolean isNamedArgs = true;
            if (argList.size() > 0) {
                isNamedArgs = !StringUtil.isNullOrEmpty(((ColumnRef) argList.get(0)).getName());
            }
            if (isNamedArgs) {
                bindNamed(queryNode.getName(), columnList, argList, !queryOperation.isLenient());
            }
            else {
                bindPositional(queryNode.getName(), columnList, argList, !queryOperation.isLenient(), true);
            }
        }
        else if (queryNode instanceof CallClause) {
            // CALL arguments are bound by position whether or not they carry names.
            CloneableList argList = ((CallClause) queryNode).getArguments();
            bindPositional(queryNode.getName(), columnList, argList, !queryOperation.isLenient(), false);
        }
        else {
            // Otherwise the query's own arguments are used with the same first-argument rule; no
            // arguments at all also counts as named.
            boolean isNamedArgs = true;
            if (arguments != null && arguments.size() > 0) {
                isNamedArgs = !StringUtil.isNullOrEmpty(arguments.get(0).getName());
            }
            if (isNamedArgs) {
                bindNamed(queryOperation.getQueryNode().getNodeName(), columnList, arguments, !queryOperation.isLenient());
            }
            else {
                bindPositional(queryOperation.getQueryNode().getNodeName(), columnList, arguments, !queryOperation.isLenient(), true);
            }
        }
    }
}
