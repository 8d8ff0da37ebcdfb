/*
 * Generates an XML schema script for one table and either saves it as a file under the
 * connection's Location or hands it back through the context. exec reads
 * BackwardsCompatibilityMode and runs either the legacy generator or the current one. Each
 * generator validates the item and calls TableMetadataOperation with this object as callback, so
 * fireItem collects the rows. It turns those rows into columns and records per-attribute widths
 * before any attr line is written. The whole script is built in the shared output buffer, and the
 * destination stream is opened only after the text is complete. exec closes that stream
 * afterwards.
 */
package NorvaNo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import rssbus.RSBCallback;
import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class SchemaGenerator extends XmlRequestHandler implements RSBCallback, RSBOperation {
  /**
   * Operation name written into every generated api:call element; protected so a subclass can
   * point the script at a different operation.
   */
  protected String operationName = "xmlproviderGet";
  private static final String[] ATTRIBUTE_NAMES = new String[]{"ColumnName", "DataTypeName", "References", "other:xPath", "other:valueFormat"};

  /**
   * Rows pushed back by TableMetadataOperation through fireItem, in arrival order; buildColumns
   * turns them into columns.
   */
  private ArrayList<RSBItem> items = new ArrayList<>();
  /**
   * Longest doubly escaped value per attribute key across all columns. writeColumnMetadata fills
   * it, and formatAttributeAt reads it to pad each attr line so the attributes line up.
   */
  private HashMap<String, Integer> columnWidths = new HashMap<>();
  private StringBuilder output = new StringBuilder();
  /**
   * Stays null when writeToFile is false and the context holds no stream; finish then returns the
   * text as FileData instead of writing it.
   */
  private OutputStream outputStream;
  private boolean backwardsCompatibility;

  @Override
  public void exec(RSBContext context) throws RSBException {
    initialize(context);
    connection.requireFeature("createschema", "CreateSchema");
    // Defaults to false when the attribute is absent. The flag also decides which column attribute
    // supplies the XPath in writeColumn and writeColumnMetadata.
    backwardsCompatibility = StringUtil.toBoolean(outputItem.getAttr("BackwardsCompatibilityMode"), false);
    try {
      if ( backwardsCompatibility )
        generateLegacy( context );
      else
        generate( context );
    }
    finally {
      // Runs even when generation throws, and closes whichever stream openOutput assigned,
      // including one taken from the context. Close failures are swallowed so they cannot replace
      // the original exception.
      if ( outputStream != null ) {
        try {
          outputStream.close();
        } catch (Exception ignored) {}
      }
    }
  }

  public void generateLegacy(RSBContext context) throws RSBException {
    // Legacy mode requires both a URI and an XPath; the XPath becomes the RepeatElement written
    // below.
    validateItem(outputItem, false);

    String method = StringUtil.ifEmpty(outputItem.getAttr("Method"), "GET").toUpperCase();
    String data = outputItem.getAttr("Data");
    String contentType = outputItem.getAttr("ContentType");
    String tableName = outputItem.getAttr("TableName");
    boolean writeToFile = StringUtil.toBoolean(outputItem.getAttr("WriteToFile"), true);

    String location = connection.getLocation();
    validateLocation(writeToFile, location);

    outputItem.setAttr("table", tableName);
    // The metadata operation reports its rows through fireItem, so items must be filled before
    // buildColumns runs.
    context.call(new TableMetadataOperation(), outputItem, this);
    Column[] columns = buildColumns(tableName);
    // Widths must be recorded before writeHeader, because formatAttributeAt unboxes
    // columnWidths.get(key) and a key not yet recorded would throw a NullPointerException.
    writeColumnMetadata(columns);
    writeHeader(columns, tableName, false);

    output.append("  <api:set attr=\"uri\" value=\"").append(formatUris(outputItem.getAttr("URI"))).append("\" />\n\n");
    output.append("  <!-- Column XPaths are relative to a RepeatElement that splits the XML into rows. -->\n");
    output.append("  <api:set attr=\"RepeatElement\" value=\"").append(escapeXPath(outputItem.getAttr("XPath"))).append("\" />\n\n");
    writeMethodScripts(method, data, contentType);
    output.append("</api:script>");

    // The file is opened only once the whole script is built, so an exception while building opens
    // no file.
    openOutput(tableName, writeToFile, location);
    finish(context, tableName);
  }

  public void generate(RSBContext context) throws RSBException {
    validateItem(outputItem, true);
    String method = StringUtil.ifEmpty(outputItem.getAttr("Method"), "GET").toUpperCase();
    String data = outputItem.getAttr("Data");
    String contentType = outputItem.getAttr("ContentType");
    String tableName = outputItem.getAttr("TableName");
    boolean writeToFile = StringUtil.toBoolean(outputItem.getAttr("WriteToFile"), true);

    String location = connection.getLocation();
    validateLocation(writeToFile, location);

    outputItem.setAttr("table", tableName);
    ArrayList options = new ArrayList<>();
    // Options are upper-cased and split on commas, so "xpathOutputPrefix,OmitUri" yields
    // XPATHOUTPUTPREFIX and OMITURI, which the checks below match exactly.
    String[] splitOptions = StringUtil.split(StringUtil.ifEmpty(outputItem.getAttr("generateschemaoptions"), "").toUpperCase(), ",");
    int i = 0;
    for (i = 0; i < splitOptions.length; i++)
      options.add(splitOptions[i]);
    // This attribute is set on outputItem before the metadata call below, which receives that same
    // item.
    if (options.contains("XPATHOUTPUTPREFIX")) {
      outputItem.setAttr("xpathoutputprefix", "true");
    }
    context.call(new TableMetadataOperation(), outputItem, this);
    Column[] columns = buildColumns(tableName);
    writeColumnMetadata(columns);

    String tableXPath = null;
    String parentTablePath = null;
    // A missing or unreadable table definition is ignored and leaves both values null. The XPath
    // then falls back to the item's XPath attribute, and no ParentTablePath is written.
    try {
      ResultTable tableDefinition = ConfigParser.getTable(context, tableName, false);
      tableXPath = tableDefinition.get("xpath");
      parentTablePath = tableDefinition.get("parenttablepath");
    } catch (Exception ignored) {}
    writeHeader(columns, tableName, true);

    // XMLTABLE in any case writes XMLFormat with the value as given. Any other format, including
    // the XML default, writes DataModel instead.
    if (StringUtil.ifEmpty(outputItem.getAttr("XMLFormat"), "XML").toUpperCase().equals("XMLTABLE"))
      output.append("  <api:set attr=\"XMLFormat\" value=\"").append(outputItem.getAttr("XMLFormat")).append("\" />\n");
    else {
      output.append("  <api:set attr=\"DataModel\" value=\"").append(outputItem.getAttr("DataModel")).append("\" />\n");
    }
    output.append("  <api:set attr=\"PushAttributes\" value=\"").append(StringUtil.ifEmpty(outputItem.getAttr("PushAttributes"), "false").toLowerCase()).append("\" />\n");
    // With OMITURI the URI setting is left out of the script entirely.
    if (!options.contains("OMITURI")) {
      output.append("  <api:set attr=\"URI\" value=\"").append(formatUris(outputItem.getAttr("URI"))).append("\" />\n");
    }
    output.append("\n");
    // The table definition's xpath takes priority over the item's XPath attribute.
    if (!StringUtil.isEmpty(tableXPath))
      output.append("  <api:set attr=\"XPath\" value=\"").append(escapeXPath(tableXPath)).append("\" />\n");
    else {
      output.append("  <api:set attr=\"XPath\" value=\"").append(escapeXPath(outputItem.getAttr("XPath"))).append("\" />\n");
    }
    if (!StringUtil.isEmpty(parentTablePath)) {
      output.append("  <api:set attr=\"ParentTablePath\" value=\"").append(escapeXPath(parentTablePath))
        .append("\" />\n");
    }
    output.append("\n");
    writeMethodScripts(method, data, contentType);
    output.append("</api:script>");

    openOutput(tableName, writeToFile, location);
    finish(context, tableName);
  }

  private void writeHeader(Column[] columns, String tableName, boolean nonLegacy)
  {
    output.append("<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n\n");
    output.append("  <!-- See Column Definitions to specify column behavior and use XPaths to extract column values from XML. -->\n");
    output.append("  <api:info title=\"").append(escapeDouble(tableName)).append("\" desc=\"Generated schema file.\" xmlns:other=\"http://apiscript.com/ns?v1\">\n");

    output.append("    <!-- You can modify the name, type, and column size here. -->\n");
    for (Column column : columns) {
      writeColumn(column, nonLegacy);
    }
    output.append("  </api:info>\n\n");
  }

  private void writeColumn(Column column, boolean nonLegacy)
  {
    // The current mode converts names with toIdentifier, while legacy mode writes the raw column
    // name.
    String columnName = nonLegacy ? StringUtil.toIdentifier(column.getName(), false, true) : column.getName();
    output.append("    <attr").append(formatAttributeAt("ColumnName", columnName, "name"));
    output.append(formatAttributeAt("DataTypeName", IdentifierUtil.toTypeName(column.getDataType()), "xs:type"));
    // Index 0 holds the column size, 1 the precision and 2 the scale, matching the three
    // attributes written next.
    String[] sizeAttributes = ConfigParser.getSizeAttributes(column);
    output.append(formatAttributeAt("ColumnSize", sizeAttributes[0], "columnsize"));
    output.append(formatAttributeAt("precision", sizeAttributes[1], "precision"));
    output.append(formatAttributeAt("scale", sizeAttributes[2], "scale"));
    // Both branches have the same length ("true" plus two blanks, "false" plus one), so the
    // attributes that follow stay aligned.
    if (column.isReadOnly())
      output.append(" readonly=\"true\"  ");
    else {
      output.append(" readonly=\"false\" ");
    }
    if (nonLegacy) {
      // The twelve blanks equal the length of the key="true" text with its surrounding spaces,
      // keeping non-key rows aligned with key rows.
      if (column.isKey())
        output.append(" key=\"true\" ");
      else {
        output.append("            ");
      }
    }
    // Backwards compatibility reads the column's other:xPath attribute and the current mode reads
    // xPath. Both are written out as other:xPath.
    if ( backwardsCompatibility ) {
      output.append(formatAttribute("other:xPath", column.getAttribute("other:xPath")));
    } else {
      output.append(formatAttribute("other:xPath", column.getAttribute("xPath")));
    }
    output.append(formatAttribute("other:valueFormat", column.getAttribute("valueFormat")));
    if (nonLegacy) {
      output.append(formatAttributeAt("References", column.getReferences(), "references"));
    }
    output.append(" />\n");
  }

  /**
   * Emits GET, POST, MERGE and DELETE scripts, each calling operationName. Only GET carries the
   * requested method and optional body; the other three contain an api:throw with code 500.
   */
  private void writeMethodScripts(String method, String data, String contentType)
  {
    output.append("  <!-- The GET method corresponds to SELECT. Here you can override the default processing of the SELECT statement. The results of processing are pushed to the schema's output. See SELECT Execution for more information. -->\n");
    output.append("  <api:script method=\"GET\">\n");
    output.append("    <api:set attr=\"method\" value=\"").append(escapeXPath(method)).append("\"/>\n");
    // A content type is written only together with a non-empty body, so one given without data is
    // dropped.
    if (!StringUtil.isEmpty(data)) {
      if (!StringUtil.isEmpty(contentType)) {
        output.append("    <api:set attr=\"contenttype\" value=\"").append(escapeXPath(contentType)).append("\"/>\n");
      }
      // The body is XML-encoded once as element text, not doubly escaped like the attribute
      // values.
      output.append("    <api:setc attr=\"data\">").append(StringUtil.xmlEncode(data)).append("</api:setc>\n");
    }
    output.append("    <api:call op=\"").append(operationName).append("\">\n");
    output.append("      <api:push/>\n");
    output.append("    </api:call>\n");
    output.append("  </api:script>\n\n");

    output.append("  <!-- To add support for INSERTS please see the INSERT Execution page within the help for further information and examples. -->\n");
    output.append("  <api:script method=\"POST\">\n");
    output.append("    <api:set attr=\"method\" value=\"POST\"/>\n");
    output.append("    <api:call op=\"").append(operationName).append("\">\n");
    output.append("      <api:throw code=\"500\" desc=\"Inserts are not currently supported.\"/>\n");
    output.append("      <api:push/>\n");
    output.append("    </api:call>\n");
    output.append("  </api:script>\n\n");

    output.append("  <!-- To add support for UPDATES please see the UPDATE Execution page within the help for further information and examples. -->\n");
    output.append("  <api:script method=\"MERGE\">\n");
    output.append("    <api:set attr=\"method\" value=\"PUT\"/>\n");
    output.append("    <api:call op=\"").append(operationName).append("\">\n");
    output.append("      <api:throw code=\"500\" desc=\"Updates are not currently supported.\"/>\n");
    output.append("      <api:push/>\n");
    output.append("    </api:call>\n");
    output.append("  </api:script>\n\n");

    output.append("  <!-- To add support for DELETES please see the DELETE Execution page within the help for further information and examples. -->\n");
    output.append("  <api:script method=\"DELETE\">\n");
    output.append("    <api:set attr=\"method\" value=\"DELETE\"/>\n");
    output.append("    <api:call op=\"").append(operationName).append("\">\n");
    output.append("      <api:throw code=\"500\" desc=\"Deletes are not currently supported.\"/>\n");
    output.append("      <api:push/>\n");
    output.append("    </api:call>\n");
    output.append("  </api:script>\n\n");
  }

  private void finish(RSBContext context, String tableName)
    throws RSBException
  {
    // Without a stream, the script goes back to the caller through the FileData output; otherwise
    // it is written to the stream as UTF-8.
    if (outputStream == null) {
      context.setOutput("FileData", StringUtil.toFileData(output.toString()));
    } else {
      ProtectedFiles.writeString(outputStream, output.toString(), "utf-8");
    }
    context.setOutput("result", "Success");
    context.pushItem("Schema: " + tableName + ".rsd", "The schema was created.");
  }

  private String escapeDouble(String value)
  {
    if (StringUtil.isEmpty(value)) {
      return value;
    }
    // The value is encoded twice, so "&" becomes "&amp;amp;". Widths are measured on this same
    // doubly escaped form.
    return StringUtil.xmlEncode(StringUtil.xmlEncode(value));
  }

  private String escapeXPath(String value)
  {
    if (StringUtil.isEmpty(value)) {
      return value;
    }
    // Encoding runs first, then backslashes are doubled before brackets are escaped, so the
    // backslashes added for brackets are not doubled again: a[1] becomes a\[1\].
    return StringUtil.xmlEncode(value).replace("\\", "\\\\").replace("[", "\\[").replace("]", "\\]");
  }

  private String formatAttribute(String key, String value)
  {
    return formatAttributeAt(key, value, key);
  }

  /**
   * Writes one padded attribute so the same attribute starts at the same column on every attr
   * line. The width is the longest escaped value recorded for the key, and the value is escaped
   * the same way it was measured.
   */
  private String formatAttributeAt(String key, String value, String attributeName)
  {
    int width = ((Integer)columnWidths.get(key)).intValue();
    // Zero means no column had a value for this key, so the attribute is left out of every row.
    if (width == 0) {
      return "";
    }
    StringBuilder attribute = new StringBuilder(" ");

    int valueLength = 0;

    String escapedValue = escapeDouble(value);
    if (!StringUtil.isEmpty(escapedValue)) {
      if (key.length() > 0) {
        attribute.append(attributeName).append("=\"").append(escapedValue).append("\"");
      }
      valueLength = escapedValue.length();
    }
    else {
      // A missing value is replaced by blanks as wide as the whole name="..." text, where the
      // equals sign and two quotes add 3. With width 8 and name "name", that gives 15 blanks plus
      // the leading space, 16 characters, the same as a present value "customer".
      width += attributeName.length() + 3;
    }
    // Pads after the value up to the widest value, so with width 8 the value "id" gets six
    // trailing blanks.
    for (int k = valueLength; k < width; k++) {
      attribute.append(" ");
    }
    return attribute.toString();
  }

  private String formatUris(String uriList)
  {
    // URIs are split on the inherited uriSeparator and rejoined with commas.
    String[] splitUris = StringUtil.split(uriList, uriSeparator);
    StringBuilder joined = new StringBuilder();
    for (int i = 0; i < splitUris.length; i++) {
      if (i > 0) {
        joined.append(",");
      }
      if (ItemHelper.isLocalPath(splitUris[i])) {
        joined.append(splitUris[i].replace("\\", "/"));
      }
      else if (splitUris[i].startsWith("file://")) {
        joined.append("file://").append(StringUtil.encodeUri(splitUris[i].substring(7)));
      }
      else {
        joined.append(StringUtil.encodeUri(splitUris[i]));
      }
    }
    // The joined list goes through escapeXPath, so it is XML-encoded and its backslashes and
    // brackets are escaped.
    return escapeXPath(joined.toString());
  }

  private void openOutput(String tableName, boolean writeToFile, String location)
    throws RSBException
  {
    // FileName overrides the default name, which is the table name as an identifier plus ".rsd",
    // resolved against location.
    String filePath = StringUtil.combinePath(location, StringUtil.ifEmpty(outputItem.getAttr("FileName"), StringUtil.toIdentifier(tableName, false, true) + ".rsd"));

    if (writeToFile) {
      // Names that resolve outside the Location folder, for example through .. segments, are
      // rejected before any file is opened.
      if (!isInsideFolder(location, filePath)) {
        throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683, StringUtil.format("The file name must refer to a file inside the folder specified by the connection property '{0}'.", "Location")));
      }
      outputStream = ProtectedFiles.openOutput(context, filePath, 2, false);
    }
    else
      outputStream = ((OutputStream)context.getObject("stream:FileStream"));
  }

  private boolean isInsideFolder(String folder, String path)
  {
    try {
      // Canonical paths resolve . and .. segments and symbolic links before the comparison.
      String base = new File(folder).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      // The trailing separator stops a sibling such as /data/schemas2 from matching /data/schemas,
      // and it also rejects a path equal to the folder itself.
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.startsWith(prefix);
    } catch (IOException e) {
      // A path that cannot be resolved counts as outside the folder.
      return false;
    }
  }

  private void validateLocation(boolean writeToFile, String location)
    throws RSBException
  {
    // Location and the diskio feature are checked only when writing to disk; returning the text
    // through the context needs neither.
    if (writeToFile)
    {
      if (StringUtil.isEmpty(location)) {
        throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683, StringUtil.format("The connection property '{0}' must be specified.", "Location")));
      }

      connection.requireFeature("diskio", "CreateSchema");
    }
  }

  @Override
  public String info()
  {
    return "";
  }

  private void validateItem(RSBItem item, boolean nonLegacy)
    throws RSBException
  {
    String uri = item.getAttr("uri");
    if (StringUtil.isEmpty(uri)) {
      throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683, "A URI must be specified using the connection property or procedure parameter."));
    }


    // A URI is required in both modes, but an XPath only in legacy mode.
    if ((!nonLegacy) && (StringUtil.isEmpty(item.getAttr("xpath")))) {
      throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683, "When BackwardsCompatibilityMode=true, XPath must be specified using the connection property or procedure parameter."));
    }
  }

  @Override
  public void fireItem(RSBItem item)
    throws RSBException
  {
    // Items accumulate in arrival order for the lifetime of this object.
    items.add(item);
  }

  private Column[] buildColumns(String tableName) throws RSBException {
    // The connection must be an HttpConnection or this cast throws; the collected rows become the
    // table's columns here.
    Column[] columns = new ScriptMetadataConnection((HttpConnection) connection, null).buildColumns(tableName, items, false);
    if (columns.length == 0) {
      throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, "No columns were able to be identified when generating the schema.  Please ensure the URI maps to a valid JSON document and that the JSONPath is correct."));
    }
    return columns;
  }

  private void writeColumnMetadata(Column[] columns) throws RSBException {
    for (Column column : columns) {
      // Every key gets an entry even when its values are null, which formatAttributeAt relies on.
      recordWidth("ColumnName", column.getName());
      recordWidth("DataTypeName", IdentifierUtil.toTypeName(column.getDataType()));
      recordWidth("ColumnSize", column.getColumnSize() + "");
      recordWidth("precision", column.getPrecision() + "");
      recordWidth("scale", column.getScale() + "");
      if ( backwardsCompatibility ) {
        recordWidth("other:xPath", column.getAttribute("other:xpath"));
      } else {
        recordWidth("other:xPath", column.getAttribute("xpath"));
      }
      recordWidth("other:valueFormat", column.getAttribute("valueFormat"));
      recordWidth("References", column.getReferences());
    }
  }

  /**
   * Keeps the largest doubly escaped length per key; "a&b" counts as 11 because it is measured as
   * a&amp;amp;b.
   */
  private void recordWidth(String key, String value) {
    if (!columnWidths.containsKey(key)) {
      // The key is registered before the null check, so a key whose values are all null still maps
      // to 0.
      columnWidths.put(key, Integer.valueOf(0));
    }

    if (value == null) {
      return;
    }
    int width = escapeDouble(value).length();
    if (width > ((Integer)columnWidths.get(key)).intValue())
      columnWidths.put(key, Integer.valueOf(width));
  }
}
