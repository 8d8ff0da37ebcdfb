/*
 * Chains column filters. Each filter sees the columns selected by the previous one, or that
 * filter's own input when it selected none. The caller's mapping receives the last non-null
 * selection, or null if no filter selected anything.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**  Filter that can apply multiple in a predetermined order. */
/* package*/ class CompositeFilter implements ColumnFilter {

  private List<ColumnFilter> filters = new ArrayList<ColumnFilter>();

  public CompositeFilter(ColumnFilter first, ColumnFilter second) {
    
    filters.add(first);
    filters.add(second);
  }

  @Override
  public void apply(ColumnMapping columns) throws Exception {
    if (filters == null) {
      return;
    }

    Column[] fileCols = null;
    ColumnMapping curMapping = new ColumnMapping(columns.descriptor, columns.sourceColumns);
    
    for(ColumnFilter filter : filters) {
      
      filter.apply(curMapping);
      // For example, if the first filter picks 3 of 5 columns and the second selects none, the
      // result is those 3 columns.
      if (curMapping.selectedColumns != null) {
        fileCols = curMapping.selectedColumns;
        curMapping = new ColumnMapping(columns.descriptor, curMapping.selectedColumns);
      }
      else {
        curMapping = new ColumnMapping(columns.descriptor, curMapping.sourceColumns);
      }
    }
    
    columns.selectedColumns = fileCols;
  }
}
