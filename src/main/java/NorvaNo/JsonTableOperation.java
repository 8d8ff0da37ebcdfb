/*
 * Reads a JSON resource and describes its columns as schema items, pushing one item per column
 * with its name, inferred type, size, key and reference details. exec reads the operation inputs
 * into fields and builds one of two readers: a JsonStreamRow for JSONROWS, or a JsonTableFlattener
 * for JSON and LDJSON. It then calls parseResource, which calls back into onRow, onRecord and
 * onColumnName while parsing. processOutputRow fixes the column list from the rows it sees and
 * feeds each value to the TypeInferrer until rowScanDepth rows have been read. After parsing, exec
 * may push generated key columns for the relational model, and generateSchema pushes the column
 * items. The state shared by these steps lives in instance fields, so generateSchema relies on
 * exec having parsed the resource first.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class JsonTableOperation extends JsonOperationBase
implements RowHandler, AttributeHandler, RSBOperation
{
    /**
     * Name of the extra column that generateSchema adds when the includeresourcecolumns input is
     * true.
     */
    public static String resourceUriColumn = "_ResourceURI";
    /**
     * When false, every column is forced to string after each value is inferred (see
     * processOutputRow), so only the size information from scanning still matters.
     */
    boolean rowScanDetection = true;
    char pathDelimiter = '.';
    /**
     * Maximum number of rows examined for type detection. A value of 0 or below means no limit;
     * exec sets the default to 100.
     */
    int rowScanDepth = 0;
    /**
     * Column patterns built in exec. They are relative to a repeat path and use '%' in place of
     * '*'. processOutputRow drops columns that match one exactly or that sit beneath one.
     */
    ArrayList<String> excludedColumnPaths = new ArrayList<>();

    int dataModel = 0; // 0:DOCUMENT, 1:FLATTENEDDOCUMENTS 2:RELATIONAL
    int jsonFormat = 0; // 0:JSON, 1:JSONROWS, 2:LDJSON
    String parentTableName = "";
    String keyColumnName = "";
    String columnPrefixDelimiter = ":";
    /**
     * Maps a converted repeat-element path to the path component just before its last one. When
     * this map is not empty, columns whose flattener path ends in [nameElement] are written with
     * pushElementName.
     */
    Hashtable repeatElementNames = new Hashtable();
    boolean supportNativeDataType;


    /**
     * columnNames and columnIndexes are parallel arrays: columnIndexes[i] is the position in the
     * output item's key index that holds the value of columnNames[i]. Both stay null until the
     * first row arrives.
     */
    String[] columnNames = null;
    Integer[] columnIndexes = null;
    Hashtable<String, Integer> columnIndexMap = new Hashtable<>();
    /**
     * Counts every row passed to processOutputRow, including the row that triggers stopParsing.
     */
    int rowCount = 0;
    /**
     * Filled only by onColumnName. processOutputRow uses it to give key-index names back their
     * original casing.
     */
    Hashtable<String, String> columnNameMap = new Hashtable<>(); //maps lower-cased column names to their original casing
    private TypeInferrer typeInferrer;
    private boolean escapeXPathCharacters = false;

    @Override
    public String info()
    {
        return "";
    }

    @Override
    public void exec(RSBContext context)
    throws RSBException
    {
        // The connection is used only to read the platform date-time parsing switch, which is on
        // unless the property says otherwise.
        ConnectionBase connection = (ConnectionBase)context.getObject("connection");
        ParserSettings parserSettings = ParserSettings.create();
        parserSettings.detectTypes = true;
        boolean platformDateTimeParsing = StringUtil.toBoolean(connection.getProperty("EnablePlatformDateTimeParsing"), true);
        parserSettings.platformDateTimeParsing = platformDateTimeParsing;
        typeInferrer = new TypeInferrer(parserSettings);

        // rowScanDetection is true only when the scheme matches rowscan, which is also the default
        // when the input is missing.
        rowScanDetection = StringUtil.matches(StringUtil.valueOrDefault(context.getInput("TypeDetectionScheme"), "rowscan"), "rowscan");
        supportNativeDataType = StringUtil.toBoolean(context.getInput("SupportNativeDataType"), false);
        // The name is upper-cased, so the input is case-insensitive. Any name other than the three
        // accepted ones throws a metadata error.
        String dataModelString = StringUtil.valueOrDefault(context.getInput("DataModel"), "DOCUMENT").toUpperCase();
        if (dataModelString.equals("DOCUMENT"))
        {
            dataModel = 0;
        }
        else if (dataModelString.equals("FLATTENEDDOCUMENTS"))
        {
            dataModel = 1;
        }
        else if (dataModelString.equals("RELATIONAL"))
        {
            dataModel = 2;
        }
        else
        {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, 327683, "Invalid DataModel specified: " + dataModelString));
        }

        String jsonFormatString = StringUtil.valueOrDefault(context.getInput("JSONFormat"), "JSON").toUpperCase();
        if (jsonFormatString.equals("JSON"))
        {
            jsonFormat = 0;
        }
        else if (jsonFormatString.equals("JSONROWS"))
        {
            jsonFormat = 1;
        }
        else if (jsonFormatString.equals("LDJSON"))
        {
            jsonFormat = 2;
        }
        else
        {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, 327683, "Invalid JSONFormat specified: " + jsonFormatString));
        }

        // Maps each configured result-code path, success code or error-message path to the name of
        // its input. Only the JSONROWS reader receives this map, as its column name map.
        Hashtable statusCodes = new Hashtable();

        if (!StringUtil.isNullOrEmpty(context.getInput("resultcodexpath")))
        {
            statusCodes.put(context.getInput("resultcodexpath"), "resultcodexpath");
        }
        if (!StringUtil.isNullOrEmpty(context.getInput("resultsuccesscode")))
        {
            statusCodes.put(context.getInput("resultsuccesscode"), "resultsuccesscode");
        }
        if (!StringUtil.isNullOrEmpty(context.getInput("errormsgxpath")))
        {
            statusCodes.put(context.getInput("errormsgxpath"), "errormsgxpath");
        }

        rowScanDepth = StringUtil.toInt(context.getInput("RowScanDepth"), 100);

        // Only the first character of the pathdelimiter input is used.
        pathDelimiter = StringUtil.valueOrDefault(context.getInput("pathdelimiter"), ".").charAt(0);

        parentTableName = context.getInput("parenttablename");

        keyColumnName = StringUtil.valueOrDefault(context.getInput("keycolumnname"), "_id");

        columnPrefixDelimiter = StringUtil.valueOrDefault(context.getInput("columnprefixdelimiter"), ":");

        escapeXPathCharacters = StringUtil.parseBoolean(context.getInput("escapexpathcharacters"), false);

        // Set to true once at least one repeatelement input exists. Later it decides whether a
        // generated key column is pushed for the relational model.
        boolean containsRepeats = false;
        // JSONROWS reads rows through JsonStreamRow and reports them back through onRecord and
        // onColumnName. Excluded column paths and repeat elements are not used in this branch.
        if (jsonFormat == 1)
        {
            rowsReader = new JsonStreamRow(context);
            rowsReader.setRowSink(this);
            rowsReader.setColumnNameMap(statusCodes);
            rowsReader.setRowPath(context.getInput("columnspath"));
            rowsReader.setRepeatPath(context.getInput("columnnamepath"));
            rowsReader.setKeyPath(context.getInput("rowvaluepath"));
            rowsReader.setItemPath(context.getInput("rowspath"));
            rowsReader.setQualifyColumns(StringUtil.valueOrDefault(context.getInput("qualifycolumns"), "none"));
            rowsReader.setDropPrefixCount(StringUtil.toInt(context.getInput("dropprefixcount"), 0));
            rowsReader.setFlattenRowLimit(StringUtil.toInt(context.getInput("flattenrowlimit"), 0));
            rowsReader.setupParser();
        }
        else
        {
            // JSON and LDJSON both go through the flattener with this object as handler. They
            // differ only in the format set below.
            this.flattener = new JsonTableFlattener(context);
            this.flattener.setHandler(this);
            this.flattener.setPushAttributes(false);
            this.flattener.setPathDelimiter(pathDelimiter);
            this.flattener.setQualifyColumns(StringUtil.valueOrDefault(context.getInput("qualifycolumns"), "none"));
            this.flattener.setDropPrefixCount(StringUtil.toInt(context.getInput("dropprefixcount"), 0));
            this.flattener.setFlattenRowLimit(StringUtil.toInt(context.getInput("flattenrowlimit"), 0));
            this.flattener.setPushRowsForNullRepeat(StringUtil.toBoolean(context.getInput("pushrowsfornullrepeat"), true));
            this.flattener.setEscapeXPathCharacters(escapeXPathCharacters);

            ((JsonTableFlattener)this.flattener).setPushValues(false);
            ((JsonTableFlattener)this.flattener).setDataModel(dataModelString);
            ((JsonTableFlattener)this.flattener).setPushKeyColumn(StringUtil.toBoolean(context.getInput("pushkeycolumn"), true));
            ((JsonTableFlattener)this.flattener).setKeyColumnName(keyColumnName);
            ((JsonTableFlattener)this.flattener).setPrefixColumns(StringUtil.valueOrDefault(context.getInput("prefixcolumns"), "NONE"));
            ((JsonTableFlattener)this.flattener).setColumnPrefixDelimiter(columnPrefixDelimiter);

            ((JsonTableFlattener)this.flattener).setParentTableName(parentTableName);
            ((JsonTableFlattener)this.flattener).setParentTablePath(StringUtil.valueOrDefault(context.getInput("parenttablepath"), ""));
            ((JsonTableFlattener)this.flattener).setFlattenArrays(StringUtil.toInt(context.getInput("FlattenArrays"), 0));
            ((JsonTableFlattener)this.flattener).setFlattenObjects(StringUtil.toBoolean(context.getInput("FlattenObjects"), true));
            ((JsonTableFlattener)this.flattener).setTableIdentificationOptions(StringUtil.valueOrDefault(context.getInput("tableidentificationoptions"), ""));
            ((JsonTableFlattener)this.flattener).setRootTableName(StringUtil.valueOrDefault(context.getInput("roottablename"), "json"));

            ((JsonTableFlattener)this.flattener).setAcceptContentType(StringUtil.valueOrDefault(context.getInput("acceptcontenttype"), ""));
            ((JsonTableFlattener)this.flattener).setSupportNativeDataType(supportNativeDataType);

            if (jsonFormat == 2)
            {
                this.flattener.setFormat("LDJSON");
            }

            ArrayList repeatElements = new ArrayList();
            // Every repeatelement input is collected. When pushrepeatelementname is on, those that
            // end with the repeat suffix also record, in repeatElementNames, the second-to-last
            // '/'-separated component of their converted path.
            for (int i = 0; i < context.getInputItem().getAttrCount("repeatelement"); i++)
            {
                containsRepeats = true;
                repeatElements.add(context.getInput("repeatelement", i));
                if (StringUtil.toBoolean(context.getInput("pushrepeatelementname"), false))
                {
                    if (StringUtil.valueOrDefault(context.getInput("repeatelement", i), "").endsWith(RestSupport.REPEAT_SUFFIX))
                    {
                        String repeatElement = RestSupport.toUrlPath(context.getInput("repeatelement", i));
                        String[] pathComponents = StringUtil.split(repeatElement, '/');
                        repeatElementNames.put(repeatElement, pathComponents[pathComponents.length - 2]);
                    }
                }
            }
            // Sub-repeat elements are flattened as repeats too, but they do not count toward
            // containsRepeats and never get names recorded.
            for (int i = 0; i < context.getInputItem().getAttrCount("subrepeatelement"); i++)
            {
                repeatElements.add(context.getInput("subrepeatelement", i));
            }

            if (repeatElementNames.size() > 0)
            {
                this.flattener.setRepeatElementNames(repeatElementNames);
            }

            // repeatPaths is filled once, on the first exclude path, and reused for the rest. When
            // no repeat element is given it holds only the converted root "/".
            ArrayList repeatPaths = new ArrayList();
            excludedColumnPaths = new ArrayList<>();

            for (int i = 0; i < context.getInputItem().getAttrCount("excludecolumnpaths"); i++)
            {
                String excludePath = RestSupport.toUrlPath(context.getInput("excludecolumnpaths", i));
                String columnPath = excludePath;

                if (repeatPaths.size() == 0)
                {
                    for (int j = 0; j < context.getInputItem().getAttrCount("repeatelement"); j++)
                    {
                        repeatPaths.add(RestSupport.toUrlPath(context.getInput("repeatelement", j)));
                    }

                    if (repeatPaths.size() == 0)
                    {
                        repeatPaths.add(RestSupport.toUrlPath("/"));
                    }

                    for (int j = 0; j < context.getInputItem().getAttrCount("subrepeatelement"); j++)
                    {
                        repeatPaths.add(RestSupport.toUrlPath(context.getInput("subrepeatelement", j)));
                    }
                }

                // The first repeat path that prefixes the exclude path wins. An exact match leaves
                // nothing to exclude (null). Otherwise the prefix and the one character after it
                // are dropped, so rp "/a/b" with exclude "/a/b/c/d" leaves "c/d".
                for (String rp : (ArrayList<String>)repeatPaths)
                {
                    if (excludePath.startsWith(rp))
                    {
                        if(excludePath.length() == rp.length())
                        {
                            columnPath = null;
                        }
                        else
                        {
                            columnPath = excludePath.substring(rp.length() + 1);
                        }
                        break;
                    }
                }

                // If no repeat path matched, the whole exclude path is kept as the column pattern.
                if (!StringUtil.isNullOrEmpty(columnPath))
                {
                    String escaped = PathEscaper.escape(columnPath, pathDelimiter);
                    // A pattern that names a repeated element gets a trailing '.', so in
                    // processOutputRow it is used as-is for prefix matching of the columns beneath
                    // that element.
                    if(escaped.endsWith(RestSupport.REPEAT_SUFFIX))
                    {
                        escaped += ".";
                    }
                    // '*' wildcards are turned into '%' because that is the wildcard form these
                    // patterns are matched with in processOutputRow.
                    String pattern = StringUtil.replace(escaped, "*", "%");
                    excludedColumnPaths.add(pattern);
                }
            }

            this.flattener.setRepeatElements(repeatElements);
        }

        // Parsing runs the row callbacks above before returning. A failure recorded in the
        // inherited error field is rethrown here, before any schema item is pushed.
        parseResource(context, context.getInput("uri", 0));

        if (error != null)
        {
            throw error;
        }

        // A JSONROWS source can report column names without any row that fixed the column list.
        // The names are then taken from the map in Hashtable enumeration order, and each is seeded
        // as a string.
        if (jsonFormat == 1 && columnNames == null && columnNameMap.size() > 0)
        {
            columnNames = new String[columnNameMap.size()];
            int counter = 0;
            Enumeration keys = columnNameMap.keys();
            while(keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                String colName = columnNameMap.get(key);
                columnNames[counter] = colName;
                typeInferrer.inferType(colName, "string");
                counter++;
            }
        }

        boolean pushKeyColumn = StringUtil.toBoolean(context.getInput("pushkeycolumn"), true);
        // The relational model with no discovered columns still gets its generated key columns.
        // Because columnNames is null here, generateSchema will push nothing more.
        if (jsonFormat != 1 && dataModel == 2 && columnNames == null && pushKeyColumn)
        {
            // The table's own key column is pushed only when repeat elements were configured.
            if (containsRepeats)
            {
                context.setOutput("@isschema", "true");
                context.setOutput("TableName", context.getInput("TableName"));
                context.setOutput("Required", "false");
                context.setOutput("IsReadOnly", "true");
                context.setOutput("Description", "This is a generated column, no description is available.");
                context.setOutput("IsKey", "true");
                context.setOutput("ColumnName", keyColumnName);
                context.setOutput("DataTypeName", "string");

                context.pushItem();
            }

            // key column referencing the parent table
            if (!StringUtil.isNullOrEmpty(parentTableName))
            {
                context.setOutput("@isschema", "true");
                context.setOutput("TableName", context.getInput("TableName"));
                context.setOutput("Required", "false");
                context.setOutput("IsReadOnly", "true");
                context.setOutput("Description", "This is a generated column, no description is available.");
                context.setOutput("IsKey", "true");
                // The reference column name is the parent table name joined directly to the key
                // column name, for example "orders" + "_id" gives "orders_id".
                context.setOutput("ColumnName", parentTableName + keyColumnName);
                context.setOutput("DataTypeName", "string");

                context.pushItem();
            }
        }

        generateSchema(context);
    }

    @Override
    public void onRow(RSBContext context)
    throws RSBException
    {
        processOutputRow(context);
    }

    @Override
    public void onColumnName(RSBContext context)
    throws RSBException
    {
        // The name is stored under its lower-cased form, so a later lookup with a lower-cased
        // key-index name recovers this casing.
        String colName = context.getOutputItem().getAttr(JsonStreamRow.COLUMN_NAME_ATTR);
        if (!StringUtil.isNullOrEmpty(colName))
        {
            columnNameMap.put(colName.toLowerCase(), colName);
        }
    }

    @Override
    public void onRecord(RSBContext context)
    throws RSBException
    {
        processOutputRow(context);
    }

    private void processOutputRow(RSBContext context)
    throws RSBException
    {
        // The count goes up before the limit check. With a depth of 100, the 101st row stops
        // parsing and is not inspected.
        rowCount++;

        if (rowScanDepth > 0 && rowCount > rowScanDepth)
        {
            stopParsing();
            return;
        }

        RSBItem outputItem = context.getOutputItem();

        // The column list is rebuilt whenever a row carries more keys than the current list. A
        // wider later row therefore replaces the list, while narrower rows reuse it.
        if (columnNames == null || columnNames.length < outputItem.getKeyIndex().size())
        {
            if (excludedColumnPaths.size() > 0)
            {
                ArrayList includedColumns = new ArrayList();
                Enumeration columnNameKeys = StringUtil.keysOf(outputItem.getKeyIndex());
                while (columnNameKeys.hasMoreElements())
                {
                    String colName = (String)columnNameKeys.nextElement();
                    // The parent reference key column (parent table name plus key column name,
                    // ignoring case) is never excluded.
                    boolean isKey = colName.equalsIgnoreCase(parentTableName + keyColumnName);
                    for(String excludePath : excludedColumnPaths)
                    {
                        if(isKey)
                            break;
                        // A column that matches an exclude pattern as a whole is dropped.
                        if (StringUtil.matches(excludePath, colName) == true)
                        {
                            colName = null;
                            break;
                        }
                        // The pattern plus '.' is also tried as a prefix, so a pattern "address"
                        // would also drop a nested column such as "address.city".
                        String ep = excludePath.endsWith(".") ? excludePath : excludePath + ".";
                        if(StringUtil.matchesPrefix(ep, colName))
                        {
                            colName = null;
                            break;
                        }
                    }

                    if(colName != null)
                    {
                        includedColumns.add(colName);
                    }
                }

                columnNames = new String[includedColumns.size()];
                columnIndexes = new Integer[includedColumns.size()];

                // The filtered list is compact, so columnIndexes keeps each column's original
                // key-index position for reading its value.
                for (int i = 0; i < includedColumns.size(); i++)
                {
                    columnNames[i] = columnNameMap.containsKey(includedColumns.get(i)) ? columnNameMap.get(includedColumns.get(i)) : (String)includedColumns.get(i);
                    columnIndexes[i] = (Integer)outputItem.getKeyIndex().get(includedColumns.get(i));
                }
            }
            else
            {
              // Without exclusions, each name is placed at its own key-index position, so
              // columnIndexes[i] equals i. This relies on the key-index values covering 0 to
              // size-1.
              columnNames = new String[outputItem.getKeyIndex().size()];
              columnIndexes = new Integer[outputItem.getKeyIndex().size()];
              Enumeration columnNameKeys = StringUtil.keysOf(outputItem.getKeyIndex());
              while (columnNameKeys.hasMoreElements())
              {
                  String colName = (String)columnNameKeys.nextElement();
                  int colIndex = (Integer)outputItem.getKeyIndex().get(colName);

                  columnNames[colIndex] = columnNameMap.containsKey(colName) ? columnNameMap.get(colName) : colName;
                  columnIndexes[colIndex] = colIndex;
              }
            }
        }

        for (int i = 0; i < columnNames.length; i++)
        {
            // A column holding more than one value in any row is typed as string from then on.
            if (outputItem.getAttrCount(columnIndexes[i]) > 1)
            {
                if(!columnIndexMap.containsKey(columnNames[i]))
                {
                    columnIndexMap.put(columnNames[i], i);
                }
                typeInferrer.setType(columnNames[i], "string");
            }
            String columnValue = outputItem.getAttr(columnIndexes[i], 0);
            boolean explicitStringType = false;
            // Quotes are stripped only for columns not already typed string. For example, "\"42\""
            // becomes 42 and is inferred as a number, but it is marked as explicitly quoted.
            if (!StringUtil.isNullOrEmpty(columnValue) && !typeInferrer.getType(columnNames[i]).equals("string"))
            {
                int columnValueLength = columnValue.length();
                if (columnValueLength > 1 && columnValue.charAt(0) == '"' && columnValue.charAt(columnValueLength - 1) == '"')
                {
                    columnValue = columnValue.substring(1, columnValueLength - 1);
                    explicitStringType = true;
                }
            }
            String columnType = typeInferrer.inferType(columnNames[i], columnValue);
            boolean number = columnType.equals("integer") || columnType.equals("long") || columnType.equals("double") || columnType.equals("boolean") || columnType.equals("decimal");
            // A quoted numeric, decimal or boolean value forces the column back to string. So does
            // turning rowscan detection off, for every value.
            if (!rowScanDetection || (explicitStringType && number))
            {
                typeInferrer.setType(columnNames[i], "string");
            }
        }
    }

    private void generateSchema(RSBContext context)
    throws RSBException
    {
        // When no column was found, only the generated key items that exec may have pushed are
        // emitted.
        if (columnNames == null)
        {
            return;
        }
        
        if (StringUtil.toBoolean(context.getInput("sorttablecolumns"), true))
        {
            boolean ordinal = StringUtil.toBoolean(context.getInput("sorttablecolumnsordinal"), false);
            
            // Sorting is on by default, and the ordinal input chooses the sort mode. The sorted
            // names no longer line up with columnIndexes, which is not read after this point.
            columnNames = StringUtil.sortColumns(columnNames, ordinal);
        }

        boolean containsColumnPrefixes = this.flattener != null && ((JsonTableFlattener)this.flattener).getColumnPrefixes().size() > 0;
        boolean containsKeyOverrides = this.flattener != null && ((JsonTableFlattener)this.flattener).getKeyColumnOverrides().size() > 0;

        // The item still holds attributes from the last parsed row. Clearing them keeps row data
        // out of the schema items.
        context.getOutputItem().getKeyIndex().clear();
        context.getOutputItem().getValues().clear();
        HashSet usedNames = new HashSet();

        // Collects every proper ancestor path of each column's XPath, so a column whose own XPath
        // is an ancestor of another column is treated as a container. For example, columns /a and
        // /a/b put "/a" in the set, and the column /a is then typed string.
        HashMap containerPaths = new HashMap();
        StringBuilder sb = new StringBuilder();
        if (this.flattener != null)
        {
            for (int i = 0; i < columnNames.length; i++)
            {
                String columnPath = null;
                if ((repeatElementNames.size() > 0) && StringUtil.valueOrDefault((String)this.flattener.getColumnPaths().get(columnNames[i]), "").endsWith("[nameElement]"))
                {
                    String tmpPath = (String)this.flattener.getColumnPaths().get(columnNames[i]);
                    // 13 is the length of "[nameElement]", which is cut off before the path is
                    // converted.
                    tmpPath = tmpPath.substring(0, tmpPath.length() - 13);
                    columnPath = toXPath(tmpPath);
                }
                else
                {
                    columnPath = toXPath((String)this.flattener.getColumnPaths().get(columnNames[i]));
                }

                sb.setLength(0);
                ArrayList components = splitXPath(columnPath, escapeXPathCharacters, true);
                if (components.size() > 1)
                {
                    for (int j = 0; j < components.size() - 1; j++)
                    {
                        String component = (String)components.get(j);
                        sb.append('/').append(component);
                        containerPaths.put(sb.toString(), "");
                    }
                }
            }
        }

        for (int i = 0; i < columnNames.length; i++)
        {
            context.getOutputItem().useVectorItem(true);
            // Spaces become underscores and '*' becomes the path delimiter in the column name. The
            // lookups below still use the unmodified columnNames[i].
            String columnName = StringUtil.replace(columnNames[i], " ", "_");
            columnName = StringUtil.replace(columnName, "*", "" + pathDelimiter);
            context.setOutput("@isschema", "true");
            context.setOutput("TableName", context.getInput("TableName"));
            context.setOutput("Required", "false");
            context.setOutput("IsReadOnly", "true");
            context.setOutput("Description", "This is a generated column, no description is available.");

            boolean containsColumnTreatedAsKeyOrReference = false;
            String columnValue = null;

            if (this.flattener != null)
            {
                if (containsColumnPrefixes)
                {
                    // The prefix runs up to and including the last prefix delimiter. For example,
                    // "ns:name" with ":" gives "ns:", which is swapped for its mapped prefix. With
                    // no delimiter the prefix is empty.
                    int prefixIndex = columnName.lastIndexOf(columnPrefixDelimiter) + 1;
                    String columnPrefix = columnName.substring(0, prefixIndex);

                    if (((JsonTableFlattener)this.flattener).getColumnPrefixes().containsKey(columnPrefix))
                    {
                        String newPrefix = ((String)((JsonTableFlattener)this.flattener).getColumnPrefixes().get(columnPrefix));
                        columnName = newPrefix + columnName.substring(prefixIndex);
                    }
                }

                if ((repeatElementNames.size() > 0) && StringUtil.valueOrDefault((String)this.flattener.getColumnPaths().get(columnNames[i]), "").endsWith("[nameElement]"))
                {
                    String tmpPath = (String)this.flattener.getColumnPaths().get(columnNames[i]);
                    tmpPath = tmpPath.substring(0, tmpPath.length() - 13);
                    columnValue = toXPath(tmpPath);
                    context.setOutput("other:pushElementName", "true");
                }
                else
                {
                    columnValue = toXPath((String)this.flattener.getColumnPaths().get(columnNames[i]));
                }

                // Flattener key columns keep their name. Key overrides rename the column instead,
                // and both cases are reported as string keys.
                if (((JsonTableFlattener)this.flattener).getKeyColumns().contains(columnNames[i]))
                {
                    context.setOutput("IsKey", "true");
                    containsColumnTreatedAsKeyOrReference = true;
                }
                else if (containsKeyOverrides && ((JsonTableFlattener)this.flattener).getKeyColumnOverrides().containsKey(columnNames[i]))
                {
                    columnName = (String)((JsonTableFlattener)this.flattener).getKeyColumnOverrides().get(columnNames[i]);
                    context.setOutput("IsKey", "true");
                    containsColumnTreatedAsKeyOrReference = true;
                }
                else
                {
                    context.setOutput("IsKey", "false");
                }

                // A reference points to the parent table's key when a parent table is set.
                // Otherwise it points to a table named by the column name minus the key suffix, so
                // "orders_id" with "_id" gives "[orders].[_id]".
                if (((JsonTableFlattener)this.flattener).getReferenceColumns().contains(columnNames[i]))
                {
                    if (!StringUtil.isNullOrEmpty(parentTableName))
                    {
                        context.setOutput("References", formatReference(parentTableName, keyColumnName));
                    }
                    else
                    {
                        context.setOutput("References", formatReference(columnNames[i].substring(0, columnNames[i].length() - keyColumnName.length()), keyColumnName));
                    }

                    containsColumnTreatedAsKeyOrReference = true;
                }
            }
            else if (rowsReader != null)
            {
                // For JSONROWS the column name doubles as its path.
                columnValue = columnNames[i];
            }

            boolean isContainer = (this.flattener != null && containerPaths.containsKey(columnValue));

            context.setOutput("other:xPath", columnValue);
            // In the column name, slash placeholders become the path delimiter. In the XPath,
            // toXPath turns them back into real slashes.
            if(!escapeXPathCharacters && this.flattener != null && ((JsonTableFlattener)this.flattener).usesSlashPlaceholders())
            {
                if(columnName.indexOf("~bs~") >= 0)
                {
                    columnName = StringUtil.replace(columnName, "~bs~", "" + pathDelimiter);
                }
                if(columnName.indexOf("~fs~") >= 0)
                {
                    columnName = StringUtil.replace(columnName, "~fs~", "" + pathDelimiter);
                }
            }
            // If the name was already used, a unique name is made instead, so two paths that
            // flatten to the same name do not collide.
            context.setOutput("ColumnName", StringUtil.uniqueName(usedNames, columnName, true));

            // Keys, references and containers are always strings. Currency is reported as decimal,
            // decimal gets no size property, and strings get ColumnSize. Boolean and date types
            // get nothing, and every other type gets NumericPrecision from the inferrer's recorded
            // size.
            String datatype = (containsColumnTreatedAsKeyOrReference || isContainer) ? "string" : typeInferrer.getType(columnNames[i]);
            String propertyToSet = "NumericPrecision";
            if(datatype.equals("currency"))
            {
                datatype = "decimal";
            }
            if(datatype.equals("decimal"))
            {
                propertyToSet = null;
            }
            context.setOutput("DataTypeName", datatype);

            // With native types on, array and object nodes are also tagged with a JSON system
            // type.
            if(supportNativeDataType && this.flattener != null)
            {
                String nestedType = ((JsonTableFlattener)this.flattener).getNodeType(columnValue);
                if("array".equals(nestedType))
                {
                    context.setOutput("SystemDataType", "JSONArray");
                }
                else if("object".equals(nestedType))
                {
                    context.setOutput("SystemDataType", "JSONObject");
                }
            }

            if(datatype.equals("string"))
            {
                propertyToSet = "ColumnSize";
            }
            else if(datatype.equals("boolean") || datatype.equals("date") || datatype.equals("datetime"))
            {
                propertyToSet = null;
            }
            if(propertyToSet != null)
            {
                context.setOutput(propertyToSet, "" + typeInferrer.getSize(columnNames[i]));
            }
            context.pushItem();
        }

        // The resource URI column is added last. clearAttrs removes the type and key attributes
        // left over from the previous column.
        if (StringUtil.toBoolean(context.getInput("includeresourcecolumns"), false))
        {
            context.getOutputItem().useVectorItem(true);
            context.getOutputItem().clearAttrs("*");
            context.setOutput("@isschema", "true");
            context.setOutput("ColumnName", resourceUriColumn);
            context.setOutput("TableName", context.getInput("TableName"));
            context.setOutput("Required", "false");
            context.setOutput("IsReadOnly", "true");
            context.setOutput("Description", "The URI of the XML Resource.");
            context.pushItem();
        }
    }

    /**
     * For example, ("orders", "_id") gives "[orders].[_id]".
     */
    private String formatReference(String tableName, String columnName)
    {
        return "[" + tableName + "].[" + columnName + "]";
    }

    private String toXPath(String columnPath)
    throws RSBException
    {
        // Plain paths with no '.' are returned unchanged, with no leading slash, when neither
        // escaping nor slash placeholders are in use.
        if ((columnPath.indexOf('.') < 0) && flattener != null &&
                !escapeXPathCharacters && !((JsonTableFlattener)flattener).usesSlashPlaceholders())
        {
            return columnPath;
        }

        StringBuilder sb = new StringBuilder();
        // The path is split into components that honour backslash escapes, and each component is
        // written behind a '/'.
        ArrayList components = JsonOperationBase.splitEscapedPath(columnPath, false, '\\');
        for (int i = 0; i < components.size(); i++)
        {
            sb.append("/");
            String component = (String)components.get(i);
            boolean useBrackets = false;
            // Slash placeholders are turned back into real backslashes and slashes, and such
            // components are bracketed so the characters are not read as separators.
            if(!escapeXPathCharacters && flattener != null && ((JsonTableFlattener)flattener).usesSlashPlaceholders())
            {
                if (component.indexOf("~bs~") >= 0)
                {
                    component = StringUtil.replace(component, "~bs~", "\\");
                    useBrackets = true;
                }
                if (component.indexOf("~fs~") >= 0)
                {
                    component = StringUtil.replace(component, "~fs~", "/");
                    useBrackets = true;
                }
            }
            else if(escapeXPathCharacters &&
                    (component.indexOf('/') >= 0 || component.indexOf('\\') >= 0))
            {
                useBrackets = true;
            }
            else if (component.indexOf('.') >= 0)
            {
                useBrackets = true;
            }

            if (useBrackets)
            {
                // In escape mode, the bracketed component is also escaped before it is wrapped.
                if(escapeXPathCharacters)
                {
                    component = JsonOperationBase.escapeXPathComponent(component);
                }
                sb.append("[");
                sb.append(component);
                sb.append("]");
            }
            else
            {
                sb.append(component);
            }
        }
        return sb.toString();
    }
}
