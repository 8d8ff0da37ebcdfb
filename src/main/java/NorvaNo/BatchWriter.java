/*
 * Writes rows into a table through its TableMetadata. insertBatch builds one full-width record per
 * row from literal values or bound parameters, and copyRows fills records from the result of a
 * SELECT. initConverters must run before insertBatch, because convertValue indexes the converters
 * array that it creates. It gives string literals in decimal, floating, date and time columns a
 * lenient converter built from the connection's parse, input, output and format settings. In
 * insertBatch, each value is placed by column name into the record slot that the metadata reports,
 * and it passes through ConnectionUtils.convertForDb.
 */
package NorvaNo;

import java.io.InputStream;
import java.sql.Types;
import java.util.Locale;
import java.util.Vector;

import rssbus.RSBException;

/**
 *  Provides batch insert functionality.
 */
class BatchWriter {

  private final Connection2 connection;

  private final TableMetadata metadata;
  
  /**
   * Holds one slot per statement column, in statement order. A null slot means that convertValue
   * falls back to the value's default formatting.
   */
  private ColumnConverter[] converters;
  
  private final Locale locale;

  public BatchWriter(Connection2 connection, TableMetadata metadata) {
    this.connection = connection;
    this.metadata = metadata;
    
    // The session locale is used by default formatting of both parameters and literals.
    locale = this.connection.getSession().getLocale();
  }

  public void initConverters(CloneableList<ColumnRef> columns, 
                             Column[] fileCols) throws RSBException {
    
    int colCount = columns.size();
    converters = new ColumnConverter[colCount];
    
    // The array is still allocated on this path, so convertValue can index it with every slot
    // null.
    if (fileCols == null) {
      return;  // Use default value conversions
    }
    
    ConverterSettings settings = connection.getParseOptions()
                                           .createSettings();
    settings.setLenient(true);

    FormatSettings fromat = connection.getFormatSettings();
    settings.setDateFormat(fromat.dateFormat);

    // Separators override the parse defaults only when they are configured, and empty values keep
    // the defaults.
    if (!StringUtil.isEmpty(fromat.decimalSeparator)) {
      settings.setDecimalSeparator(fromat.decimalSeparator);
    }
    
    if (!StringUtil.isEmpty(fromat.groupSeparator)) {
      settings.setGroupSeparator(fromat.groupSeparator);
    }
    
    ConverterSettings inputSettings = connection.getInputOptions()
                                                .createSettings();
    inputSettings.setLenient(true);
    
    ConverterSettings outputSettings = connection.getOutputOptions()
                                                 .createSettings();
    outputSettings.setLenient(true);
    
    ColumnList columnList = new ColumnList(fileCols);
    
    for(int i = 0; i < colCount; i++) {
      
      ColumnRef colInfo = columns.get(i);
      // Parameters are bound per row in insertBatch, and non-string literals need no text parsing,
      // so neither gets a converter.
      if (colInfo.isParameter() || 
          !(colInfo.getExpression().getObjectValue() 
            instanceof String)) {
        continue;  // Leave it uninitialized
      }
      
      if(columnList.contains(colInfo.getName())) {
        
        Column colData = columnList.get(colInfo.getName());
        int colType = colData.getSqlType();
        // Only these SQL types take a converter. For example, a string literal for an INTEGER
        // column keeps a null slot and uses default formatting.
        if (Types.DECIMAL == colType || Types.DOUBLE == colType || 
            Types.FLOAT == colType || Types.TIMESTAMP == colType || 
            Types.DATE == colType || Types.TIME == colType) {
          converters[i] = new ColumnConverter(
                settings, inputSettings, outputSettings,
                colType, colData.getPrecision());
        }
      }
    }
  }

  public int insertBatch(CloneableList<ColumnRef> columns,
          CloneableList<AbstractQueryNode[]> rows, Parameters params) throws Exception
  {
    FormatSettings formatSettings = connection.getFormatSettings();

    int toDbFlag = ConnectionUtils.getFlag(connection, 1);

    int colCount = metadata.getColumnCount();
    int valueCount = 0;
    for (AbstractQueryNode[] rowData : rows) {
      // The width comes from the table, not the statement, so table columns that are absent from
      // the column list stay null in the written row.
      Vector record = new Vector(colCount);
      record.setSize(colCount); // Pre-allocate the result vector
      for (int i = 0; i < columns.size(); i++) {
        ColumnRef colInfo = columns.get(i);
        Object binding;
        if (colInfo.isParameter()) {
          // valueCount runs across all rows, so parameters are consumed in sequence. With two
          // parameter columns, the third row reads the parameters at indexes 4 and 5. Running out
          // throws instead of wrapping around.
          if (valueCount >= params.size()) {
            throw ExceptionHelper.create(ErrorCategory.STMT, 
                    "Unable to bind the parameter: {0}.", 
                    new Object[]{((ColumnReference)colInfo.getReference()).getName()});
          }

          ParameterValue value = params.get(valueCount++);

          if (value == null) {
            throw ExceptionHelper.create(ErrorCategory.STMT,
                "Unable to bind the parameter: {0}.",
                new Object[]{((ColumnReference)colInfo.getReference()).getName()});            
          }

          // Note: Need special handling for binary data
          Object data = value.getValue();
          // Streams are passed through unformatted. Any other value is formatted to text with the
          // connection's format settings and the session locale.
          binding = (data instanceof InputStream)
              ? data
              : TypedValue.formatValue(data, null, formatSettings, locale);
        } else {
          // NOTE: all values will be STRINGs and NULLs coming from here

          binding = convertValue(rowData[i].getDataType(), i);
        }
        
        int colIndex = metadata.getColumnIndex(colInfo.getName());
        // Statement columns that the table does not report are skipped without error.
        if (colIndex != -1) {
          record.set(colIndex, ConnectionUtils.convertForDb(binding, toDbFlag));
        }
      }
      metadata.writeRow(record);
    }

    // Returns the number of rows in the batch, not the number of values bound.
    return rows.size();
  }
  
  /**
   * Runs the query through a new QueryBuilder and writes each result row positionally, so values
   * are matched to table columns by position, not by name.
   */
  public int copyRows(SelectStatement query, Parameters params) throws Exception {
    
    QueryBuilder copyQuery = new QueryBuilder();
    SqlQuery temp = copyQuery.build(connection, new SqlStatement(query));
    
    Result result = temp.execute(params);
    
    int rowCount = 0;
    while(result.next()) {
      
      // The select list is expanded again for every result row, and expanding a wildcard may query
      // the connection for source columns.
      CloneableList<ColumnRef> testCols = expandColumns(query);
      
      // When the result is empty, no check runs and 0 is returned. Otherwise a SELECT * over a
      // 5-column source into a 4-column table fails at the first row.
      if (testCols.size() != metadata.getColumnCount()) {
        throw ExceptionHelper.create(ErrorCategory.STMT,
            "The query column count doesn't match the column count in the #TEMP table");
      }
      
      Vector rowData = new Vector(metadata.getColumnCount());
      rowData.setSize(metadata.getColumnCount());
      
      for(int i = 0; i < testCols.size(); i++) {
        
        String value = (String)result.getValue(i, 12);
        rowData.set(i, value);
      }
      
      metadata.writeRow(rowData);
      
      rowCount++;
    }
    
    return rowCount;    
  }
  
  /**
   * NULL values become null. String data that has a converter is parsed as a number when the value
   * type is NUMBER and as text otherwise. Everything else uses the value's own formatting with the
   * session locale.
   */
  private String convertValue(TypedValue value, int index) 
          throws Exception {

    Object data = value.getValue();
    if (value.getValueType() == ValueType.NULL) {
      return null;
    }
    
    if (data instanceof String && 
        converters[index] != null) {
      
      if (value.getValueType() == ValueType.NUMBER) {
        return (converters[index].convertNumber((String)data));
      }
      
      return converters[index].convertText((String)data);
    }
    
    // Use the default formatter
    return value.getFormattedString(null, locale);
  }
  
  /**
   * Keeps non-wildcard columns as they are. Each wildcard is replaced by every column of this
   * table's metadata when the filter selects all columns, or otherwise by every column of the
   * query source, looked up through the connection.
   */
  private CloneableList<ColumnRef> expandColumns(SelectStatement query) throws Exception {
    
    CloneableList<ColumnRef> testCols = new CloneableList<ColumnRef>();
    CloneableList<ColumnRef> srcCols = query.getColumns();
    
    for(int i = 0; i < srcCols.size(); i++) {
      
      ColumnRef colRef = srcCols.get(i);
      
      if (!(colRef instanceof Wildcard)) {
        
        testCols.add(colRef);
        continue;
      }
      
      Column[] cols = null;
      if (Filter.isAllColumns(query.getFilter())) {
              
        cols = metadata.getColumns();
      }
      else {

        ItemDescriptor td = query.getSource();
        cols = connection.getColumns(td.getCatalog(), td.getSchema(), td.getName());
      }
      
      for(Column col : cols) {
        
        testCols.add(new ColumnRef(col.getName()));
      }
    }
    
    return testCols;
  }

}
