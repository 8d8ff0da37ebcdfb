/*
 * Wraps a source result so that a column filter can narrow and reorder its columns. The first
 * getColumns call builds the mapping from selected columns to source positions. The getValue calls
 * translate each requested index through that table before reading the source. Row movement, the
 * index and close pass straight to the source. getValue therefore needs getColumns to have been
 * called first.
 */
package NorvaNo;

class MappedResultSet implements Result {
	private SqlStatement tableDef;
	
	private Result source;
  private ColumnFilter context;
  private ColumnMapping mapping;
	
  private Column[] columnsCache = null;
  private Integer[] columnIndexes = null;

  public MappedResultSet(ColumnFilter context, SqlStatement tableDef, Result source) throws Exception
	{
	  this.tableDef = tableDef;
    this.context = context;
    this.source = source;
    this.mapping = new ColumnMapping(this.tableDef, this.source.getColumns());
    // The table is sized by the source column count, and its entries stay null until getColumns
    // fills them.
    this.columnIndexes = new Integer[this.mapping.sourceColumns.length];
  }
	
  @Override
  public void setListener(ResultListener listener) {
  }

  @Override
  public boolean isEof() throws Exception {
    return false;
  }

  @Override
  public boolean next() throws Exception {
    return source.next();
  }

  @Override
  public boolean isNullAt(int columnIndex) throws Exception {
    return false;
  }
  
  @Override
  public void close() throws Exception { source.close(); }

  /**
   * Calls apply only once. With no selected columns the mapping is the identity; otherwise
   * each selected column is matched to a source column by name, ignoring case.
   */
  @Override
  public Column[] getColumns() throws Exception {
    
    if (columnsCache == null) {
      
      // Apply mapping on first try
      context.apply(mapping);
      
      if (mapping.selectedColumns == null) {
        
        columnsCache = this.source.getColumns();
        
        for (int i = 0; i < this.mapping.sourceColumns.length; i++) {
          columnIndexes[i] = i;
        }
      }
      else {
        
        columnsCache = mapping.selectedColumns;
        
        for (int i = 0; i < mapping.selectedColumns.length; i++) {
          String name = mapping.selectedColumns[i].getName();
          
          for (int j = 0; j < mapping.sourceColumns.length; j++) {
            // Names are compared ignoring case and the first match wins. A selected column with no
            // matching source column leaves its entry null.
            if (StringUtil.equalsIgnoreCase(name, mapping.sourceColumns[j].getName())) {
              columnIndexes[i] = j;
              break;
            }
          }
        }
      }
    }
    
    return columnsCache;
  }

  @Override
  public Object getValue(int columnIndex) throws Exception {
    
    // The index is a position among the mapped columns. For example, if selected column 0 matched
    // source column 3, getValue(0) reads source column 3.
    return source.getValue(columnIndexes[columnIndex]);
  }

  @Override
  public Object getValue(int column, int sqlType) throws Exception {
    
    return source.getValue(columnIndexes[column], sqlType);
  }

  @Override
  public int getColumnCount() {
    
    // A failure while building the columns is reported as zero columns.
    try {
      return getColumns().length;
    }
    catch (Exception e) {
    }
    
    return 0;
  }

  @Override
  public int getIndex() throws Exception {
    return source.getIndex();
  }
}
