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

/**
 * This collects table metadata items through fireItem, derives columns, and writes an API script
 * schema. The script is written to a file under Location or to the context stream.
 */
public class SchemaGenerator extends XmlRequestHandler implements RSBCallback, RSBOperation {
  protected String operationName = "xmlproviderGet";
  private static final String[] ATTRIBUTE_NAMES = new String[]{"ColumnName", "DataTypeName", "References", "other:xPath", "other:valueFormat"};

  private ArrayList<RSBItem> items = new ArrayList<>();
  /**
   * This holds the widest escaped value per attribute name. It is filled before any column is
   * written so that attributes line up across rows.
   */
  private HashMap<String, Integer> columnWidths = new HashMap<>();
  private StringBuilder output = new StringBuilder();
  private OutputStream outputStream;
  private boolean backwardsCompatibility;

  @Override
  public void exec(RSBContext context) throws RSBException {
    // initialize must run first because the feature checks and attribute reads below depend on
    // connection and outputItem.
    initialize(context);
    connection.requireFeature("createschema", "CreateSchema");
    backwardsCompatibility = StringUtil.toBoolean(outputItem.getAttr("BackwardsCompatibilityMode"), false);
    try {
      if ( backwardsCompatibility )
        generateLegacy( context );
      else
        generate( context );
    }
    finally {
      // The stream is closed on both success and failure, and close errors are ignored so they
      // cannot mask the original exception.
      if ( outputStream != null ) {
        try {
          outputStream.close();
        } catch (Exception localException) {}
      }
    }
  }

  public void generateLegacy(RSBContext context) throws RSBException {
    // Legacy mode also requires XPath, because the columns are relative to RepeatElement.
    validateItem(outputItem, false);

    String str1 = StringUtil.ifEmpty(outputItem.getAttr("Method"), "GET").toUpperCase();
    String str2 = outputItem.getAttr("Data");
    String str3 = outputItem.getAttr("ContentType");
    String str4 = outputItem.getAttr("TableName");
    boolean bool1 = StringUtil.toBoolean(outputItem.getAttr("WriteToFile"), true);

    String str5 = connection.getLocation();
    validateLocation(bool1, str5);

    outputItem.setAttr("table", str4);
    // The metadata call feeds this.fireItem, so items must be filled before buildColumns runs.
    context.call(new TableMetadataOperation(), outputItem, this);
    Column[] arrayOfColumn = buildColumns(str4);
    // Widths must be recorded before writeHeader, otherwise formatAttributeAt finds no entry for
    // the key.
    writeColumnMetadata(arrayOfColumn);
    writeHeader(arrayOfColumn, str4, false);

    output.append("  <api:set attr=\"uri\" value=\"").append(formatUris(outputItem.getAttr("URI"))).append("\" />\n\n");
    output.append("  <!-- Column XPaths are relative to a RepeatElement that splits the XML into rows. -->\n");
    output.append("  <api:set attr=\"RepeatElement\" value=\"").append(escapeXPath(outputItem.getAttr("XPath"))).append("\" />\n\n");
    writeMethodScripts(str1, str2, str3);
    output.append("</api:script>");

    // The output is opened only after the script text is complete, so a build failure never
    // creates an empty file.
    openOutput(str4, bool1, str5);
    finish(context, str4);
  }

  public void generate(RSBContext context) throws RSBException {
    validateItem(outputItem, true);
    String str1 = StringUtil.ifEmpty(outputItem.getAttr("Method"), "GET").toUpperCase();
    String str2 = outputItem.getAttr("Data");
    String str3 = outputItem.getAttr("ContentType");
    String str4 = outputItem.getAttr("TableName");
    boolean bool1 = StringUtil.toBoolean(outputItem.getAttr("WriteToFile"), true);

    String str5 = connection.getLocation();
    validateLocation(bool1, str5);

    outputItem.setAttr("table", str4);
    ArrayList localArrayList = new ArrayList<>();
    // Options are compared in upper case, so "omituri" and "OMITURI" are equivalent. An empty
    // option string yields no flags.
    String[] arrayOfString = StringUtil.split(StringUtil.ifEmpty(outputItem.getAttr("generateschemaoptions"), "").toUpperCase(), ",");
    int i = 0;
    for (i = 0; i < arrayOfString.length; i++)
      localArrayList.add(arrayOfString[i]);
    if (localArrayList.contains("XPATHOUTPUTPREFIX")) {
      outputItem.setAttr("xpathoutputprefix", "true");
    }
    context.call(new TableMetadataOperation(), outputItem, this);
    Column[] arrayOfColumn = buildColumns(str4);
    writeColumnMetadata(arrayOfColumn);

    String str6 = null;
    String str7 = null;
    try {
      // Lookup failures are swallowed, and the code then falls back to the item's XPath with no
      // ParentTablePath.
      ResultTable localResultTable = ConfigParser.getTable(context, str4, false);
      str6 = localResultTable.get("xpath");
      str7 = localResultTable.get("parenttablepath");
    } catch (Exception localException) {}
    writeHeader(arrayOfColumn, str4, true);

    if (StringUtil.ifEmpty(outputItem.getAttr("XMLFormat"), "XML").toUpperCase().equals("XMLTABLE"))
      output.append("  <api:set attr=\"XMLFormat\" value=\"").append(outputItem.getAttr("XMLFormat")).append("\" />\n");
    else {
      output.append("  <api:set attr=\"DataModel\" value=\"").append(outputItem.getAttr("DataModel")).append("\" />\n");
    }
    output.append("  <api:set attr=\"PushAttributes\" value=\"").append(StringUtil.ifEmpty(outputItem.getAttr("PushAttributes"), "false").toLowerCase()).append("\" />\n");
    if (!localArrayList.contains("OMITURI")) {
      output.append("  <api:set attr=\"URI\" value=\"").append(formatUris(outputItem.getAttr("URI"))).append("\" />\n");
    }
    output.append("\n");
    if (!StringUtil.isEmpty(str6))
      output.append("  <api:set attr=\"XPath\" value=\"").append(escapeXPath(str6)).append("\" />\n");
    else {
      output.append("  <api:set attr=\"XPath\" value=\"").append(escapeXPath(outputItem.getAttr("XPath"))).append("\" />\n");
    }
    if (!StringUtil.isEmpty(str7)) {
      output.append("  <api:set attr=\"ParentTablePath\" value=\"").append(escapeXPath(str7))
        .append("\" />\n");
    }
    output.append("\n");
    writeMethodScripts(str1, str2, str3);
    output.append("</api:script>");

    openOutput(str4, bool1, str5);
    finish(context, str4);
  }

  private void writeHeader(Column[] paramArrayOfColumn, String paramString, boolean paramBoolean)
  {
    output.append("<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n\n");
    output.append("  <!-- See Column Definitions to specify column behavior and use XPaths to extract column values from XML. -->\n");
    output.append("  <api:info title=\"").append(escapeDouble(paramString)).append("\" desc=\"Generated schema file.\" xmlns:other=\"http://apiscript.com/ns?v1\">\n");

    output.append("    <!-- You can modify the name, type, and column size here. -->\n");
    for (Column localColumn : paramArrayOfColumn) {
      writeColumn(localColumn, paramBoolean);
    }
    output.append("  </api:info>\n\n");
  }

  private void writeColumn(Column paramColumn, boolean paramBoolean)
  {
    // In non-legacy mode column names are turned into identifiers, while legacy mode keeps the raw
    // names.
    String str1 = paramBoolean ? StringUtil.toIdentifier(paramColumn.getName(), false, true) : paramColumn.getName();
    output.append("    <attr").append(formatAttributeAt("ColumnName", str1, "name"));
    output.append(formatAttributeAt("DataTypeName", IdentifierUtil.toTypeName(paramColumn.getDataType()), "xs:type"));
    String[] arrayOfString = ConfigParser.getSizeAttributes(paramColumn);
    output.append(formatAttributeAt("ColumnSize", arrayOfString[0], "columnsize"));
    output.append(formatAttributeAt("precision", arrayOfString[1], "precision"));
    output.append(formatAttributeAt("scale", arrayOfString[2], "scale"));
    if (paramColumn.isReadOnly())
      output.append(" readonly=\"true\"  ");
    else {
      output.append(" readonly=\"false\" ");
    }
    if (paramBoolean) {
      if (paramColumn.isKey())
        output.append(" key=\"true\" ");
      else {
        // The padding keeps later attributes aligned when a column is not a key.
        output.append("            ");
      }
    }
    if ( backwardsCompatibility ) {
      // Legacy columns carry "other:xPath" and newer ones carry "xPath". Widths are recorded under
      // the same split.
      output.append(formatAttribute("other:xPath", paramColumn.getAttribute("other:xPath")));
    } else {
      output.append(formatAttribute("other:xPath", paramColumn.getAttribute("xPath")));
    }
    output.append(formatAttribute("other:valueFormat", paramColumn.getAttribute("valueFormat")));
    if (paramBoolean) {
      output.append(formatAttributeAt("References", paramColumn.getReferences(), "references"));
    }
    output.append(" />\n");
  }

  private void writeMethodScripts(String paramString1, String paramString2, String paramString3)
  {
    output.append("  <!-- The GET method corresponds to SELECT. Here you can override the default processing of the SELECT statement. The results of processing are pushed to the schema's output. See SELECT Execution for more information. -->\n");
    output.append("  <api:script method=\"GET\">\n");
    output.append("    <api:set attr=\"method\" value=\"").append(escapeXPath(paramString1)).append("\"/>\n");
    if (!StringUtil.isEmpty(paramString2)) {
      if (!StringUtil.isEmpty(paramString3)) {
        output.append("    <api:set attr=\"contenttype\" value=\"").append(escapeXPath(paramString3)).append("\"/>\n");
      }
      output.append("    <api:setc attr=\"data\">").append(StringUtil.xmlEncode(paramString2)).append("</api:setc>\n");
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

  private void finish(RSBContext paramRSBContext, String paramString)
    throws RSBException
  {
    if (outputStream == null) {
      paramRSBContext.setOutput("FileData", StringUtil.toFileData(output.toString()));
    } else {
      ProtectedFiles.writeString(outputStream, output.toString(), "utf-8");
    }
    paramRSBContext.setOutput("result", "Success");
    paramRSBContext.pushItem("Schema: " + paramString + ".rsd", "The schema was created.");
  }

  private String escapeDouble(String paramString)
  {
    if (StringUtil.isEmpty(paramString)) {
      return paramString;
    }
    // The value is encoded twice, so "&" becomes "&amp;amp;". Widths are measured on this same
    // doubly escaped form.
    return StringUtil.xmlEncode(StringUtil.xmlEncode(paramString));
  }

  private String escapeXPath(String paramString)
  {
    if (StringUtil.isEmpty(paramString)) {
      return paramString;
    }
    // XML encoding runs first, and then backslashes and brackets are escaped. The backslash is
    // replaced before the brackets so the added escapes are not doubled.
    return StringUtil.xmlEncode(paramString).replace("\\", "\\\\").replace("[", "\\[").replace("]", "\\]");
  }

  private String formatAttribute(String paramString1, String paramString2)
  {
    return formatAttributeAt(paramString1, paramString2, paramString1);
  }

  private String formatAttributeAt(String paramString1, String paramString2, String paramString3)
  {
    // The key must already be recorded by recordWidth, otherwise the unboxing throws. A width of 0
    // means every value for that attribute was empty, and the attribute is dropped.
    int i = ((Integer)columnWidths.get(paramString1)).intValue();
    if (i == 0) {
      return "";
    }
    StringBuilder localStringBuilder = new StringBuilder(" ");

    int j = 0;

    String str2 = escapeDouble(paramString2);
    if (!StringUtil.isEmpty(str2)) {
      if (paramString1.length() > 0) {
        localStringBuilder.append(paramString3).append("=\"").append(str2).append("\"");
      }
      j = str2.length();
    }
    else {
      // When the value is empty, the padding also covers the missing name="" text (name plus three
      // characters). For example, width 5 and name "scale" give 13 spaces.
      i += paramString3.length() + 3;
    }
    // Padding fills out to the recorded width. For example, a value of length 3 against width 7
    // adds 4 spaces after the attribute.
    for (int k = j; k < i; k++) {
      localStringBuilder.append(" ");
    }
    return localStringBuilder.toString();
  }

  private String formatUris(String paramString)
  {
    String[] arrayOfString = StringUtil.split(paramString, uriSeparator);
    StringBuilder localStringBuilder = new StringBuilder();
    for (int i = 0; i < arrayOfString.length; i++) {
      // The URIs are split on uriSeparator and rejoined with commas.
      if (i > 0) {
        localStringBuilder.append(",");
      }
      if (ItemHelper.isLocalPath(arrayOfString[i])) {
        // Local paths are not URI-encoded, and only their backslashes are turned into forward
        // slashes.
        localStringBuilder.append(arrayOfString[i].replace("\\", "/"));
      }
      else if (arrayOfString[i].startsWith("file://")) {
        localStringBuilder.append("file://").append(StringUtil.encodeUri(arrayOfString[i].substring(7)));
      }
      else {
        localStringBuilder.append(StringUtil.encodeUri(arrayOfString[i]));
      }
    }
    return escapeXPath(localStringBuilder.toString());
  }

  private void openOutput(String paramString1, boolean paramBoolean, String paramString2)
    throws RSBException
  {
    // The default file name is the table name as an identifier plus ".rsd". A given FileName is
    // resolved against Location.
    String str = StringUtil.combinePath(paramString2, StringUtil.ifEmpty(outputItem.getAttr("FileName"), StringUtil.toIdentifier(paramString1, false, true) + ".rsd"));

    if (paramBoolean) {
      // Canonical paths are compared so that ".." or links cannot place the file outside Location.
      if (!isInsideFolder(paramString2, str)) {
        throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683, StringUtil.format("The file name must refer to a file inside the folder specified by the connection property '{0}'.", "Location")));
      }
      outputStream = ProtectedFiles.openOutput(context, str, 2, false);
    }
    else
      outputStream = ((OutputStream)context.getObject("stream:FileStream"));
  }

  private boolean isInsideFolder(String folder, String path)
  {
    try {
      String base = new File(folder).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      // A trailing separator is added so that a sibling such as "/data2" does not match the folder
      // "/data".
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.startsWith(prefix);
    } catch (IOException e) {
      // A path that cannot be resolved is treated as outside the folder.
      return false;
    }
  }

  private void validateLocation(boolean paramBoolean, String paramString)
    throws RSBException
  {
    // Location and the disk I/O feature are needed only when writing to a file.
    if (paramBoolean)
    {
      if (StringUtil.isEmpty(paramString)) {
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

  private void validateItem(RSBItem paramRSBItem, boolean paramBoolean)
    throws RSBException
  {
    String str = paramRSBItem.getAttr("uri");
    if (StringUtil.isEmpty(str)) {
      throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683, "A URI must be specified using the connection property or procedure parameter."));
    }


    if ((!paramBoolean) && (StringUtil.isEmpty(paramRSBItem.getAttr("xpath")))) {
      throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683, "When BackwardsCompatibilityMode=true, XPath must be specified using the connection property or procedure parameter."));
    }
  }

  @Override
  public void fireItem(RSBItem paramRSBItem)
    throws RSBException
  {
    items.add(paramRSBItem);
  }

  private Column[] buildColumns(String paramString) throws RSBException {
    Column[] arrayOfColumn = new ScriptMetadataConnection((HttpConnection) connection, null).buildColumns(paramString, items, false);
    // Zero columns is an error, so no empty schema is ever written.
    if (arrayOfColumn.length == 0) {
      throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, "No columns were able to be identified when generating the schema.  Please ensure the URI maps to a valid JSON document and that the JSONPath is correct."));
    }
    return arrayOfColumn;
  }

  private void writeColumnMetadata(Column[] paramArrayOfColumn) throws RSBException {
    for (Column localColumn : paramArrayOfColumn) {
      recordWidth("ColumnName", localColumn.getName());
      recordWidth("DataTypeName", IdentifierUtil.toTypeName(localColumn.getDataType()));
      recordWidth("ColumnSize", localColumn.getColumnSize() + "");
      recordWidth("precision", localColumn.getPrecision() + "");
      recordWidth("scale", localColumn.getScale() + "");
      if ( backwardsCompatibility ) {
        recordWidth("other:xPath", localColumn.getAttribute("other:xpath"));
      } else {
        recordWidth("other:xPath", localColumn.getAttribute("xpath"));
      }
      recordWidth("other:valueFormat", localColumn.getAttribute("valueFormat"));
      recordWidth("References", localColumn.getReferences());
    }
  }

  private void recordWidth(String paramString1, String paramString2) {
    // The key is registered at 0 even for null values, so formatAttributeAt can always look it up.
    if (!columnWidths.containsKey(paramString1)) {
      columnWidths.put(paramString1, Integer.valueOf(0));
    }

    if (paramString2 == null) {
      return;
    }
    int i = escapeDouble(paramString2).length();
    if (i > ((Integer)columnWidths.get(paramString1)).intValue())
      columnWidths.put(paramString1, Integer.valueOf(i));
  }
}
