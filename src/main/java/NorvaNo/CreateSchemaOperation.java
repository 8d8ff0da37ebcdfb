/*
 * Builds a schema definition for one table on the current connection and sends it to a stream, to
 * an output value or to a file. It reads the table's columns while two connection properties are
 * set for that read only. It then collects the columns that belong to that table and picks the
 * operation names from the AggregateFiles setting. Everything is passed to
 * ConfigParser.generateSchema.
 */
package NorvaNo;

import java.io.OutputStream;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

public class CreateSchemaOperation extends BaseOperation implements
    RSBOperation {

  @Override
  public void exec(RSBContext context) throws RSBException {
    prepare(context);
    Connection2 conn = (Connection2) context.getObject("connection");
    conn.checkFeature("createschema", "CreateSchema");
    OutputStream ostreamResult = (OutputStream) context
        .getObject("stream:FileStream");
    String table = context.getInput("TableName");
    String filePath = context.getInput("FileName");
    // Writing to a named file also needs the diskio feature; when no file name is given, only the
    // createschema feature is checked.
    if (!StringUtil.isNullOrEmpty(filePath))
      conn.checkFeature("diskio",
          "CreateSchema");
    try {
      // These values are only meant to be in effect while the column schema is read below, and
      // they are set back to false and empty right after it.
      conn.setProperty("_ignore_generateschemafiles", "true");
      conn.setProperty("_TableName", table);
    } catch (Exception e) {
      throw ExceptionHelper
          .wrapWithMessage(e,
              ExceptionHelper.format("Cannot create schema. {0}",
                  StringUtil.getMessage(e)));
    }
    ResultTable columnsTable = ConfigParser.getTableSchema(conn, conn.getCatalog(),
        conn.getSchema(), table, true, true);
    ColumnList pseudoColumns = findMatchingColumns(conn, table);
    try {
      conn.setProperty("_ignore_generateschemafiles", "false");
      conn.setProperty("_TableName", "");
    } catch (Exception e) {
      throw ExceptionHelper
          .wrapWithMessage(e,
              ExceptionHelper.format("Cannot create schema. {0}",
                  StringUtil.getMessage(e)));
    }
    String getTable = "csvproviderGet";
    String addTable = null;
    String mergeTable = null;
    String deleteTable = null;
    // With AggregateFiles true, only the get name is set and add, merge and delete stay null;
    // otherwise get stays csvproviderGet and all three are filled in.
    if (StringUtil.parseBoolean(conn.getProperty("AggregateFiles"), false)) {
      getTable = "csvproviderCSVOPTIONSWRAPPER";
    } else {
      addTable = "csvproviderAdd";
      mergeTable = "csvproviderMerge";
      deleteTable = "csvproviderDelete";
    }
    String schema = ConfigParser.generateSchema(columnsTable, pseudoColumns
        .getColumns(), null, getTable, addTable,
        mergeTable, deleteTable, null, StringUtil
        .parseBoolean(conn.getProperty("UseSimpleNames"), false));
    // Output goes to the supplied stream if there is one; otherwise to the FileData output when no
    // FileName was given; otherwise to the named file.
    if (ostreamResult != null)
      try {
        ostreamResult.write(StringUtil.toUtf8Bytes(schema));
      } catch (Exception e) {
        // hide
      }
    else if (StringUtil.isNullOrEmpty(filePath))
      context.setOutput("FileData", StringUtil.toOutputValue(schema));
    else
      ProtectedFiles.writeString(context, schema, filePath, 2, false);
    context.setOutput("result", "success");
    context.pushItem();
  }

  /**
   * Keeps each column whose table name equals the requested table ignoring case, and skips one
   * whose name and qualifier are already listed; for table "Orders", a column of table "ORDERS" is
   * added once.
   */
  private ColumnList findMatchingColumns(Connection2 jc, String table)
      throws RSBException {
    ColumnList list = new ColumnList();
    String column = table.toLowerCase();
    for (Column col : ConfigParser.getColumns(jc, table)) {
      if (col.getTableName().toLowerCase().equals(column) && !list.contains(col.getColumnName(), col.getQualifier()))
        list.add(col);
    }
    return list;
  }

  @Override
  public String info() {
    return "";
  }
}
