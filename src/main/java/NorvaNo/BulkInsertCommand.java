/*
 * Runs an INSERT whose rows come from a SELECT, using one of four strategies fixed during prepare.
 * prepare resolves and normalizes the statement, checks that the insert column count equals the
 * select column count, and records the mode. For mode 0, execute runs the whole statement. For the
 * other modes it runs only the inner select and hands the resulting cursor to one of three
 * writers. The batched writer stages converted rows in the settings' table store and flushes them
 * with a generated INSERT … SELECT, then reads per-row status back from the store. The
 * parameterized writer queues VALUES statements in a batch executor, and the row writer issues one
 * VALUES statement per row; each returns a result carrying only the affected-row count.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import rssbus.RSBException;
import rssbus.RSBItem;

public class BulkInsertCommand extends CommandBase {
	  /**
	   * Number of rows per flush in modes 1 and 3. It defaults to -1, and any value of zero or
	   * less means the writers never flush inside the loop, so every row goes out in one trailing
	   * batch.
	   */
	  private int batchSize;
	  
	  @Override
	  public void initSettings() {
	    super.initSettings();
	    this.batchSize = this.settings.getInt("BatchSize", -1);
	  }
	  
	  // Mode 0: insert-select, 1: table store batches, 2: row by row, 3: parameterized batches.
	  @Override
	  public Result execute() throws Exception {
	    // Mode 0 never opens a cursor, so it returns before the select runs. For every other mode
	    // the finally block closes the select's cursor even when a writer throws.
	    if (this.mode == 0)
	      return executeDefault(); 
	    Result result = null;
	    try {
	      result = executeBulkInsert();
	      if (this.mode == 1)
	        return executeBatched(result); 
	      if (this.mode == 3)
	        return executeParameterized(result); 
	      return executeSingleRows(result, null);
	    } finally {
	      if (result != null)
	        result.close(); 
	    } 
	  }
	  
	  @Override
	  public void prepare() throws Exception {
	    if (!this.settings.isDisabled()) {
	      resolveValues();
	      // The table is re-resolved only when normalizeValues reports that the statement changed.
	      if (normalizeValues())
	        this.table = resolveTable(); 
	      if (!this.settings.getConnectionOptions().isReadOnly() && this.needsPrepare)
	        prepareTable(); 
	      String[] validateColumns = this.settings.getStringArray(OptionKey.ValidateInsertColumns, (String[])null);
	      // Validation runs only on writable connections, and only when the ValidateInsertColumns
	      // option lists at least one column.
	      if (!this.settings.getConnectionOptions().isReadOnly() && validateColumns != null && validateColumns.length > 0)
	        validateColumns(this.statement.getInsertClause(), getColumnDefs(getTarget()), validateColumns); 
	      InsertClause insert = this.statement.getInsertClause();
	      // An empty insert column list is accepted; otherwise, for example, three insert columns
	      // against two select columns fail here, before any mode is chosen.
	      if (insert.getColumns().size() > 0 && 
	        insert.getColumns().size() != insert.getSelect().getSelectColumns().size())
	        throw ExceptionHelper.create(ErrorCategory.STMT, "Column count does not match value count."); 
	      this.mode = determineMode();
	    } 
	  }
	  
	  @Override
	  public boolean normalizeValues() throws Exception {
	    if (!this.settings.isDisabled()) {
	      ColumnNormalizer colNormalizer = new ColumnNormalizer(this.settings);
	      // With AllowNormalizeBitAsBool set, the column normalizer receives the target's column
	      // definitions as its index map.
	      if (this.settings.getFlag("AllowNormalizeBitAsBool", false))
	        colNormalizer.setIndexMap(getColumnDefs(getTarget())); 
	      if (colNormalizer.normalize(this.statement))
	        applyStatementChanges(this.statement); 
	    } 
	    boolean changed = hasChanges();
	    // Uses the configured NormalizationOptions when normalization is set, otherwise
	    // Normalizer.DEFAULT_OPTIONS. Change flags from every step are OR-ed, so a change in any
	    // single step marks the statement as changed.
	    String[] defaultOptions = hasNormalization() ? (String[])this.options.getValue(OptionKey.NormalizationOptions) : Normalizer.DEFAULT_OPTIONS;
	    Normalizer normalizer = Normalizer.create(defaultOptions);
	    applyNormalizer(this.statement, normalizer);
	    changed |= normalizer.isChanged();
	    changed |= super.normalizeValues();
	    if (this.statement.getType() == StatementType.INSERT) {
	      InsertClause insert = this.statement.getInsertClause();
	      // When the source cannot use native INSERT…SELECT, is not a bulk table and names no
	      // columns, the column list is filled from the target's selectable columns, so that
	      // generated statements list their columns explicitly.
	      if (!supportsInsertSelect() && !isDirectBulk() && insert.getColumns().size() == 0)
	        changed |= addSelectColumns(insert); 
	    } 
	    return changed;
	  }
	  
	  @Override
	  protected boolean isDirectBulk() {
	    return isBulkOperation();
	  }
	  
	  @Override
	  protected ItemDescriptor getBulkTableInfo() {
	    // Returns the select's table reference only for a bulk table type. It returns null
	    // otherwise, including when the statement, its insert clause or its select is missing.
	    if (this.statement != null && this.statement.getInsertClause() != null && 
	      this.statement.getInsertClause().getSelect() != null) {
	      QueryBuilder select = this.statement.getInsertClause().getSelect();
	      String tableType = select.getTableType();
	      if (tableType != null && Filter.isBulkType(tableType))
	        return select.getTableRef(); 
	    } 
	    return null;
	  }
	  
	  @Override
	  protected boolean isRowInsertMode() {
	    return (!isBulkOperation() && supportsInsertSelect());
	  }
	  
	  @Override
	  protected int chooseBatchMode(ExecutionContext context, ClauseBase baseStatement) throws Exception {
	    // Checked in priority order: native INSERT…SELECT gives 0, BatchOperationMode "General"
	    // (any case) gives 3, a batchable target gives 1, and anything else gives 2.
	    if (supportsInsertSelect())
	      return 0; 
	    if (StringUtil.equalsIgnoreCase("General", this.settings.getString(OptionKey.BatchOperationMode)))
	      return 3; 
	    if (isBatchable())
	      return 1; 
	    return 2;
	  }
	  
	  @Override
	  protected String buildInsertSql(CloneableList<ColumnRef> columnRefs, Column[] selectColumns) throws Exception {
	    DataProvider provider = DataProvider.createDefault();
	    String insertColumns = provider.formatColumnList(columnRefs);
	    StringBuilder sb = new StringBuilder();
	    // Each select column is written in brackets under its alias when the alias is non-empty,
	    // otherwise under its name. For example, alias "x" plus an unaliased column "y" yields
	    // "[x], [y]".
	    for (int i = 0; i < selectColumns.length; i++) {
	      if (i > 0)
	        sb.append(", "); 
	      Column col = selectColumns[i];
	      sb.append("[").append(StringUtil.isNullOrEmpty(col.getAlias()) ? 
                  col.getName() : col.getAlias()).append("]");
	    } 
	    String columnsCsv = sb.toString();
	    // The builder is reset and reused once the select list has been captured in columnsCsv.
	    sb.setLength(0);
	    // Produces "INSERT INTO <table> (<cols>) SELECT <list> FROM <unwrapped table>". The
	    // parenthesized column part is omitted when the insert column list formats to empty.
	    sb.append("INSERT INTO ").append(provider.formatTableName(this.table)).append(
              StringUtil.isNullOrEmpty(insertColumns) ? "" : (" (" + insertColumns + ") "))
              .append("SELECT ")
              .append(columnsCsv).append(" FROM " + 
                      provider.formatTableName(Filter.unwrap(this.table)));
	    return sb.toString();
	  }
	  
	  @Override
	  protected boolean addSelectColumns(InsertClause insertClause) throws Exception {
	    CloneableList<ColumnRef> newColumns = new CloneableList();
	    // Replaces any existing column list and always reports a change, even when no column is
	    // selectable.
	    Column[] cols = getColumnDefs(getTarget());
	    for (int i = 0; i < cols.length; i++) {
	      Column col = cols[i];
	      if (isSelectable(col)) {
	        String name = col.getName();
	        newColumns.add(new ColumnRef(name));
	      } 
	    } 
	    insertClause.setColumns(newColumns);
	    return true;
	  }
	  
	  private boolean isBulkOperation() {
	    if (this.statement != null && this.statement.getInsertClause() != null && 
	      this.statement.getInsertClause().getSelect() != null) {
	      String tableType = this.statement.getInsertClause().getSelect().getTableType();
	      return (tableType != null && Filter.isBulkType(tableType));
	    } 
	    return false;
	  }
	  
	  private Result executeBulkInsert() throws Exception {
	    // Bulk-type sources must be executed directly, so reaching this point with one is an
	    // error.
	    if (isBulkOperation())
	      throw new RSBException("Insert", "The bulk operation should be executed directly!"); 
	    QueryBuilder qb = this.statement.getInsertClause().getSelect();
	    // Runs only the select with the command's parameters; the returned cursor is what the
	    // writers read.
	    return executeStatement(new SqlStatement(qb), this.params);
	  }
	  
	  private Result executeBatched(Result result) throws Exception {
	    CloneableList<ColumnRef> columns = this.statement.getInsertClause().getColumns();
	    TableStore store = this.settings.getTableStore();
	    int affected = 0, batchCount = 0;
	    try {
	      Column[] cols = result.getColumns();
	      // The table's columns are registered in the store from the cursor's columns before any
	      // row is added.
	      store.register(this.table, cols);
	      ValueConverter converter = this.settings.getBulkConverter();
	      // Maps each lower-cased column name to its position. The same map serves as the key
	      // index of every staged row.
	      HashMap<String, Integer> cache = mapColumnIndexes(cols);
	      List<Object> singleRow = new ArrayList<Object>();
	      SqlStatement batchStatement = null;
	      while (result.next()) {
	        // singleRow keeps the raw, unconverted values of the latest row, so that a lone
	        // trailing row can be reinserted through the parameter converter instead of the bulk
	        // converter.
	        singleRow.clear();
	        RSBItem item = ItemFactory.create();
	        item.useVectorItem(true);
	        Vector vector = new Vector();
	        for (int i = 0; i < result.getColumnCount(); i++) {
	          Object value = result.getValue(i);
	          singleRow.add(value);
	          value = converter.convert(value);
	          vector.add(value);
	        } 
	        item.setKeyIndex(cache);
	        item.setValues(vector);
	        store.addRow(this.table, item);
	        batchCount++;
	        // Flushes each time the count reaches batchSize. For example, batchSize 100 over 250
	        // rows flushes at rows 100 and 200, and the remaining 50 are handled after the loop.
	        if (this.batchSize > 0 && this.batchSize == batchCount) {
	          batchCount = 0;
	          // The insert SQL is parsed once, on the first flush, and reused for later flushes.
	          if (batchStatement == null) {
	            String sql = buildInsertSql(columns, cols);
	            batchStatement = SqlStatement.parse(sql);
	          } 
	          affected += runBatchCommand(batchStatement, store);
	        } 
	      } 
	      if (batchCount > 0) {
	        // A single leftover row is inserted directly unless bulk mode is forced.
	        boolean isFinallyBulk = StringUtil.equalsIgnoreCase(this.settings.getString(this.modeOption), "BULK");
	        // A leftover of exactly one row, without BULK forced by the mode option, is inserted
	        // as a single statement.
	        if (batchCount == 1 && !isFinallyBulk) {
	          // The staged copy of the row is cleared first. The cursor is exhausted by now, so
	          // executeSingleRows inserts only singleRow, which adds one to affected.
	          store.clear(this.table);
	          executeSingleRows(result, singleRow);
	          affected++;
	        } else {
	          if (batchStatement == null) {
	            String sql = buildInsertSql(columns, cols);
	            batchStatement = SqlStatement.parse(sql);
	          } 
	          affected += runBatchCommand(batchStatement, store);
	        } 
	      } 
	      ProtocolStep step = new ProtocolStep(this.settings, null);
	      return step.withCount(affected).build();
	    } finally {
	      // The store is cleared and closed on every path, including failures.
	      store.clear(this.table);
	      store.close();
	    } 
	  }
	  
	  private int runBatchCommand(SqlStatement batchStatement, TableStore store) throws Exception {
	    int affected = 0;
	    // The store's table is released in the finally even when execution throws; the per-row
	    // status cursor is then read from the default key.
	    beginBatch();
	    try {
	      executeStatement(batchStatement, (Parameters) null);
	    } finally {
	      store.release(this.table);
	    } 
	    ResultCursor cursor = store.get(TableStore.DEFAULT_KEY);
	    int successIndex = cursor.indexOf("Success");
	    int affectedRowsIndex = cursor.indexOf("AffectedRows");
	    int errorMessageIndex = cursor.indexOf("ErrorMessage");
	    int errorStatusCodeIndex = cursor.indexOf("ErrorStatusCode");
	    while (cursor.next()) {
	      // A missing or unparsable AffectedRows counts as 1, and so does a negative value. For
	      // example, rows reporting 5, -1 and blank add up to 7.
	      int value = StringUtil.parseIntOrDefault(cursor.getString(affectedRowsIndex), 1);
	      boolean success = StringUtil.parseBooleanOrDefault(cursor.getString(successIndex), false);
	      // The first row that is not marked successful aborts the method with a BULK error. The
	      // code defaults to "BatchException" and the message defaults to a generic text.
	      if (!success) {
	        String errorStatusCode = StringUtil.defaultIfEmpty(cursor.getString(errorStatusCodeIndex), "BatchException");
	        String errorMessage = cursor.getString(errorMessageIndex);
	        ErrorDetail detail = (new ErrorDetail.Builder()).category(ErrorCategory.BULK).message(
                      StringUtil.isNullOrEmpty(errorMessage) ? "An unknown exception occurred." : errorMessage)
                      .property("exception.code", errorStatusCode).build();
                  throw ExceptionHelper.newException(detail);
                } 
                affected += (value >= 0) ? value : 1;
              } 
              // The status table is released only when every row succeeded.
              store.release(TableStore.DEFAULT_KEY);
              return affected;
            }
         
	  
	  private Result executeParameterized(Result result) throws Exception {
	    BatchExecutor insertBatch = this.settings.createBatchExecutor(this.statement.getConnection());
	    CloneableList<ColumnRef> cols = this.statement.getInsertClause().getColumns();
	    Column[] tableColumns = result.getColumns();
	    int columnSize = tableColumns.length;
	    StringBuilder sb = new StringBuilder();
	    DataProvider provider = DataProvider.createDefault();
	    // Builds, for example, "INSERT INTO T (a, b) VALUES (@p0, @p1)". The keyword comes from
	    // the statement type, and the number of placeholders follows the cursor's columns, not the
	    // insert list.
	    sb.append(ConfigParser.toKeyword(this.statement.getType())).append(" INTO ")
              .append(this.table.getFullName())
              .append((cols.size() == 0) ? "" : (" (" + provider.formatColumnList(cols) + ")"))
              .append(" VALUES (");
	    for (int i = 0; i < columnSize; i++) {
	      if (i != 0)
	        sb.append(", "); 
	      sb.append("@p" + i);
	    } 
	    sb.append(")");
	    SqlStatement statement = SqlStatement.parse(sb.toString());
	    int affected = 0, batchCount = 0;
	    ValueConverter converter = this.settings.getParamConverter();
	    while (result.next()) {
	      Parameters params = new Parameters(columnSize);
	      for (int i = 0; i < columnSize; i++) {
	        Object value = result.getValue(i);
	        int targetType = tableColumns[i].getType();
	        // Each value is converted to its cursor column's type and precision before being bound
	        // to its @p placeholder.
	        value = converter.convert(value, targetType, tableColumns[i].getPrecision());
	        params.add(new Parameter("@p" + i, targetType, value));
	      } 
	      insertBatch.addBatch(null, statement, params);
	      batchCount++;
	      // Parameters are cleared only after addBatch has taken them, and only when clearParams
	      // is set.
	      if (this.clearParams)
	        params.clear(); 
	      if (this.batchSize > 0 && this.batchSize == batchCount) {
	        batchCount = 0;
	        affected += collectBatchResults(insertBatch);
	      } 
	    } 
	    // Collects any rows queued since the last flush. Zero rows produce a count of 0 without
	    // touching the executor again.
	    if (batchCount > 0)
	      affected += collectBatchResults(insertBatch); 
	    return (new ProtocolStep(this.settings, null)).withCount(affected).build();
	  }
	  
	  private int collectBatchResults(BatchExecutor executor) throws Exception {
	    int affected = 0;
	    try {
	      // Sums the per-statement counts and rethrows the first per-index error. A null result
	      // array contributes 0, and the executor is closed in every case.
	      int[] result = executor.getResults();
	      if (result != null)
	        for (int i = 0; i < result.length; i++) {
	          Exception error = executor.getError(i);
	          if (error != null)
	            throw error; 
	          affected += result[i];
	        }  
	    } finally {
	      executor.close();
	    } 
	    return affected;
	  }
	  
	  /**
	   * Inserts each remaining cursor row with its own statement; singleData, if given, is
	   * inserted last after the same conversion, since its values were captured raw.
	   */
	  private Result executeSingleRows(Result result, List<Object> singleData) throws Exception {
	    // Uses the same VALUES SQL as the parameterized writer, but runs each row as its own
	    // statement and sums the rows affected.
	    CloneableList<ColumnRef> cols = this.statement.getInsertClause().getColumns();
	    Column[] tableColumns = result.getColumns();
	    int columnSize = tableColumns.length;
	    StringBuilder sb = new StringBuilder();
	    DataProvider provider = DataProvider.createDefault();
	    sb.append(ConfigParser.toKeyword(this.statement.getType())).append(" INTO ")
              .append(this.table.getFullName())
              .append((cols.size() == 0) ? "" : (" (" + provider.formatColumnList(cols) + ")"))
              .append(" VALUES (");
	    for (int i = 0; i < columnSize; i++) {
	      if (i != 0)
	        sb.append(", "); 
	      sb.append("@p" + i);
	    } 
	    sb.append(")");
	    int affected = 0;
	    ValueConverter converter = this.settings.getParamConverter();
	    while (result.next()) {
	      Parameters params = new Parameters(columnSize);
	      for (int i = 0; i < columnSize; i++) {
	        Object value = result.getValue(i);
	        int targetType = tableColumns[i].getType();
	        value = converter.convert(value, targetType, tableColumns[i].getPrecision());
	        params.add(new Parameter("@p" + i, targetType, value));
	      } 
	      Result childResult = null;
	      try {
	        // The statement is reparsed for every row, and each child result is closed even when
	        // execution throws.
	        childResult = executeStatement(SqlStatement.parse(sb.toString()), params);
	        affected += childResult.getRowsAffected();
	      } finally {
	        if (childResult != null)
	          childResult.close(); 
	      } 
	    } 
	    if (singleData != null) {
	      Parameters params = new Parameters(columnSize);
	      for (int i = 0; i < columnSize; i++) {
	        Object value = singleData.get(i);
	        int targetType = tableColumns[i].getType();
	        value = converter.convert(value, targetType, tableColumns[i].getPrecision());
	        params.add(new Parameter("@p" + i, targetType, value));
	      } 
	      Result childResult = null;
	      try {
	        childResult = executeStatement(SqlStatement.parse(sb.toString()), params);
	        affected += childResult.getRowsAffected();
	      } finally {
	        if (childResult != null)
	          childResult.close(); 
	      } 
	    } 
	    return (new ProtocolStep(this.settings, null)).withCount(affected).build();
	  }
	  
	  private HashMap<String, Integer> mapColumnIndexes(Column[] cols) throws RSBException {
	    HashMap<String, Integer> indexes = new HashMap<String, Integer>();
	    if (cols != null)
	      for (int i = 0; i < cols.length; i++)
	        indexes.put(cols[i].getName().toLowerCase(), Integer.valueOf(i));  
	    return indexes;
	  }
	  
	  private boolean supportsInsertSelect() {
	    // Defaults to false when the SupportInsertSelect option is absent.
	    return this.settings.getBoolean(OptionKey.SupportInsertSelect, false);
	  }
}
