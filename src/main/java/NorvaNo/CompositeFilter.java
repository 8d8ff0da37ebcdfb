package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**  Filter that can apply multiple in a predetermined order. */
/* package*/ class CompositeFilter implements ConnectionContext {

  private List<ConnectionContext> filters = new ArrayList<ConnectionContext>();

  public CompositeFilter(ConnectionContext first, ConnectionContext second) {
    
    filters.add(first);
    filters.add(second);
  }

  /**
   * Each filter sees the previous filter's mapped columns when it produced any, otherwise the same
   * input columns. The last non-null mapping wins, and null means no filter mapped anything.
   */
  @Override
  public void apply(ColumnMapping columns) throws Exception {
    if (filters == null) {
      return;
    }

    Column[] fileCols = null;
    ColumnMapping curMapping = new ColumnMapping(columns.descriptor, columns.columns);
    
    for(ConnectionContext filter : filters) {
      
      filter.apply(curMapping);
      if (curMapping.mappedColumns != null) {
        fileCols = curMapping.mappedColumns;
        curMapping = new ColumnMapping(columns.descriptor, curMapping.mappedColumns);
      }
      else {
        curMapping = new ColumnMapping(columns.descriptor, curMapping.columns);
      }
    }
    
    columns.mappedColumns = fileCols;
  }
}
