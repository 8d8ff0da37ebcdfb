package NorvaNo;

import java.util.ArrayList;

import rssbus.RSBCallback;
import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

/**
 * This service performs text table column discovery.
 */
public class ColumnMetadataOperation implements RSBCallback, RSBOperation
{
    /**
     * This lists column metadata for a text table, either as fixed CountN-style names or by
     * reading rows and inferring types.
     */
    private TypeInferrer typeDetector;
    private TextSourceSettings options;
    private ArrayList<String> columnNames;
    private boolean noDetection = false;
    private boolean detecting = false;
    private String detectionScheme;

    /**
     * Performs the metadata operation.
     */
    @Override
    public void exec(RSBContext context)
        throws RSBException
    {
        // parses the options from the item
        this.options = TextSourceSettings.parseItem(context, context.getInputItem(),
                ((Connection2) context.getObject("connection")).getObjectStore());

        // With no scheme given, the default is RowScan.
        this.detectionScheme = StringUtil.valueOrDefault(context.getInput("TypeDetectionScheme"), "RowScan");

        //
        // we need to find the table to operate against
        //
        Connection2 conn = (Connection2) context.getObject("connection");
        ResultTable table = ConfigParser.findTable(conn,
                StringUtil.valueOrDefault(context.getInput("CatalogName"), conn.getCatalog()),
                StringUtil.valueOrDefault(context.getInput("SchemaName"), conn.getSchema()),
                context.getInput("TableName"), true, true);

        //
        // we need to find out what column names to use
        //
        if (StringUtil.equalsIgnoreCase(this.detectionScheme, "ColumnCount")) {
            // With ColumnCount, the names are generated as Col0 to Col(n-1), with 10 columns if no
            // count is given, and no rows are read.
            this.columnNames = new ArrayList();

            int colCount = StringUtil.toInt(context.getInput("ColumnCount"), 10);

            for (int i = 0; i < colCount; i++) {
                this.columnNames.add("Col" + i);
            }

            if (this.options.includeResourceColumns) {
                this.columnNames.add("_ResourceURI");
            }

            if (this.options.useRowNumbers) {
                this.columnNames.add("RowNumber");
            }

            this.emitColumnRows(context, this.columnNames, table);
        } else {
            this.emitSchema(context, table);
        }
    }

    /**
     * Resolves the schema from the physical resource represented by this datasource and then replays it back using
     * the RSB context.
     *
     * @param context The RSB context for this operation.
     * @param table The table that is being described.
     */
    private void emitSchema(RSBContext context, ResultTable table)
        throws RSBException
    {
        // If there is no URI, no physical resource exists to describe, so the table is reported as
        // missing.
        if (StringUtil.isEmpty(this.options.uri)) {
            throw (ExceptionHelper.newException(ErrorDetail.fromMessage(
                        "A table could not be found that matches {0}.",
                        table.getName())
                    .category(ErrorCategory.METADATA)
                    .build()));
        }

        // An existing schemaIni with items is replayed as is. Otherwise the columns are found by
        // reading rows.
        if ((this.options.schemaIni == null) || this.options.schemaIni.getItems().isEmpty()) {
            if (StringUtil.equalsIgnoreCase(this.detectionScheme, "None")) {
                this.noDetection = true;
            } else {
                this.detecting = true;

                ParserSettings typeSettings = new ParserSettings();
                typeSettings.setIgnoredTypes(context.getInput("ignoretypes"));

                String prefDates = context.getInput("PreferredDateFormats");

                if (!StringUtil.isBlank(prefDates)) {
                    typeSettings.dateFormats = StringUtil.split(prefDates, true, ";");
                }

                String prefTimes = context.getInput("PreferredTimeFormats");

                if (!StringUtil.isBlank(prefTimes)) {
                    typeSettings.timeFormats = StringUtil.split(prefTimes, true, ";");
                }

                String culture = context.getInput("culture");

                if (!StringUtil.isBlank(culture)) {
                    typeSettings.culture = culture;
                }

                this.typeDetector = new TypeInferrer(typeSettings);
            }

            RSBItem input = context.createItem();

            StringUtil.copyAttrs(context.getInputItem(), input, false);
            // Setting pushempty keeps empty rows in the output, so the first row still gives the
            // column names.
            input.setAttr("pushempty", "true");

            // Only rowScanDepth rows are scanned for type detection. When detection is off, one
            // row is enough to learn the names.
            if ((this.options.rowScanDepth > 0) && !this.noDetection) {
                input.setAttr("limit", this.options.rowScanDepth + "");
            } else if (this.noDetection) {
                input.setAttr("limit", "1");
            }

            // Each row read comes back through fireItem, which fills columnNames.
            context.call(new CsvV3ReadOperation(), input, this, context.createItem());

            // If no row arrived, columnNames stays null and no columns are emitted.
            if (this.columnNames != null) {
                this.emitColumnRows(context, this.columnNames, table);
            }
        } else {
            ArrayList<RSBItem> schemas = this.options.schemaIni.getItems();

            boolean isView = StringUtil.equalsIgnoreCase(table.getType(), "VIEW");

            for (RSBItem schema : schemas) {
                RSBItem output = context.getOutputItem();
                // The output item is cleared for each schema entry so no attributes carry over
                // from the previous one.
                output.clearAttrs("*");

                for (String name : schema.listAttrs()) {
                    output.setAttr(name, schema.getAttr(name));
                }

                output.setAttr("TableName", table.getName());
                output.setAttr("BaseSchemaName", table.getSchema());
                output.setAttr("BaseCatalogName", table.getCatalog());

                if (isView) {
                    output.setAttr("IsReadOnly", "true");
                }

                context.pushItem();
            }
        }
    }

    /**
     * Applies parsed values to the detector.
     *
     * @param item The row being parsed.
     */
    @Override
    public void fireItem(RSBItem item)
        throws RSBException
    {
        // Column names are taken from the first row's key index only; later rows reuse them.
        if (this.columnNames == null) {
            // if we have a keyindex, try to grab and store the column names
            KeyIndexParser key = new KeyIndexParser(item.getKeyIndex());
            key.parse();

            this.columnNames = (ArrayList) key.getNames();

            // if we aren't detecting, this doesn't need to continue
            if (!this.detecting) {
                // When detection is off, typeDetector is null, so the method must return here and
                // never reach addValue.
                return;
            }
        }

        for (String colName : this.columnNames) {
            this.typeDetector.addValue(colName, item.getAttr(colName));
        }
    }

    /**
     * Iterates over the column names, creates a single item for each, populates it with the correct column values and
     * then emits it to the stream.
     *
     * @param context The <code>RSBContext</code> to use for the metadata call.
     * @param columnNames The list of column names to be used to populate items emitted by the operation.
     * @param table The <code>ResultTable</code> instance these values are to be written for.
     */
    private void emitColumnRows(RSBContext context, ArrayList<String> columnNames, ResultTable table)
        throws RSBException
    {
        // if the table is a view, mark the columns as read-only
        boolean isView = StringUtil.equalsIgnoreCase(table.getType(), "VIEW");

        // loop across each key and emit a row
        for (String columnName : columnNames) {
            // if the column name is empty, we can't really record it
            if (StringUtil.isBlank(columnName)) {
                // Blank names are skipped and produce no output row.
                continue;
            }

            context.getOutputItem().clearAttrs("*");

            context.setOutput("ColumnName", this.options.useSimpleColumnNames ? StringUtil.simplifyName(columnName) : columnName);
            context.setOutput("TableName", table.getName());
            context.setOutput("BaseSchemaName", table.getSchema());
            context.setOutput("BaseCatalogName", table.getCatalog());
            // Only the RowNumber column is reported as a key.
            context.setOutput("IsKey", StringUtil.formatBoolean(StringUtil.equalsIgnoreCase(columnName, "RowNumber")));

            // unknown types are reported as string, currency as decimal
            String dataType;

            if (this.detecting) {
                dataType = this.typeDetector.getType(columnName);

                // Unknown types become string and currency becomes decimal; with no detection,
                // every column is a string.
                if (StringUtil.equalsIgnoreCase(dataType, "unknown")) {
                    dataType = "string";
                } else if (StringUtil.equalsIgnoreCase(dataType, "currency")) {
                    dataType = "decimal";
                }
            } else {
                dataType = "string";
            }

            context.setOutput("DataTypeName", dataType);
            context.setOutput("Description", "This is a generated column, no description is available.");

            context.setOutput("other:uri", context.getInput("other:uri"));
            context.setOutput("other:internalname", columnName);

            // the resource URI column is a read-only schema column
            if (this.options.includeResourceColumns &&
                    StringUtil.equalsIgnoreCase("_ResourceURI", columnName)) {
                context.setOutput("@isschema", "true");
                context.setOutput("Required", "false");
                context.setOutput("IsReadOnly", "true");
                context.setOutput("Description", "The URI of the CSV Resource.");
            }

            // if the table is a view, mark the column as read-only
            if (isView) {
                context.setOutput("IsReadOnly", "true");
            }

            // emits the current output item
            context.pushItem();
        }
    }

    @Override
    public String info()
    {
        return null;
    }
}
