/*
 * A BaseDataRow over a row source and column list, adding nothing.
 */
package NorvaNo;

public class SubDataRow extends BaseDataRow {
	
    public SubDataRow(RowSource source, CloneableList<ColumnRef> cols) {
        super(source, cols);
    }
	
}
