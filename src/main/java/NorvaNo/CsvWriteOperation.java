/*
 * Applies an INSERT, UPDATE or DELETE statement to delimited text output. exec takes the
 * connection and the statement from the context, or parses the query input. It then loads column
 * metadata, resolves the input and output stream URIs, and calls prepareOutput, which initializes
 * the writer and fills items through fetchItems. The rows are then appended, rewritten by keyField
 * or deleted. Afterwards the writer is closed and writeRowsToTable records each row in the
 * connection's table store when a table key exists. finish commits the writer.
 */
package NorvaNo;

import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class CsvWriteOperation implements RSBOperation {
  protected SqlStatement query;
  /**
   * Rows affected by the statement, one attribute per column; filled by fetchItems and marked with
   * Success by writeRowsToTable.
   */
  private RSBItem[] items = null;
  private String tableKey = null;
  private DelimitedTextProcessor writer;
  private Connection2 connection;
  /**
   * Column that identifies rows for UPDATE and DELETE: the primary key, or the column named in the
   * WHERE comparison.
   */
  private String keyField;
  private Column[] columns = null;
  private ArrayList<String> headerNames = null;

  /**
   * Fixed column lengths for the writer; exec reads this once, when it creates the writer.
   */
  private int[] indexes = null;
  private int partSize = -1;
  private boolean hideRowNumber = false;

  private boolean refreshHeaders = false;

  @Override
  public void exec(RSBContext context) throws RSBException {
    connection = (Connection2) context.getObject("connection");
    connection.setOption("diskio", "CSVWrite");
    writer = new DelimitedTextProcessor();
    writer.setFixedLengths(indexes);

    partSize = StringUtil.toInt(context.getInput("PartSize"), partSize);
    hideRowNumber = StringUtil.toBoolean(context.getInput("HideRowNumber"), false);
    // Copy the input item's attributes into a new item, with the connection's CSV settings (HDR,
    // FMT ...) for the inputs the script did not set.
    RSBItem csvItem = context.createItem();
    StringUtil.copyItem(context.getInputItem(), csvItem, false);
    ItemPropertyMerger.applyConfig(context, connection, csvItem);
    // HDR defaults to false here, so column metadata is read from the table only when HDR is set
    // explicitly; the later setAttr defaults it to true for the writer.
    boolean hdr = StringUtil.toBoolean(csvItem.getAttr("HDR"), false);
    // A statement object in the context takes priority over parsing the query input.
    Object recievedObject = context.getObject("query");
    if (recievedObject != null) {
      query = (SqlStatement) recievedObject;
    } else {
      try {
        query = SqlStatement.parse(context.getInput("query"));
      } catch (Exception ex) {
        throw ExceptionHelper.asRsbExceptionDefault(ex);
      }
    }
    ClauseBase stm = query.getStatement();

    loadColumnInfo(context, hdr, stm);

    csvItem.setAttr("HDR", StringUtil.toBoolean(csvItem.getAttr("HDR"), true) + "");
    // Statements other than INSERT read from the table's own stream.
    if (query.getType() != StatementType.INSERT && StringUtil.isEmpty(csvItem.getAttr("InputStreamURI")))
      csvItem.setAttr("InputStreamURI", ConfigParser.buildUri(csvItem, stm.getTableName()));
    // INSERT appends to the table's own URI; other statements write to a separate <table>_target
    // URI unless OutputStreamURI is already set.
    if (query.getType() == StatementType.INSERT) {
      if (StringUtil.isEmpty(csvItem.getAttr("OutputStreamURI")))
        csvItem.setAttr("OutputStreamURI", ConfigParser.buildUri(csvItem, stm.getTableName()));
    } else if (StringUtil.isEmpty(csvItem.getAttr("OutputStreamURI"))) {
      csvItem.setAttr("OutputStreamURI", ConfigParser.buildUri(csvItem, stm.getTableName() + "_target"));
    }
    prepareOutput(context, csvItem);
    // Dispatch is by statement class; any statement other than INSERT, UPDATE or DELETE raises
    // error code 393220.
    try {
      if (stm instanceof InsertStatement) {
        writeRows();
      } else if (stm instanceof UpdateStatement) {
        writeValuesWithMeta();
      } else if (stm instanceof DeleteStatement) {
        writeValues();
      } else {
        throw ExceptionHelper.newDataExceptionDefault(new ErrorDetail.Builder().formatMessage("Support for `{0}` is unavailable.", ConfigParser.typeName(query.getType()))
            .code(393220).build());
      }

      // Without a table key no per-row results are stored, so one output item reports a single
      // affected row.
      if (StringUtil.isEmpty(tableKey)) {
        context.getOutputItem().setAttr("@affectedrows", "1");
        context.pushItem();
      }
    } catch (IOException ex) {
      throw ExceptionHelper.wrapException(ex, new ErrorDetail.Builder().formatMessage("An Input/Output exception has happened: {0}", StringUtil.exceptionText(ex)).build());
    } finally {
      writer.close();
      writeRowsToTable(tableKey, connection, items, context);
    }
  }

  /**
   * Builds one Column per reference from its SQL type, name and alias, with a fixed size of 2000;
   * any failure is rethrown as an RSBException.
   */
  public static Column[] createColumns(CloneableList<ColumnRef> colRefs) throws RSBException {
    Column[] cols = new Column[colRefs.size()];
    try {
      for (int i = 0; i < colRefs.size(); i++) {
        ColumnRef colRef = colRefs.get(i);
        int type = colRef.getDataType().getSqlType();
        String name = colRef.getName();
        String alias = colRef.getAlias();
        cols[i] = (new Column(name, alias, type, 2000));
      }
    } catch (Exception e) {
      throw ExceptionHelper.asRsbExceptionDefault(e);
    }
    return cols;
  }

  /**
   * Must run before the write methods, since it sets tableKey and items; any failure while
   * fetching is wrapped with a message about row keys.
   */
  public void prepareOutput(RSBContext context, RSBItem xmlItem) throws RSBException {
    writer.initialize(xmlItem);
    writer.setContext(context);

    ClauseBase stm = query.getStatement();
    tableKey = ConfigParser.getTableKey(stm);
    try {
      fetchItems(context, stm);
    } catch (Exception ex) {
      throw ExceptionHelper.wrapException(ex,
          new ErrorDetail.Builder().formatMessage("Could not get the Keys of the rows which will be modified. {0}", StringUtil.exceptionText(ex)).build());
    }
  }

  /**
   * Loads the rows of the table identified by tableKey into items.
   * When no rows exist, a single item is built from the statement's condition and column values.
   *
   * @throws Exception
   */
  private void fetchItems(RSBContext context, ClauseBase stm) throws Exception {
    items = queryItems(context, connection, query, new ColumnList(columns), tableKey);
    if (items.length > 0) {
      if ((stm instanceof InsertStatement)) {
        return;
      } else {
        // UPDATE and DELETE on existing rows match by the first primary key column, and fail when
        // there is none.
        keyField = findPrimaryKey(context.getInput("table"));
      }
    } else {
      SqlCondition condition = stm.getWhereCondition();
      // With no rows and no WHERE, a non-INSERT leaves items empty, so nothing is updated or
      // deleted.
      if (condition == null && query.getType() != StatementType.INSERT)
        return;
      // the rows a WHERE other than key = value matches were read into the table store: none matched
      if (condition != null && connection.getTableStore().tableExists(tableKey))
        return;
      RSBItem inserted = context.createItem();
      inserted.useVectorItem(true);
      // The condition is cast to Comparison, so a WHERE that is not a single comparison fails with
      // a ClassCastException.
      if (condition != null) {
        AbstractQueryNode left = ((Comparison) condition).getLeft();
        AbstractQueryNode right = ((Comparison) condition).getRight();
        if (left instanceof ColumnReference && right instanceof ColumnReference)
          return;
        // Puts the column on the right and the value on the left. For WHERE id = 5 the sides swap,
        // keyField becomes id and the item gets id=5. For WHERE 5 = id they are already in place.
        if (left instanceof ColumnRef) {
          AbstractQueryNode t = left;
          left = right;
          right = t;
        }
        String fieldK = ((ColumnRef) right).getName();
        keyField = fieldK;
        inserted.setAttr(fieldK, left.getDataType().getString(""));
      }
      // Each INSERT column or UPDATE assignment that has an expression adds its value to the
      // single built item.
      CloneableList<ColumnRef> list = columnsOf(stm);
      if (list != null && list.size() > 0) {
        for (ColumnRef col : list) {
          if (col.getExpression() != null)
            inserted.setAttr(col.getName(), col.getExpression().getDataType().getString(""));
        }
      }
      items = new RSBItem[] {inserted};
    }
  }

  /**
   * Opens the table named by the descriptor in uri and turns each row into a vector item with one
   * string attribute per mapped column. A table with zero rows yields an empty array.
   */
  public static RSBItem[] queryItems(RSBContext context, Connection2 connection, SqlStatement query, ColumnList allColumns, String uri)
      throws RSBException {
    RSBItem[] items = new RSBItem[0];
    RowSet result;
    try {
      String tableName = ItemDescriptor.parse(uri).getName();
      result = connection.getTableStore().openTable(tableName);
    } catch (Exception ex) {
      throw ExceptionHelper.asRsbExceptionDefault(ex);
    }
    // result.hasNext() can end the loop early; items is then trimmed to the rows actually read.
    if (result.getRowCount() > 0) {
      RowMapper rowmapper = new RowMapper(result, query, allColumns, connection);
      items = new RSBItem[result.getRowCount()];
      int i = 0;
      for (; i < result.getRowCount() && result.hasNext(); i++) {
        RSBItem inserted = context.createItem();
        inserted.useVectorItem(true);
        for (int l = 0; l < rowmapper.indexes.length; l++) {
          inserted.setAttr(rowmapper.columns[l].getName(), result.asString(result.getValue(rowmapper.indexes[l])));
        }
        items[i] = inserted;
      }
      if (i < items.length)
        items = Arrays.copyOf(items, i);

    }
    return items;
  }

  /**
   * Returns the first column flagged as primary key; inputTable appears only in the error message.
   */
  private String findPrimaryKey(String inputTable) throws RSBException {
    for (Column column : columns) {
      if (column.isPrimaryKey()) {
        return column.getName();
      }
    }
    throw ExceptionHelper.newException(new ErrorDetail("Could not find a Primary Key in table `" + inputTable + "`."));
  }

  /**
   * Does nothing if exec never created a writer.
   */
  public void finish(RSBContext context) throws RSBException {
    if (writer == null) {
      return;
    }
    writer.commit();
  }

  private void writeRows() throws RSBException {
    if (writer == null) {
      return;
    }
    // Header names and row values share the same RowNumber filter, so each value lines up with its
    // header.
    ArrayList<String> columnNames = getHeaderNames();
    for (RSBItem row : items) {
      writer.insert(columnNames, buildRowValues(row));
    }
  }

  private void writeValues() throws RSBException, IOException {
    if (writer == null) {
      return;
    }
    writer.delete(keyField, collectKeyValues());
  }

  private void writeValuesWithMeta() throws RSBException, IOException {
    if (writer == null) {
      return;
    }
    writer.update(keyField, collectKeyValues(), collectRowMeta());
  }

  /**
   * Columns come from the statement when HDR is off or when a flag cached for this database and
   * queryid (default 0) is set; otherwise they are read from the table. A failed lookup falls back
   * to the statement columns and sets the flag, so later runs with the same key skip the lookup.
   * DELETE has no column list, so its statement columns are empty.
   */
  private void loadColumnInfo(RSBContext context, boolean isHdr, ClauseBase stm) throws RSBException {
    boolean done = false;
    String cacheKey = "ExtractColumnInfoListFromStatementColumns:" + connection.getDatabaseName() + ":" + StringUtil.defaultIfEmpty(context.getInput("queryid"), "0");
    StateStore store = ConfigParser.getStateStore(context);
    done = StringUtil.toBoolean((String) ConfigParser.getState(store, cacheKey), false);
    try {
      if (done || !isHdr) {
        columns = createColumns(columnsOf(stm));
        ConfigParser.setState(store, cacheKey, "" + true);
      } else {
        columns = ConfigParser.getColumns(connection, stm.getTableName());
      }
    } catch (RSBException ex) {
      columns = createColumns(columnsOf(stm));
      ConfigParser.setState(store, cacheKey, "" + true);
    }
  }

  /**
   * Keys follow the order of items; an item without the key attribute contributes null.
   */
  private ArrayList<String> collectKeyValues() throws RSBException {
    ArrayList<String> keys = new ArrayList<>(items.length);
    for (RSBItem row : items) {
      keys.add(row.getAttr(keyField));
    }
    return keys;
  }

  /**
   * Example: UPDATE t SET Name = 'x' WHERE Id = 3, with columns Id and Name, gives {3: {id: 3,
   * name: x}}. Keys and column names are lowercased, so for rows whose keys differ only in case,
   * the later row replaces the earlier one.
   */
  private HashMap<String, HashMap<String, String>> collectRowMeta() throws RSBException {
    HashMap<String, HashMap<String, String>> records = new HashMap<>();
    // Only the key and the columns the UPDATE sets are written; the rest of the row stays as it is.
    HashSet<String> written = new HashSet<>();
    for (ColumnRef assignment : columnsOf(query.getStatement())) {
      written.add(assignment.getName().toLowerCase());
    }
    for (RSBItem row : items) {
      String key = row.getAttr(keyField);
      HashMap<String, String> record = new HashMap<>();
      for (Column column : columns) {
        String value = row.getAttr(column.getName());
        if (value != null && (column.getName().equalsIgnoreCase(keyField) || written.contains(column.getName().toLowerCase()))) {
          value = formatValue(column, StringUtil.defaultIfEmpty(value, ""));
          record.put(column.getName().toLowerCase(), value);
        }
      }
      records.put(key.toLowerCase(), record);
    }
    return records;
  }

  private ArrayList<String> getHeaderNames() {
    // Built once and then reused; setRefreshHeaders(true) forces one rebuild.
    if (headerNames == null || refreshHeaders) {
      refreshHeaders = false;
      headerNames = new ArrayList<String>(columns.length);
      for (Column column : columns) {
        if (!hideRowNumber || !StringUtil.equalsIgnoreCase(column.getName(), "RowNumber")) {
          headerNames.add(column.getName());
        }
      }
    }
    return headerNames;
  }

  private ArrayList<String> buildRowValues(RSBItem row) throws RSBException {
    ArrayList<String> values = new ArrayList<String>(columns.length);
    for (Column column : columns) {
      if (!hideRowNumber || !StringUtil.equalsIgnoreCase(column.getName(), "RowNumber")) {
        // Missing and empty values are written as empty strings, with no formatting.
        String value = StringUtil.defaultIfEmpty(row.getAttr(column.getName()), "");
        if (!StringUtil.isEmpty(value)) {
          value = formatValue(column, value);
        }
        values.add(value);
      }
    }
    return values;
  }

  /**
   * DATE values are reformatted with DateStringFormat, default MM/dd/yyyy. TIMESTAMP values are
   * reformatted only when datetimeformat is set and the value parses to a Clock. Other types pass
   * through unchanged.
   */
  private String formatValue(Column column, String value) throws RSBException {
    switch (column.getType()) {
      case Types.DATE: {
        String dateFormat = StringUtil.defaultIfEmpty(connection.getProperty("DateStringFormat"), "MM/dd/yyyy");
        value = Clock.parse(value).format(dateFormat);
        break;
      }
      case Types.TIMESTAMP: {
        String dateFormat = connection.getProperty("datetimeformat");
        if (!StringUtil.isEmpty(dateFormat)) {
          Object date = Clock.parse(value);
          if (date instanceof Clock) {
            value = ((Clock) date).format(dateFormat);
            break;
          }
        }
        break;
      }
    }
    return value;
  }

  /**
   * Does nothing with an empty tableKey. Otherwise it marks every item Success=true in place and
   * writes all items as one batch to the table store, adding a RowNumber result column only when
   * UseRowNumbers is true.
   */
  public static void writeRowsToTable(String tableKey, Connection2 connection, RSBItem[] items, RSBContext context) throws RSBException {
    if (StringUtil.isEmpty(tableKey)) {
      return;
    }
    boolean useRowNumbers = StringUtil.toBoolean(context.getInput("UseRowNumbers"), false);
    Vector<RSBItem> results = new Vector<>(items.length);
    for (RSBItem row : items) {
      if (useRowNumbers)
        row.setAttr("RowNumber", row.getAttr("RowNumber"));
      row.setAttr("Success", "true");
      results.add(row);
    }
    if (results.size() > 0) {
      Column[] resultCols = null;
      if (useRowNumbers) resultCols = new Column[] {new Column("RowNumber", "RowNumber")};
      ConfigParser.writeBatch(resultCols, connection.getTableStore(), results);
    }
  }

  /** The column = value list of an INSERT or UPDATE; empty for other statements. */
  private static CloneableList<ColumnRef> columnsOf(ClauseBase stm) {
    if (stm instanceof InsertStatement) return ((InsertStatement) stm).getColumns();
    if (stm instanceof UpdateStatement) return ((UpdateStatement) stm).getAssignments();
    return new CloneableList<ColumnRef>();
  }

  /**
   * Takes effect only when called before exec.
   */
  public void setIndexes(int[] indexes) {
    this.indexes = indexes;
  }

  public void setRefreshHeaders(boolean value) {
    this.refreshHeaders = value;
  }

  @Override
  public String info() {
    return null;
  }

}
