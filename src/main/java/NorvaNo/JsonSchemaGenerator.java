/*
 * Generates an API script schema (.rsd) for a JSON table. exec picks either the legacy
 * RepeatElement layout or the JSONPath layout. Both paths validate properties and call a table
 * operation whose metadata rows arrive through fireItem into fetchedItems. They then turn those
 * rows into columns, record the widest encoded value per attribute, and build the XML in
 * schemaXml. Widths must be recorded before the header is written, because each attribute is
 * padded to them. The finished text goes to a file under Location, to a context stream, or to the
 * FileData output, and exec closes the stream at the end.
 */
package NorvaNo;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import rssbus.RSBCallback;
import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class JsonSchemaGenerator extends RestOperationBase implements RSBCallback, RSBOperation {

	private static final String[] columnAttributeNames = new String[] {
			"ColumnName", "DataTypeName", "References", "other:xPath",
			"other:valueFormat", "other:pushElementName"};

	/**
	 * Metadata rows delivered through fireItem while the table operation runs; generateColumns
	 * reads them after the call returns.
	 */
	private java.util.ArrayList<RSBItem> fetchedItems = new java.util.ArrayList<RSBItem>();
	/**
	 * Widest encoded value per attribute name, filled by trackMaxWidth. A width of 0 means no
	 * column had a value for that attribute, and buildPaddedAttribute then leaves the attribute
	 * out.
	 */
	private java.util.HashMap<String, Integer> columnWidths = new java.util.HashMap<String, Integer>();

	/**
	 * The schema is built up here across the header, settings and script blocks, and written only
	 * once, by finishOutput.
	 */
	protected StringBuilder schemaXml = new StringBuilder();

	/**
	 * Set by openOutput. It stays null when WriteToFile is false and the context has no stream,
	 * which sends the schema to the FileData output instead.
	 */
	private OutputStream outputStream;

	/**
	 * Operation name written into every api:call element of the generated script blocks.
	 */
	protected String procedureName = "jsonproviderGet";

	// With BackwardsCompatibilityMode a flat schema based on a RepeatElement is written,
	// otherwise a schema based on JSONPath (and optional parent table settings) is written.
	@Override
	public void exec(RSBContext context) throws RSBException {
		initialize(context);
		connection.requireFeature("createschema", "CreateSchema");
		try {

			// A missing BackwardsCompatibilityMode value defaults to false, which selects the
			// JSONPath layout.
			if (StringUtil.toBoolean(outputItem.getAttr("BackwardsCompatibilityMode"), false)) {
				writeBackwardsCompatSchema(context);
			} else {
				writeSchema(context);
			}

		} finally {
			// Close failures are swallowed so they don't replace an exception thrown while writing
			// the schema.
			if (outputStream != null)
				try {
					outputStream.close();
				} catch (Exception e) {
				}
		}
	}

	public void writeBackwardsCompatSchema(RSBContext context) throws RSBException {

		// false also makes JSONPath required, since this layout writes it as the RepeatElement.
		validateProperties(outputItem, false);

		String method = StringUtil.valueOrDefault(outputItem.getAttr("Method"), "GET").toUpperCase();
		String data = outputItem.getAttr("Data");
		String contentType = outputItem.getAttr("ContentType");

		String tableName = outputItem.getAttr("TableName");
		// WriteToFile defaults to true, which in turn requires a Location.
		boolean writeToFile = StringUtil.toBoolean(outputItem.getAttr("WriteToFile"), true);
		String location = connection.getLocation();

		checkDiskLocation(writeToFile, location);

		// TableName is copied to the table attribute before the call. Passing this object as the
		// callback makes each returned row land in fireItem.
		outputItem.setAttr("table", tableName);
		// This will fire off a metadata query which is gathered in fireItem().
		context.call(new JsonTableOperation2(), outputItem, this);

		// Throws when no columns are found, so an empty metadata result produces no schema at all.
		Column[] columns = generateColumns(tableName);
		recordColumnWidths(columns);

		// false keeps raw column names, adds no key flags, and writes valueFormat instead of
		// references and push element names.
		writeSchemaHeader(columns, tableName, false);
		schemaXml.append("  <api:set attr=\"BackwardsCompatibilityMode\" value=\"").append(escapeAttribute(outputItem.getAttr("BackwardsCompatibilityMode"))).append("\" />\n");	
		schemaXml.append("  <api:set attr=\"uri\" value=\"").append(encodeUris(outputItem.getAttr("URI"))).append("\" />\n\n");
		schemaXml.append("  <!-- Column XPaths are relative to a RepeatElement that splits the JSON into rows. -->\n");
		schemaXml.append("  <api:set attr=\"RepeatElement\" value=\"").append(escapeAttribute(outputItem.getAttr("JSONPath"))).append("\" />\n\n");

		appendScriptBlocks(method, data, contentType);
		schemaXml.append("</api:script>");

		// The output is opened only after the XML is complete, so a failure while building it
		// creates no file.
		openOutput(tableName, writeToFile, location);
		finishOutput(context, tableName);

	}

	public void writeSchema(RSBContext context) throws RSBException {

		// true skips the JSONPath requirement, because the path may come from the table settings
		// below.
		validateProperties(outputItem, true);

		String method = StringUtil.valueOrDefault(outputItem.getAttr("Method"), "GET").toUpperCase();
		String data = outputItem.getAttr("Data");
		String contentType = outputItem.getAttr("ContentType");

		String tableName = outputItem.getAttr("TableName");
		boolean writeToFile = StringUtil.toBoolean(outputItem.getAttr("WriteToFile"), true);
		String location = this.connection.getLocation();

		checkDiskLocation(writeToFile, location);

		outputItem.setAttr("table", tableName);
		// This will fire off a metadata query which is gathered in fireItem().
		context.call(new JsonTableOperation2(), outputItem, this);

		Column[] columns = generateColumns(tableName);
		recordColumnWidths(columns);		

        // Table-level settings for this table, if any; failures are ignored.
        String jsonPath = null;
        String parentTableName = null;
        String parentTablePath = null;
        // Any exception here is swallowed, including one from a null table result. Values read
        // before it stay set and the rest stay null.
        try {
        	ResultTable resultTable = ConfigParser.findTable(context, tableName, false);
        	jsonPath = resultTable.get("jsonpath");
        	parentTableName = resultTable.get("parenttablename");
        	parentTablePath = resultTable.get("parenttablepath");
        } catch (Exception ignore) {}

		java.util.ArrayList<String> options = new java.util.ArrayList<String>();
		// Options are comma-separated and upper-cased, so "omituri" becomes OMITURI, which
		// suppresses the URI setting below.
		String[] optionValues = StringUtil.split(StringUtil.valueOrDefault(outputItem.getAttr("generateschemaoptions"), "").toUpperCase(), ",");
		for (int i=0; i<optionValues.length; i++) {
			options.add(optionValues[i]);
		}

		writeSchemaHeader(columns, tableName, true);

		boolean isRows = false;
		// JSONFormat is written only when it differs from JSON; the value JSONROWS also suppresses
		// the DataModel setting.
		if (!StringUtil.valueOrDefault(outputItem.getAttr("JSONFormat"), "JSON").toUpperCase().equals("JSON")) {
			schemaXml.append("  <api:set attr=\"JSONFormat\" value=\"").append(outputItem.getAttr("JSONFormat")).append("\" />\n");	
			isRows = outputItem.getAttr("JSONFormat").toUpperCase().equals("JSONROWS");
		}
		if (!isRows)
			schemaXml.append("  <api:set attr=\"DataModel\" value=\"").append(outputItem.getAttr("DataModel")).append("\" />\n");

		if (!options.contains("OMITURI"))
			schemaXml.append("  <api:set attr=\"URI\" value=\"").append(encodeUris(outputItem.getAttr("URI"))).append("\" />\n");
		schemaXml.append("\n");

		// Fall back to the JSONPath property when the table settings have none.
		if (StringUtil.isNullOrEmpty(jsonPath))
			jsonPath = StringUtil.valueOrDefault(outputItem.getAttr("JSONPath"), "");
		schemaXml.append("  <api:set attr=\"JSONPath\" value=\"").append(escapeAttribute(jsonPath)).append("\" />\n");
		// Parent table settings appear only when the table configuration supplies them.
		if (!StringUtil.isNullOrEmpty(parentTableName))
			schemaXml.append("  <api:set attr=\"ParentTableName\" value=\"").append(escapeAttribute(parentTableName)).append("\" />\n");
		if (!StringUtil.isNullOrEmpty(parentTablePath))
			schemaXml.append("  <api:set attr=\"ParentTablePath\" value=\"").append(escapeAttribute(parentTablePath)).append("\" />\n");
		schemaXml.append("\n");

		appendScriptBlocks(method, data, contentType);
		schemaXml.append("</api:script>");

		openOutput(tableName, writeToFile, location);
		finishOutput(context, tableName);

	}

	/**
	 * Opens the api:script root and the api:info column list; the caller appends settings and
	 * script blocks and closes the root itself.
	 */
	protected void writeSchemaHeader(Column[] columns, String tableName, boolean schemaOption) throws RSBException {

		schemaXml.append("<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n\n");
		schemaXml.append("  <!-- See Column Definitions to specify column behavior and use XPaths to extract column values from JSON. -->\n");

		schemaXml.append("  <api:info title=\"").append(encodeTitle(tableName)).append("\" desc=\"Generated schema file.\" xmlns:other=\"http://apiscript.com/ns?v1\">\n");
		schemaXml.append("    <!-- You can modify the name, type, and column size here. -->\n");

		for (Column column : columns) {
			appendColumn(column, schemaOption);
		}

		schemaXml.append("  </api:info>\n\n");

	}

	private void appendColumn(Column column, boolean schemaOption) {
		// With schemaOption the column name is normalized before it is written; otherwise it is
		// written as returned.
		String name = schemaOption ? StringUtil.normalizeName(column.getName(), false, true) : column.getName();

		// Each attribute is padded to the widest value recorded for it, which lines up the attr
		// elements in columns.
		schemaXml.append("    <attr").append(buildPaddedAttribute("ColumnName", name, "name"));

		schemaXml.append(buildPaddedAttribute("DataTypeName", IdentifierUtil.getTypeName(column.getDataType()), "xs:type"));

		// Indexes 0, 1 and 2 of the returned array are written as columnsize, precision and scale.
		String[] columnSize = ConfigParser.getSizeInfo(column);
		schemaXml.append(buildPaddedAttribute("ColumnSize", columnSize[0], "columnsize"));
		schemaXml.append(buildPaddedAttribute("precision", columnSize[1], "precision"));
		schemaXml.append(buildPaddedAttribute("scale", columnSize[2], "scale"));

		// The true branch carries an extra trailing space so both variants are 18 characters wide.
		if (column.isReadOnly()) 
			schemaXml.append(" readonly=\"true\"  ");		
		else
			schemaXml.append(" readonly=\"false\" ");		
		// The blank alternative is 12 spaces, the same width as the key attribute, so later
		// attributes stay aligned.
		if (schemaOption) {
			if (column.isKey())
				schemaXml.append(" key=\"true\" ");		
			else
				schemaXml.append("            ");
		}

		schemaXml.append(attributePadding("other:xPath", column.getProperty("xPath")));

		if (schemaOption) {
			// Enhanced schemas get references and push element names instead of the value format.
			schemaXml.append(buildPaddedAttribute("References", column.getReferences(), "references"));
			schemaXml.append(attributePadding("other:pushElementName", column.getProperty("pushElementName")));
		} else {
			schemaXml.append(attributePadding("other:valueFormat", column.getProperty("valueFormat")));
		}

		schemaXml.append(" />\n");
	}

	/**
	 * Writes a GET block that forwards the method, an optional content type and request body to
	 * the procedure and pushes its rows. It then writes POST, MERGE and DELETE blocks, each of
	 * which throws a 500 error saying that operation isn't supported.
	 */
	private void appendScriptBlocks(String method, String data, String contentType) {
		schemaXml.append("  <!-- The GET method corresponds to SELECT. Here you can override the default processing of the SELECT statement. The results of processing are pushed to the schema's output. See SELECT Execution for more information. -->\n");
		schemaXml.append("  <api:script method=\"GET\">\n");
		schemaXml.append("    <api:set attr=\"method\" value=\"").append(escapeAttribute(method)).append("\"/>\n");
		// A content type is written only together with a body. The body is XML-encoded as element
		// text rather than escaped as an attribute value.
		if (!StringUtil.isNullOrEmpty(data)) {
			// If there's a content type, then set that property.
			if (!StringUtil.isNullOrEmpty(contentType))
				schemaXml.append("    <api:set attr=\"contenttype\" value=\"").append(escapeAttribute(contentType)).append("\"/>\n");
			schemaXml.append("    <api:setc attr=\"data\">").append(StringUtil.xmlEncode(data)).append("</api:setc>\n");
		}
		schemaXml.append("    <api:call op=\"").append(procedureName).append("\">\n");
		schemaXml.append("      <api:push/>\n");
		schemaXml.append("    </api:call>\n");
		schemaXml.append("  </api:script>\n\n");
		schemaXml.append("  <!-- To add support for INSERTS please see the INSERT Execution page within the help for further information and examples. -->\n");
		schemaXml.append("  <api:script method=\"POST\">\n");
		schemaXml.append("    <api:set attr=\"method\" value=\"POST\"/>\n");
		schemaXml.append("    <api:call op=\"").append(procedureName).append("\">\n");
		schemaXml.append("      <api:throw code=\"500\" desc=\"Inserts are not currently supported.\"/>\n");
		schemaXml.append("      <api:push/>\n");
		schemaXml.append("    </api:call>\n");
		schemaXml.append("  </api:script>\n\n");
		schemaXml.append("  <!-- To add support for UPDATES please see the UPDATE Execution page within the help for further information and examples. -->\n");
		schemaXml.append("  <api:script method=\"MERGE\">\n");
		schemaXml.append("    <api:set attr=\"method\" value=\"PUT\"/>\n");
		schemaXml.append("    <api:call op=\"").append(procedureName).append("\">\n");
		schemaXml.append("      <api:throw code=\"500\" desc=\"Updates are not currently supported.\"/>\n");
		schemaXml.append("      <api:push/>\n");
		schemaXml.append("    </api:call>\n");
		schemaXml.append("  </api:script>\n\n");
		schemaXml.append("  <!-- To add support for DELETES please see the DELETE Execution page within the help for further information and examples. -->\n");
		schemaXml.append("  <api:script method=\"DELETE\">\n");
		schemaXml.append("    <api:set attr=\"method\" value=\"DELETE\"/>\n");
		schemaXml.append("    <api:call op=\"").append(procedureName).append("\">\n");
		schemaXml.append("      <api:throw code=\"500\" desc=\"Deletes are not currently supported.\"/>\n");
		schemaXml.append("      <api:push/>\n");
		schemaXml.append("    </api:call>\n");
		schemaXml.append("  </api:script>\n\n");
	}

	private void finishOutput(RSBContext context, String tableName) throws RSBException {
		// Without a stream, the schema is returned encoded in the FileData output instead of being
		// written out.
		if (this.outputStream == null)
			context.setOutput("FileData", StringUtil.encodeFileData(schemaXml.toString()));
		else
			ProtectedFiles.writeString(this.outputStream, schemaXml.toString(), "utf-8");
		context.setOutput("result", "Success");
		context.pushItem("Schema: " + tableName + ".rsd", "The schema was created.");
	}

	/**
	 * Runs xmlEncode twice on the value; null or empty input is returned unchanged. trackMaxWidth
	 * measures the same encoded form, so recorded widths match the written text.
	 */
	private String encodeTitle(String name) {
		if (StringUtil.isNullOrEmpty(name))
			return name;
		else
			return StringUtil.xmlEncode(StringUtil.xmlEncode(name));
	}

	/**
	 * After XML encoding, backslashes are doubled and square brackets get a backslash, so a[0]
	 * becomes a\[0\]. Null or empty input is returned unchanged.
	 */
	private String escapeAttribute(String name) {
		if (StringUtil.isNullOrEmpty(name))
			return name;
		else
			return StringUtil.xmlEncode(name).replace("\\", "\\\\").replace("[", "\\[").replace("]", "\\]");
	}

	/**
	 * Writes the attribute under the same name that its width was tracked under.
	 */
	private String attributePadding(String attrName, String val) {
		return buildPaddedAttribute(attrName, val, attrName);
	}

	/**
	 * Returns an empty string when the tracked width is 0, which drops the attribute from every
	 * row. Otherwise it writes a space, then name="value", then pads to the width. For example,
	 * width 10 and value abc add 7 spaces. An empty value instead gets spaces for the whole slot:
	 * the width plus the name plus 3 for the equals sign and quotes. Every attrName used here is
	 * registered by recordColumnWidths, which must run first; an unregistered name would fail when
	 * its null width is unboxed.
	 */
	private String buildPaddedAttribute(String attrName, String val, String newAttrName) {
		int len = columnWidths.get(attrName);
		if (len == 0)
			return "";
		StringBuilder output = new StringBuilder(" ");
		String encodedVal = encodeTitle(val);
		int valLen = 0;
		if (!StringUtil.isNullOrEmpty(encodedVal)) {
			if (attrName.length() > 0)
				output.append(newAttrName).append("=\"").append(encodedVal).append("\"");
			valLen = encodedVal.length();
		} else {
			len += newAttrName.length() + 3;
		}
		for (int i = valLen; i < len; i++)
			output.append(" ");
		return output.toString();
	}

	private String encodeUris(String userVal) {
		String[] uris = StringUtil.split(userVal, uriSeparator);
		StringBuilder uri = new StringBuilder();
		for (int i = 0; i < uris.length; i++) {
			if (i > 0)
				uri.append(",");
			if (ItemHelper.isLocalPath(uris[i]))
				uri.append(uris[i].replace("\\", "/"));
			else if (uris[i].startsWith("file://"))
				uri.append("file://").append(StringUtil.urlEncode(uris[i].substring(7)));
			else
				uri.append(StringUtil.urlEncode(uris[i]));
		}
		return escapeAttribute(uri.toString());
	}


	/**
	 * FileName, when given, replaces the default name, which is the normalized table name plus
	 * .rsd; either name is combined with Location. When not writing to a file, the stream comes
	 * from the context's stream:FileStream object and may be null.
	 */
	private void openOutput(String tableName, boolean writeToFile, String location) throws RSBException {

		String fileLocation = StringUtil.combinePath(location, StringUtil.valueOrDefault(outputItem.getAttr("FileName"), StringUtil.normalizeName(tableName, false, true) + ".rsd"));

		if (writeToFile)
			this.outputStream = ProtectedFiles.openOutput(this.context, fileLocation, 2, false);
		else
			this.outputStream = (OutputStream) this.context.getObject("stream:FileStream");

	}

	/**
	 * Writing to a file requires both a Location and the diskio feature; when WriteToFile is
	 * false, nothing is checked.
	 */
	private void checkDiskLocation(boolean writeToFile, String location) throws RSBException {
		if (writeToFile) {
			if (StringUtil.isNullOrEmpty(location))
				throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683, StringUtil.format("The connection property '{0}' must be specified.", "Location")));		
			connection.requireFeature("diskio", "CreateSchema");
		}
	}

	@Override
	public String info() {
		return "";
	}

	private void validateProperties(RSBItem outputItem, boolean enhanced) throws RSBException {
		
		if (StringUtil.isNullOrEmpty(outputItem.getAttr("uri")))
			throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683, "A URI must be specified using the connection property or procedure parameter."));
		// The URI is required in both layouts; JSONPath only when the legacy layout is requested.
		if (!enhanced && StringUtil.isNullOrEmpty(outputItem.getAttr("jsonpath")))
			throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683, "When BackwardsCompatibilityMode=true, JSONPath must be specified using the connection property or procedure parameter."));

	}

	@Override
	public void fireItem(RSBItem item) throws RSBException {
		fetchedItems.add(item);
	}

	/**
	 * Builds columns from the gathered rows. An empty result raises a metadata error pointing at
	 * the URI or JSONPath.
	 */
	private Column[] generateColumns(String tableName) throws RSBException {
		ScriptMetadataConnection metaResults = new ScriptMetadataConnection(this.connection, null);
		Column[] columns = metaResults.buildColumns(tableName, fetchedItems, false);
		if (columns.length == 0)
			throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, "No columns were able to be identified when generating the schema.  Please ensure the URI maps to a valid JSON document and that the JSONPath is correct."));
		return columns;
	}

	/**
	 * Must run before writeSchemaHeader. It records widths for all nine attributes, including
	 * those the chosen layout never writes.
	 */
	private void recordColumnWidths(Column[] columns) {
		for (Column column : columns) {
			trackMaxWidth("ColumnName", column.getName());
			trackMaxWidth("DataTypeName", IdentifierUtil.getTypeName(column.getDataType()));
			trackMaxWidth("ColumnSize", column.getColumnSize() + "");
			trackMaxWidth("precision", column.getPrecision() + "");
			trackMaxWidth("scale", column.getScale() + "");
			trackMaxWidth("other:xPath", column.getProperty("xPath"));
			trackMaxWidth("other:valueFormat", column.getProperty("valueFormat"));
			trackMaxWidth("References", column.getReferences());
			trackMaxWidth("other:pushElementName", column.getProperty("pushElementName"));
		}
	}

	/**
	 * Registers the attribute with width 0 even when the value is null, so later lookups always
	 * find a key. For example, a value whose encoded form is 12 characters raises a recorded width
	 * of 9 to 12.
	 */
	private void trackMaxWidth(String attrName, String val) {
		if (!columnWidths.containsKey(attrName))
			columnWidths.put(attrName, 0);
		if (val == null)
			return;
		val = encodeTitle(val);
		int len = val.length();
		if (len > columnWidths.get(attrName))
			columnWidths.put(attrName, len);
	}

}
