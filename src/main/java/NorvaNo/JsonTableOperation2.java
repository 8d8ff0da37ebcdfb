/*
 * Prepares a JSON table request on the shared output item and hands it to JsonTableOperation
 * through context.call, with this object as the callback for each row. exec records the
 * connection's base catalog and schema names, then picks fetchByRepeatElements when the
 * BackwardsCompatibilityMode attribute is true and fetchByMetadata otherwise. Both paths translate
 * table names, JSONPath lists and ConfigParser values into outputItem attributes such as
 * repeatelement, uri and the JSONROWS paths. fireItem then adds the stored catalog and schema
 * names to every pushed row.
 */
package NorvaNo;

import rssbus.RSBCallback;
import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class JsonTableOperation2 extends RestOperationBase implements RSBCallback, RSBOperation {

    String baseCatalogName;
    String baseSchemaName;

    @Override
    public String info() {
        return "";
    }

    @Override
    public void exec(RSBContext context) throws RSBException {
        initialize(context);
        // Both names are stored so fireItem can attach them to each row later.
        this.baseCatalogName = this.connection.getBaseCatalogName();
        this.baseSchemaName = this.connection.getBaseSchemaName();

        // A missing or empty attribute counts as false, so metadata-driven discovery is the normal
        // path.
        boolean backwardsCompatibilityMode = StringUtil.toBoolean(this.outputItem.getAttr("BackwardsCompatibilityMode"), false);

        if (backwardsCompatibilityMode) {
            fetchByRepeatElements(context);
        } else {
            fetchByMetadata(context);
        }
    }

    public void fetchByRepeatElements(RSBContext context) throws RSBException {
        this.outputItem.setAttr("getallrepeatelementtags", "TRUE");
        String jsonPathList = this.outputItem.getAttr("jsonpath");
        // Each ';'-separated path becomes one indexed repeatelement value, so "$.a;$.b" sets index
        // 0 to "$.a" and index 1 to "$.b".
        if (!StringUtil.isEmpty(jsonPathList)) {
            int i = 0;
            String[] paths = StringUtil.splitTrimmed(this.outputItem.getAttr("jsonpath"), true, ";");
            for(String path : paths) {
                this.outputItem.setAttr("repeatelement", path, i);
                i++;
            }
        }
        String uri = this.outputItem.getAttr("URI");
        // For a local path the URI is replaced by the JSON or TXT resource found for the input
        // table name, and kept when none matches.
        if (ItemHelper.isLocalPath(uri)) {
            String tableName = this.context.getInput("tablename");
            String elementUri = ItemHelper.findMatchingUri(this.context, this.outputItem, "JSON,TXT", tableName);
            if (!StringUtil.isEmpty(elementUri)) {
                this.outputItem.setAttr("URI", elementUri);
            }
        }
        JsonTableOperation instance = new JsonTableOperation();
        // This object is passed as the callback, so each row comes back through fireItem.
        this.context.call(instance, this.outputItem, this);
    }

    public void fetchByMetadata(RSBContext context) throws RSBException {
        String tableName = StringUtil.defaultIfEmpty(this.outputItem.getAttr("tablename"), "");
        String jsonFormat = StringUtil.defaultIfEmpty(this.outputItem.getAttr("JSONFormat"), "JSON").toUpperCase();

        // JSONROWS needs a JSONPath; the table's configuration, when readable, supplies the column
        // and row paths, and a failed lookup is ignored.
        if (jsonFormat.equals("JSONROWS")) {
            if (StringUtil.isEmpty(this.outputItem.getAttr("JSONPath"))) {
                throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, 327683, "A JSONPath value must be specified when using the " + this.outputItem.getAttr("JSONFormat").toUpperCase() + " JSONFormat."));
            }
            try {
                ResultTable columnPathSpec = ConfigParser.getResultTable(context, tableName, false);
                this.outputItem.setAttr("jsonformat", columnPathSpec.getValue("jsonformat"));
                this.outputItem.setAttr("columnspath", columnPathSpec.getValue("columnspath"));
                this.outputItem.setAttr("columnnamepath", columnPathSpec.getValue("columnnamepath"));
                this.outputItem.setAttr("rowspath", columnPathSpec.getValue("rowspath"));
                this.outputItem.setAttr("rowvaluepath", columnPathSpec.getValue("rowvaluepath"));
            } catch (Exception e) { }

            // Only when configuration gave no columns path are the JSONPath parts parsed; a later
            // part of the same kind overwrites an earlier one, and a part without a known prefix
            // becomes the rows path.
            if (StringUtil.isEmpty(this.outputItem.getAttr("columnspath"))) {
                String [] jpaths = StringUtil.split(this.outputItem.getAttr("jsonpath"), ";");
                for(String jpath : jpaths) {
                    if (jpath.startsWith("column:")) {
                        // The column and row prefixes are removed along with any surrounding
                        // space, so "column: $.cols" and "column:$.cols" both give "$.cols".
                        this.outputItem.setAttr("columnspath", jpath.substring(7).trim());
                    } else if(jpath.startsWith("columnname:")) {
                        // The columnname: and rowvalue: values are kept as written, without
                        // trimming.
                        this.outputItem.setAttr("columnnamepath", jpath.substring(11));
                    } else if(jpath.startsWith("row:")) {
                        this.outputItem.setAttr("rowspath", jpath.substring(4).trim());
                    } else if(jpath.startsWith("rowvalue:")) {
                        this.outputItem.setAttr("rowvaluepath", jpath.substring(9));
                    } else {
                        this.outputItem.setAttr("rowspath", jpath);
                    }
                }
            }
            // The format is forced to JSONROWS, overriding any value copied from configuration.
            this.outputItem.setAttr("jsonformat", "JSONROWS");

            JsonTableOperation instance = new JsonTableOperation();
            this.context.call(instance, this.outputItem, this);
            return;
        }

        String metadataUri = this.outputItem.getAttr("metadatadiscoveryuri");
        // A DataModel of RELATIONAL, in any letter case, selects the normalized branch; a missing
        // property counts as DOCUMENT.
        boolean isNormalized = StringUtil.defaultIfEmpty(this.connection.getProperty("DataModel"), "DOCUMENT").toUpperCase().equals("RELATIONAL");

        if (isNormalized) {
            String repeatElementJsonPath = null;
            ResultTable tableParams = null;
            String vertRootTable = "";
            String vertChildTable = "";
            String rootTable = "";
            String tableSpec = "";

            // A name like "root.path.child" addresses a vertically flattened table
            int child_dot = tableName.lastIndexOf(46);
            // Character 46 is '.': "root.path.child" gives vertChildTable "child", vertRootTable
            // "root", rootTable "path.child" and tableSpec "path", while "a.b" leaves tableSpec
            // empty because both dots are the same one.
            if (child_dot > 0) {
                vertChildTable = tableName.substring(child_dot + 1);
                int root_dot = tableName.indexOf(46);
                vertRootTable = tableName.substring(0, root_dot);
                rootTable = tableName.substring(root_dot + 1);
                if (root_dot < child_dot) {
                    tableSpec = tableName.substring(root_dot + 1, child_dot);
                }
            }
            boolean isValidatedTable = false;
            try {
                // Configuration is read for the child part when the name has a dot, else for the
                // full name; any failure leaves isValidatedTable false.
                tableParams = ConfigParser.getResultTable(context, !StringUtil.isEmpty(vertChildTable) ? vertChildTable : tableName, false);
                metadataUri = tableParams.getValue("metadatadiscoveryuri");
                StringUtil.toBoolean(tableParams.getValue("pusherrorsinresultset"), false);
                repeatElementJsonPath = tableParams.getValue("jsonpath");
                String excludepaths = tableParams.getValue("excludepaths");
                String perentTableName = tableParams.getValue("parenttablename");
                String perentTablePath = tableParams.getValue("parenttablepath");
                this.outputItem.setAttr("repeatelement", repeatElementJsonPath);
                if (!StringUtil.isEmpty(excludepaths)) {
                    String[] paths = StringUtil.split(excludepaths, ";");
                    for (int k = 0; k < paths.length; k++){
                        this.outputItem.setAttr("excludecolumnpaths", paths[k], k);
                    }
                }
                this.outputItem.setAttr("parenttablename", perentTableName);
                this.outputItem.setAttr("parenttablepath", perentTablePath);
                isValidatedTable = true;
            } catch (Exception e) {}

            // When the child had no configured JSONPath, the root table's configuration and then
            // the item's own jsonpath supply it, and a missing path is an error; the parent path
            // becomes the vertical base path plus any middle segment, so "root.path.child" appends
            // ".path".
            if (StringUtil.isEmpty(repeatElementJsonPath) && !StringUtil.isEmpty(vertRootTable)) {
                try {
                    tableParams = ConfigParser.getResultTable(context, vertRootTable, false);
                    metadataUri = tableParams.getValue("metadatadiscoveryuri");
                    StringUtil.toBoolean(tableParams.getValue("pusherrorsinresultset"), false);
                    repeatElementJsonPath = tableParams.getValue("jsonpath");
                } catch (Exception e) {}

                if (StringUtil.isEmpty(repeatElementJsonPath))
                    repeatElementJsonPath = this.outputItem.getAttr("jsonpath");
                if (StringUtil.isEmpty(repeatElementJsonPath)) {
                    throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, "Vertically flattening tables defined in RSD files is not permitted.  A JSONPath must be specified to vertically flatten this table."));
                }
                if (StringUtil.isEmpty(metadataUri)) {
                    resolveUris(this.context, this.outputItem);
                    metadataUri = this.outputItem.getAttr("uri", 0);
                }
                String rootTableName = getRootTableName(this.outputItem, metadataUri);
                String basePath = applyVerticalTable(this.outputItem, repeatElementJsonPath, rootTableName, vertRootTable, rootTable, StringUtil.defaultIfEmpty(this.connection.getProperty("DataModel"), "DOCUMENT"));
                if (!StringUtil.isEmpty(tableSpec))
                    basePath += "." + tableSpec;
                this.outputItem.setAttr("parenttablepath", basePath);
                isValidatedTable = true;
            }
            // A table that neither lookup validated ends the call without running the operation.
            if (!isValidatedTable) {
                return;
            }
        } else {
            String vertRootTable = "";
            String rootTable = "";
            // Document mode splits only at the first dot, so "a.b.c" gives vertRootTable "a" and
            // rootTable "b.c".
            int dot = tableName.indexOf(46);
            if (dot > 0) {
                vertRootTable = tableName.substring(0, dot);
                rootTable = tableName.substring(dot + 1);
            }

            String repeatElementJsonPath = null;
                    try {
                        ResultTable tableParams = ConfigParser.getResultTable(context, !StringUtil.isEmpty(vertRootTable) ? vertRootTable : tableName, false);
                        metadataUri = tableParams.getValue("metadatadiscoveryuri");
                        StringUtil.toBoolean(tableParams.getValue("pusherrorsinresultset"), false);
                        repeatElementJsonPath = tableParams.getValue("jsonpath");
                    } catch (Exception e) {

                    }
        // Without a configured JSONPath the item's own jsonpath attribute is used, and without a
        // metadata URI the first resolved URI is.
        if (StringUtil.isEmpty(repeatElementJsonPath))
            repeatElementJsonPath = this.outputItem.getAttr("jsonpath");
        if (StringUtil.isEmpty(metadataUri)) {
            resolveUris(this.context, this.outputItem);
            metadataUri = this.outputItem.getAttr("uri", 0);
        }

        String rootTableName = getRootTableName(this.outputItem, metadataUri);
        applyVerticalTable(this.outputItem, repeatElementJsonPath, rootTableName, vertRootTable, rootTable, StringUtil.defaultIfEmpty(this.connection.getProperty("DataModel"), "DOCUMENT"));
    }

    // Any branch that reaches here must have produced at least one repeatelement value, or the
    // table is reported as unidentifiable.
    if (this.outputItem.getAttrCount("repeatelement") == 0)
        throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, "Unable to identify table.  Ensure that the table name and JSONPath are set correctly."));

        if (StringUtil.isEmpty(metadataUri)) {
            resolveUris(this.context, this.outputItem);
            metadataUri = this.outputItem.getAttr("uri", 0);
        }
        // The chosen metadata URI replaces the item's uri before the operation runs.
        this.outputItem.setAttr("uri", metadataUri);
        this.outputItem.setAttr("getallrepeatelementtags", "TRUE");

    JsonTableOperation instance = new JsonTableOperation();
    this.context.call(instance, this.outputItem, this);
}

    @Override
    public void fireItem(RSBItem item) throws RSBException {
        this.context.setOutput("BaseCatalogName", this.baseCatalogName);
        this.context.setOutput("BaseSchemaName", this.baseSchemaName);
        this.context.pushItem();
    }
}
