/*
 * Builds a table schema from a REST response. exec configures a ResponseParser from the context
 * inputs and runs it; the parser hands rows to collect, which fixes the column list from the first
 * row and feeds up to RowScanDepth rows into a TypeInferrer. exec then fails on a mismatched
 * result code or a matched error message, and otherwise writes one schema row per column with the
 * inferred type, size and XPath.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class RestSchemaOperation extends ParseOperationBase implements ResultCollector, RSBOperation{
    /**
     * Path delimiter; only its first character is used, and it separates nested names inside
     * flattened column names.
     */
    String delimiter = "|";

    @Override
    public String info() {
        return "";
    }

    /**
     * When false, every column ends up typed string.
     */
    private boolean useRowScan = true;
    private int rowScanDepth = 0;

    private TypeInferrer typeTracker;

    /**
     * Columns that held more than one value in some row, mapped to their index.
     */
    Hashtable<String, Integer> multiValuedColumns = new Hashtable<String, Integer>();

    @Override
    public void exec(RSBContext context) throws RSBException{
        ConnectionBase conn = (ConnectionBase) context.getObject("connection");
        ParserSettings settings = ParserSettings.create();
        settings.platformDateTimeParsing = StringUtil.toBoolean(conn.getProperty("EnablePlatformDateTimeParsing"),true);
        typeTracker = new TypeInferrer(settings);

        // An empty TypeDetectionScheme counts as rowscan; any other value turns row scanning off.
        useRowScan = StringUtil.equalsIgnoreCase(StringUtil.ifEmpty(context.getInput("TypeDetectionScheme"),"rowscan"),"rowscan");
        rowScanDepth = StringUtil.toInt(context.getInput("RowScanDepth"), 100);

        int pageSize = StringUtil.toInt(context.getInput("PageSize"), 1000);
        // No page is larger than the scan depth; e.g. depth 100 and page size 1000 gives pages of
        // 100.
        if(rowScanDepth < pageSize){
            pageSize = rowScanDepth;
        }

        delimiter = StringUtil.ifEmpty(context.getInput("pathdelimiter"),"|").substring(0,1);

        parser = new ResponseParser(context);
        parser.setCollector(this);
        parser.setPageSize(pageSize);
        parser.setFlattenObjects(true);
        parser.setFlattenArrays(false);
        parser.setUseSimpleNames(false);

        parser.setPathDelimiter(delimiter.charAt(0));
        parser.setIncludeAttributes(true);
        parser.setCollectAllRows(true);

        // Maps each configured XPath to its role name, so the parser's results come back keyed by
        // role.
        Hashtable _tagNameTributeListMap = new Hashtable();
        if(!StringUtil.isNullOrEmpty(context.getInput("resultcodexpath")))
            _tagNameTributeListMap.put(context.getInput("resultcodexpath") , "resultcodexpath");
        if(!StringUtil.isNullOrEmpty(context.getInput("resultsuccesscode")))
            _tagNameTributeListMap.put(context.getInput("resultsuccesscode") , "resultsuccesscode");
        if(!StringUtil.isNullOrEmpty(context.getInput("errormsgxpath")))
            _tagNameTributeListMap.put(context.getInput("errormsgxpath") , "errormsgxpath");
        ArrayList<String> repeatElements = new ArrayList();
        // Every repeatelement value is gathered, not just the first.
        for(int i = 0; i < context.getInputItem().getAttrCount("repeatelement"); i++){
            repeatElements.add((String)context.getInput("repeatelement",i));
        }
        parser.setIndexParentNodes(StringUtil.toBoolean(context.getInput("indexparentnodes"),true));
        ArrayList<String> subRepeatElements = new ArrayList();
        for(int i = 0; i < context.getInputItem().getAttrCount("subrepeatelement"); i++){
            subRepeatElements.add((String)context.getInput("subrepeatelement",i));
        }
        parser.setSubRepeatElements(subRepeatElements);
        parser.configureElements(_tagNameTributeListMap,repeatElements,StringUtil.toBoolean(context.getInput("getallrepeatelementtags"),true));

        process(context);
        // A stored error from processing is rethrown before any results are read.
        if(error != null)
            throw error;

        Hashtable<String, Vector<String>> valueList = parser.getResults();
        if(valueList.containsKey("resultcodexpath")){
            // A result code that differs from the success code, ignoring case, fails with the
            // message at errormsgxpath, or with the result code when no message was matched.
            if(!valueList.get("resultcodexpath").get(0).toLowerCase().equals(context.getInput("resultsuccesscode").toLowerCase())){
                throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, valueList.containsKey("errormsgxpath") ? valueList.get("errormsgxpath").get(0) : valueList.get("resultcodexpath").get(0)));
            }
        }
        else if(valueList.containsKey("errormsgxpath")){
            // Without a result code, any matched error message fails the operation.
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, valueList.get("errormsgxpath").get(0)));
        }

        // columnNames is set by the first collected row, so a response with no rows writes no
        // schema.
        if(columnNames != null)
            writeColumnSchema(context);
    }

    @Override
    public void configure(RSBContext context) throws RSBException{

    }


    /**
     * rowCount counts rows across all collect calls; once it passes rowScanDepth, rowLimitReached
     * ends the scan.
     */
    int rowCount = 0;
    boolean rowLimitReached = false;
    String[] columnNames = null;

    @Override
    public void collect(ArrayList<RSBItem> items) throws RSBException {
        if (rowLimitReached)
            return;

        for(RSBItem item : items) {
            rowCount++;

            // A depth of 0 or less scans every row; with depth 100 the 101st row calls finishScan
            // and all later rows are ignored.
            if (rowScanDepth > 0 && rowCount > rowScanDepth) {
                rowLimitReached = true;
                finishScan();
                return;
            }

            // Only the first row defines the columns: its key-to-index map is inverted into an
            // array indexed by position.
            if (columnNames == null) {
                columnNames = new String[item.getKeyIndex().size()];

                Enumeration<String> keys = StringUtil.keys(item.getKeyIndex());
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    columnNames[(Integer) item.getKeyIndex().get(key)] = key;
                }
            }

            for (int i = 0; i < columnNames.length; i++) {
                // A column with several values in any row is marked multi-valued and set to string
                // before detection runs.
                if (item.getAttrCount(i) > 1) {
                    if (!multiValuedColumns.containsKey(columnNames[i]))
                        multiValuedColumns.put(columnNames[i], i);

                    typeTracker.setType(columnNames[i], "string");
                }

                String value = item.getAttr(i, 0);

                boolean numericCandidate = false;

                // A quoted value is unwrapped for detection only while the column is not already
                // string.
                if (value != null && !typeTracker.getType(columnNames[i]).equals("string")) {
                    int len = value.length();
                    if (len > 0 && value.charAt(0) == '"' && value.charAt(len - 1) == '"') {
                        numericCandidate = true;
                        value = value.substring(1, len - 1);
                    }
                }

                String type = typeTracker.detectType(columnNames[i], value);

                // A quoted value detected as integer, long, double or boolean forces the column to
                // string, e.g. 42 written in quotes detects as integer and the column becomes
                // string; with row scanning off every column is set to string.
                boolean forceString = type.equals("integer") || type.equals("long") || type.equals("double") || type.equals("boolean");
                if (useRowScan && (!numericCandidate || !forceString))
                    ; // keep the detected type
                else
                    typeTracker.setType(columnNames[i], "string");
            }
        }
    }


    private void writeColumnSchema(RSBContext context) throws RSBException {
        // Sorting is on unless sorttablecolumns is false; sorttablecolumnsordinal is passed to the
        // sort as a flag.
        if (StringUtil.toBoolean(context.getInput("sorttablecolumns"), true))
            columnNames = StringUtil.sortColumns(columnNames, StringUtil.toBoolean(context.getInput("sorttablecolumnsordinal"), false));

        for (int i = 0; i < columnNames.length; i++) {
            // Clears the previous column's outputs so each pushed row starts empty.
            context.getOutputItem().clearAttrs("*");

            context.setOutput("ColumnName", toColumnName(columnNames[i]));
            context.setOutput("TableName", context.getInput("TableName"));

            context.setOutput("IsKey", "false");

            String dtType = typeTracker.getType(columnNames[i]);
            String lengthOutput = "NumericPrecision";

            // currency is reported as decimal, and decimal reports no length.
            if (dtType.equals("currency"))
                dtType = "decimal";

            if (dtType.equals("decimal"))
                lengthOutput = null;

            context.setOutput("DataTypeName", dtType);

            // Strings report their length as ColumnSize, booleans, dates and datetimes report
            // none, and any other type reports it as NumericPrecision.
            if (dtType.equals("string"))
                lengthOutput = "ColumnSize";
            else if (dtType.equals("boolean") || dtType.equals("date") || dtType.equals("datetime"))
                lengthOutput = null;

            if (lengthOutput != null)
                context.setOutput(lengthOutput, typeTracker.getLength(columnNames[i]) + "");

            context.setOutput("Required", "false");
            context.setOutput("IsReadOnly", "true");
            context.setOutput("Description", "This is a generated column, no description is available.");
            context.setOutput("other:xPath", toXPath(columnNames[i]));

            if (multiValuedColumns.containsKey(columnNames[i]))
                context.setOutput("other:valueFormat", "delimited");

            context.setOutput("@isschema", "true");

            // Each pushItem emits one schema row for the current column.
            context.pushItem();
        }
    }

    private String toColumnName(String name) throws RSBException {
        // Drops one leading delimiter and turns the rest into underscores, e.g. "|a|b" becomes
        // "a_b" before toIdentifier.
        if (name.startsWith(delimiter))
            name = name.substring(delimiter.length());

        name = StringUtil.replace(name, delimiter, "_");
        return StringUtil.toIdentifier(name);
    }



    private String toXPath(String name) {
        // Names with a dot need a per-segment XPath: dotted segments are quoted in brackets and
        // whole-number segments become indexes, e.g. "x|a.b|2" gives "x/['a.b']/[2]".
        if (name.indexOf('.') >= 0) {
            StringBuilder b = new StringBuilder();
            String[] nodes = StringUtil.split(name, delimiter);
            for (int i = 0; i < nodes.length; i++){
                if (nodes[i].indexOf('.') >= 0)
                    b.append("['").append(nodes[i]).append("']");
                else if(StringUtil.isInteger(nodes[i]))
                    b.append("[").append(nodes[i]).append("]");
                else
                    b.append(nodes[i]);

                if (i < nodes.length - 1)
                    b.append("/");
            }

            return b.toString();
        }
        else
            return StringUtil.replace(name, delimiter, "/");
    }


}
