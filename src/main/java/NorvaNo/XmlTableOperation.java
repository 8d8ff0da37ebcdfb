package NorvaNo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

/**
 * Operation that infers the column schema of a table from XML data.
 */
public class XmlTableOperation extends UriDataLoader implements RowHandler, RSBOperation {

    public static String RESOURCE_URI_COLUMN = "_ResourceURI";

    char pathDelimiter = '.';

    boolean typeDetection = true;

    /**
     * How many rows to scan before exiting?
     */
    int rowScanDepth = 0;

    /**
     * Excluded column paths
     */
    ArrayList<String> excludedPaths = new ArrayList<String>();

    /**
     * The type of data model (0 document, 1 flattened documents, 2 relational)
     */
    int dataModel = 0;

    /**
     * The type of XML format
     */
    String xmlFormat = "XML";

    /**
     * Optional parent table name (if this isn't the top level table)
     */
    String parentTableName = "";

    /**
     * Optional key column name (if this isn't the top level table)
     */
    String keyColumnName = "";

    /**
     * Whether or not we should allow native data type support
     */
    boolean supportNativeDataType = false;

    /**
     * The current list of columns, built based on the key index
     */
    String[] columnNames = null;

    /**
     * For column accessor performance, we cache the position
     */
    Integer[] columnIndexes = null;

    /**
     * The position for each column
     */
    Hashtable<String, Integer> columnPositions = new Hashtable<String, Integer>();

    /**
     * A counter of the number of rows
     */
    int rowCount = 0;

    /**
     * The internal type inference object
     */
    TypeInferrer typeResolver;

    /**
     * Creates a new object of class 'XmlTableOperation'.
     *
     */
    public XmlTableOperation() {
        // Currency detection lets the inferrer report a "currency" type. createSchema later
        // reports that type as decimal.
        ParserSettings settings = ParserSettings.defaults();
        // We'll support automatic currency detection
        settings.detectCurrency = true;

        typeResolver = new TypeInferrer(settings);
    }

    /**
     * a string.
     * 
     * @return String.
     */
    @Override
    public String info() {
        return
                "";
    }

    /**
     * Executes the operation.
     *
     * @param context a {@link rssbus.RSBContext} object.
     * @throws rssbus.RSBException if any.
     */
    @Override
    public void exec(RSBContext context) throws RSBException {
        // See what kind of detection we should use
        typeDetection = StringUtil.equalsIgnoreCase(StringUtil.valueOrDefault((String) context.getInput("TypeDetectionScheme"),
                "rowscan"), "rowscan");

        // Set the native data type support property
        supportNativeDataType =
                StringUtil.parseBoolean(context.getInput("SupportNativeDataType"), false);

        // See the data model for this location
        String model = StringUtil.valueOrDefault((String) context.getInput("DataModel"),
                "DOCUMENT").toUpperCase();

        // Map the name to the actual number value
        if (model.equals("DOCUMENT")) {
            dataModel = 0;
        } else if (model.equals(
                "FLATTENEDDOCUMENTS")) {
            dataModel = 1;
        } else if (model.equals("RELATIONAL")) {
            dataModel = 2;
        } else {
            throw ExceptionHelper.newException(
                    new ErrorDetail(ErrorCategory.METADATA,
                    327683,
                    "Invalid DataModel specified: " + model));
        }

        // See which format of XML we are using
        xmlFormat = StringUtil.valueOrDefault((String) context.getInput("XMLFormat"),
                "XML").toUpperCase();
        if (!xmlFormat.equals("XML") && !xmlFormat.equals(
                "XMLTABLE")) {
            throw ExceptionHelper.newException(
                    new ErrorDetail(ErrorCategory.METADATA,
                    327683,
                    "Invalid XMLFormat specified: " + xmlFormat));
        }

        // Now get the result code and error message information
        Hashtable success = new Hashtable();
        if (!StringUtil.isNullOrEmpty(context.getInput("resultcodexpath"))) {
            success.put(context.getInput("resultcodexpath"),
                    "resultcodexpath");
        }
        if (!StringUtil.isNullOrEmpty(context.getInput("resultsuccesscode"))) {
            success.put(context.getInput("resultsuccesscode"),
                    "resultsuccesscode");
        }
        if (!StringUtil.isNullOrEmpty(context.getInput("errormsgxpath"))) {
            success.put(context.getInput("errormsgxpath"), "errormsgxpath");
        }

        // If a row type detection scheme was specified, we'll set the limit here
        rowScanDepth = StringUtil.parseInt((String) context.getInput("RowScanDepth"),
                100);

        // Assign the pathDelimiter property value.
        pathDelimiter = StringUtil.valueOrDefault((String) context.getInput("pathdelimiter"),
                ".").charAt(0);

        // Set the parent table name (if applicable)
        parentTableName = (String) context.getInput("parenttablename");

        // Set the key column name
        keyColumnName = StringUtil.valueOrDefault((String) context.getInput("keycolumnname"), "_id");

        // Determine which XML type we are dealing with, XML or XMLTable
        if (xmlFormat.equals("XMLTABLE")) {
            // Create an underlying byte sink
            listener = new XmlTableHandler(context);

            listener.setRowHandler(this);
            listener.setAutoPush(false);
            listener.setResultPaths(success);
            listener.setRowsPath(
                    (String) context.getInput("rowspath"));
            listener.setColumnNamePath(
                    (String) context.getInput("columnnamepath"));
            listener.setColumnValuePath(
                    (String) context.getInput("columnvaluepath"));
            listener.setQualifyColumns(
                    StringUtil.valueOrDefault((String) context.getInput("qualifycolumns"), "none"));
            listener.setDropPrefixCount(
                    StringUtil.parseInt((String) context.getInput("dropprefixcount"), 0)
                    );
            listener.setFlattenRowLimit(
                    StringUtil.parseInt(((String) context.getInput("flattenrowlimit")), 0));

            // Kick off the processing.
            listener.start();
        } else {
            // Create the XML document handler
            handler = new XmlDocumentHandler(context);
            handler.setRowHandler(this);
            handler.setAutoPush(false);
            handler.setPathDelimiter(pathDelimiter);
            handler.setPushAttributes(
                    StringUtil.parseBoolean(((String) context.getInput("pushattributes")), false));
            handler.setQualifyColumns(
                    StringUtil.valueOrDefault((String) context.getInput("qualifycolumns"), "none"));
            handler.setDropPrefixCount(
                    StringUtil.parseInt((String) context.getInput("dropprefixcount"), 0));
            handler.setFlattenRowLimit(
                    StringUtil.parseInt(((String) context.getInput("flattenrowlimit")), 0));
            handler.setAcceptContentType(StringUtil.valueOrDefault((String) context.getInput("AcceptContentType"), ""));
            ((XmlDocumentHandler) handler).setDataModel(model);
            ((XmlDocumentHandler) handler).setPushKeyColumn(
                    StringUtil.parseBoolean((String) context.getInput("pushkeycolumn"),
                    true));
            ((XmlDocumentHandler) handler).setKeyColumnName(keyColumnName);
            ((XmlDocumentHandler) handler).setPrefixColumns(StringUtil.valueOrDefault((String) context.getInput("prefixcolumns"), "NONE"));
            ((XmlDocumentHandler) handler).setColumnPrefixDelimiter(StringUtil.valueOrDefault((String) context.getInput("columnprefixdelimiter"), ":"));
            ((XmlDocumentHandler) handler).setParentTablePath(StringUtil.valueOrDefault((String) context.getInput("parenttablepath"), ""));
            ((XmlDocumentHandler) handler).setFlattenArrays(
                    StringUtil.parseInt((String) context.getInput("FlattenArrays"),
                    0));
            ((XmlDocumentHandler) handler).setFlattenObjects(
                    StringUtil.parseBoolean((String) context.getInput("FlattenObjects"), true));
            ((XmlDocumentHandler) handler).setXPathOutputPrefix(
                    StringUtil.parseBoolean((String) context.getInput("xpathoutputprefix"), false));

            // Repeat Elements
            ArrayList repeatElements = new ArrayList();
            for (int i = 0; i < context.getInputItem().getAttrCount(
                    "repeatelement"); i++) {
                String relativePath =
                        PathTableBase.normalizePath(
                        (String) context.getInput("repeatelement", i));
                repeatElements.add(relativePath);
            }
            // With no repeat elements given, the root "/" is used. Excluded paths are then made
            // relative by dropping the leading slash.
            if (repeatElements.size() == 0) {
                // By default, the root is treated as the repeat element
                repeatElements.add("/");
            }

            // Excluded Columns, extract them from the input
            Hashtable columnPaths = new Hashtable();
            for (int i = 0; i < context.getInputItem().getAttrCount(
                    "excludecolumnpaths"); i++) {
                String fullPath =
                        PathTableBase.normalizePath(
                        (String) context.getInput("excludecolumnpaths", i));

                // The excluded path is made relative to the first repeat element
                // that it starts with.
                String relativePath = fullPath;
                Iterator iter = repeatElements.iterator();
                while (iter.hasNext()) {
                    String prep = (String) iter.next();
                    // Matching is by plain string prefix, so "/a" also matches "/ab" and cuts it
                    // at the wrong position. The first match in the list wins.
                    if (fullPath.startsWith(prep)) {
                        // The path is the repeat element itself.
                        if (fullPath.length() == prep.length()) {
                            // Excluding the repeat element itself has no effect, because a null
                            // relative path is skipped below.
                            relativePath = null;
                        } else {
                            // Else, strip the repeat element path.
                            relativePath = prep.length() == 1
                                    ? fullPath.substring(1)
                                    : fullPath.substring(prep.length() + 1);
                        }
                        break;
                    }
                }
                if (!StringUtil.isNullOrEmpty(relativePath)) {
                    // Record the excluded path
                    columnPaths.put(fullPath, "");
                    excludedPaths.add(PathEscaper.escape(relativePath, pathDelimiter));
                }
            }
            ((XmlDocumentHandler) handler).setExcludedColumnPaths(columnPaths);

            // Assign repeat elements anyway
            handler.setRepeatElements(repeatElements);
        }

        // Execute the load
        load(context,
                (String) context.getInput("uri", 0));

        // Now take the results from the load, and return the output
        if (this.error != null) {
            // Errors raised during the load are only rethrown after load returns, so no schema is
            // built from partial data that failed.
            throw this.error;
        }

        // Now finally, create the schema
        createSchema(context);
    }

    /**
     * Handles the data received for a given row.
     *
     * @param context a {@link rssbus.RSBContext} object.
     * @throws rssbus.RSBException is thrown.
     */
    @Override
    public void onRow(RSBContext context) throws RSBException {
        rowCount++;
        // Once the scan depth is exceeded, the loader is closed and later rows are ignored. Types
        // come only from the first rowScanDepth rows.
        if ((rowScanDepth > 0) && (rowCount > rowScanDepth)) {
            this.close();
            return;
        }

        // We don't really have to do anything special here, as the row handler
        // should be adding the column names to the  key index as needed.
        RSBItem unpivoted = context.getOutputItem();

        // Just in case this is executing a second row:
        if ((columnNames == null) || (columnNames.length < unpivoted.getKeyIndex().size())) {

            // Column Filter if paths are ready.
            if (excludedPaths != null && excludedPaths.size() > 0) {
                ArrayList requests = new ArrayList();
                Enumeration temp =
                        StringUtil.getKeys(unpivoted.getKeyIndex());

                while (temp.hasMoreElements()) {
                    String key = (String) temp.nextElement();
                    String value = key;
                    Iterator iter = excludedPaths.iterator();
                    while (iter.hasNext()) {
                        String nextPath = (String) iter.next();
                        // An excluded path also removes its descendants, e.g. excluding "a" drops
                        // "a" and "a.b" but not "ab". The "." separator is fixed here even when
                        // pathDelimiter is different.
                        if (key.equals(nextPath) || key.startsWith(nextPath + ".")) {
                            value = null;
                            break;
                        }
                    }
                    if (value != null) {
                        requests.add(key);
                    }
                }
                // In the filtered branch, positions in columnNames are not key index positions.
                // columnIndexes maps each one back to its key index position.
                columnNames = new String[requests.size()];
                columnIndexes = new Integer[requests.size()];
                for (int i = 0; i < requests.size(); i++) {
                    columnNames[i] = (String) requests.get(i);
                    columnIndexes[i] = (Integer) unpivoted.getKeyIndex().get(requests.get(
                            i));
                }
            } else {
                // We have a new "column names" list
                columnNames = new String[unpivoted.getKeyIndex().size()];
                columnIndexes = new Integer[unpivoted.getKeyIndex().size()];

                Enumeration temp2 =
                        StringUtil.getKeys(unpivoted.getKeyIndex());
                while (temp2.hasMoreElements()) {
                    String key = (String) temp2.nextElement();
                    // In the unfiltered branch, key index positions are assumed to run from 0 to
                    // size-1, since they are used directly as array indexes.
                    int pos = (Integer) unpivoted.getKeyIndex().get(key);
                    columnNames[pos] = key;
                    columnIndexes[pos] = pos;
                }
            }
        }

        // We have a fixed list of column names, so now we just loop over them
        //  incrementing the data type of the item
        for (int i = 0; i < columnNames.length; i++) {
            // See if this item has multiple values, and if so, we'll bump
            //   the type, as multi-valued columns could have mixed types.
            if (unpivoted.getAttrCount(columnIndexes[i].intValue()) > 1) {
                if (!columnPositions.containsKey(columnNames[i])) {
                    columnPositions.put(columnNames[i], i);
                }

                typeResolver.setType(columnNames[i], "string");
            }

            // Feed the value to the type inference
            String dataType = unpivoted.getAttr(columnIndexes[i].intValue(),
                    0);
            typeResolver.addValue(columnNames[i], dataType);

            // Without type detection, every column is a string
            if (!typeDetection) {
                // The value is still fed to the inferrer so that sizes are tracked, but the type
                // is then overridden to string.
                typeResolver.setType(columnNames[i], "string");
            }
        }
    }

    /**
     * Create the schema for the tables and columns in the given input.
     *
     * @param context a {@link rssbus.RSBContext} object.
     * @throws rssbus.RSBException is thrown if the input is invalid or errors occur creating the schema.
     */
    private void createSchema(RSBContext context) throws RSBException {
        // No row was handled, so no schema rows are emitted.
        if (columnNames == null) {
            // We will return an empty schema
            return;
        }

        Hashtable xpaths = null;
        if (this.handler != null) {
            xpaths = this.handler.getXPaths();
        }

        // If the user has requested column sorting, we sort them at this point.
        if (StringUtil.parseBoolean((String) context.getInput("sorttablecolumns"), true)) {
            boolean ordinal = StringUtil.parseBoolean(
                    (String) context.getInput("sorttablecolumnsordinal"), false);
            // Sorting reorders only columnNames and not columnIndexes. That is fine here because
            // the rest of this method looks columns up by name.
            columnNames = StringUtil.sortNames(columnNames, ordinal);
        }

        // Now we'll reset the output item (as we'll add data one row at a time).
        context.getOutputItem().getKeyIndex().clear();
        context.getOutputItem().getValues().clear();

        // This set will accumulate all active reported column names (to ensure that
        //   we provide appropriate schema column uniqueness.
        HashSet currentNames = new HashSet();

        // Now for each columns (grouped by table), we are going to create some schema
        for (int i = 0; i < columnNames.length; i++) {
            // We want to accumulate schema information using vector properties
            context.getOutputItem().useVectorItem(true);

            // We will accumulate a vector set of information, so we'll explicitly
            // clear any existing attributes that are property specific
            context.getOutputItem().clearAttrs("*");

            String origColumnName = null;

            // Handle resolution for generated keys
            boolean wasGeneratedKey = false;

            if (this.handler != null) {
                // Look up the original name of the column
                origColumnName = (String) (this.handler).getOriginalNames().get(
                        columnNames[i]);

                // Aggregate columns:
                if ((this.handler).getAggregateColumns().containsKey(origColumnName)) {
                    context.setOutput("other:valueFormat", "aggregate");

                    if (supportNativeDataType) {
                        context.setOutput("SystemDataType", "XML");
                    }
                }

                // Keys
                if (((XmlDocumentHandler) handler).getKeyColumns().contains(columnNames[i])) {

                    context.setOutput("IsKey", "true");

                    wasGeneratedKey = true;
                } else {
                    context.setOutput("IsKey", "false");
                }

                // References
                if (((XmlDocumentHandler) handler).getReferenceColumns().contains(
                        columnNames[i])) {

                    // Reference the parent table if one is defined
                    if (!StringUtil.isNullOrEmpty(parentTableName)) {
                        context.setOutput("References",
                                formatReference(parentTableName, keyColumnName));
                    } else {
                        // Without a parent table, the parent name is the column name minus the key
                        // column suffix, e.g. "Order_id" with "_id" gives "Order". The column name
                        // must end with the key name.
                        String stripParentColumnName = columnNames[i].substring(0,
                                columnNames[i].length() - keyColumnName.length());
                        context.setOutput("References",
                                formatReference(stripParentColumnName, keyColumnName));
                    }

                    wasGeneratedKey = true;
                }
            } else {
                origColumnName = columnNames[i];
            }

            // Make the reported column name unique
            String columnName = StringUtil.makeUnique(currentNames, columnNames[i], true);

            // First property will always be to identify the schema data
            context.setOutput("@isschema", "true");

            // Second, the column name
            context.setOutput("ColumnName", columnName);

            // Third, set the table name
            context.setOutput("TableName", context.getInput("TableName"));

            // By default, all columns are NOT required (to support null values in
            // all table columns).
            context.setOutput("Required", "false");

            // By default, all columns are read-only.
            context.setOutput("IsReadOnly", "true");

            // The default description will just accumulate a generic description
            context.setOutput("Description",
                    "This is a generated column, no description is available.");

            // Fourth, we'll set the "XPath" to the resolved path of the column,
            // or to the original column name.
            if ((xpaths != null) && xpaths.containsKey(origColumnName)) {
                context.setOutput("other:xPath",
                        (String) xpaths.get(origColumnName));
            } else {
                // Normally, the xpath == the column original name
                context.setOutput("other:xPath",
                        origColumnName);
            }

            // What kind of data can be stored in this column?
            String dataType;

            // We will only store ids as strings
            if (wasGeneratedKey) {
                // Key and reference columns are always reported as strings, whatever values were
                // inferred.
                dataType = "string";
            } else {
                dataType = typeResolver.getType(columnNames[i]);
            }

            // Setup space constraints (based on data type) for the descriptor.
            String sizeProperty = "NumericPrecision";
            // The order matters: currency becomes decimal first, and the decimal check then clears
            // the size property.
            if (dataType.equals("currency")) {
                // Currency columns are reported as decimals.
                dataType = "decimal";
            }
            if (dataType.equals("decimal")) {
                // Decimal columns don't report a size property.
                sizeProperty = null;
            }
            context.setOutput("DataTypeName", dataType);
            if (dataType.equals("string")) {
                // String data types need a ColumnSize property
                sizeProperty = "ColumnSize";
            } else if (dataType.equals("boolean")
                    || dataType.equals("date")
                    || dataType.equals("datetime")) {
                // Some datatypes don't have a specific size property (or just use the defaults).
                sizeProperty = null;
            }

            // Sixth, if the data type has a specific size, we'll include it.
            if (sizeProperty != null) {
                // The size is reported only for string columns and the remaining NumericPrecision
                // types.
                context.setOutput(sizeProperty, "" + typeResolver.getSize(columnNames[i]));
            }

            // Push the output item to the buffer.
            context.pushItem();
        }

        // Optionally add a special ResourceURI column (as the last column).
        if (StringUtil.parseBoolean((String) context.getInput("includeresourcecolumns"), false)) {
            // We want to accumulate schema information using vector properties
            context.getOutputItem().useVectorItem(true);

            // We will accumulate a vector set of information, so we'll explicitly
            // clear any existing attributes that are property specific
            context.getOutputItem().clearAttrs("*");

            // First property will always be to identify the schema data
            context.setOutput("@isschema", "true");

            // Second, the column name
            context.setOutput("ColumnName", RESOURCE_URI_COLUMN);

            // Third, set the table name
            context.setOutput("TableName", context.getInput("TableName"));

            // By default, all columns are NOT required (to support null values in
            // all table columns).
            context.setOutput("Required", "false");

            // By default, all columns are read-only.
            context.setOutput("IsReadOnly", "true");

            // The default description will just accumulate a generic description
            context.setOutput("Description", "The URI of the XML Resource.");

            // Push the output item to the buffer.
            context.pushItem();
        }
    }

    /**
     * Formats a parent reference,
     * i.e. [ParentAccounts].[_ParentAccountId]
     * 
     * @param parentTable Parent's table name.
     * @param parentColumn Parent's column name.
     * @return String.
     */
    private String formatReference(String parentTable, String parentColumn) {
        return "[" + parentTable + "].[" + parentColumn + "]";
    }
}
