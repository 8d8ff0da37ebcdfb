package NorvaNo;

/**
 * A list of tables as metadata lists them; see {@link NamedRecordList} for {@link #finish()}.
 */
public class TableInfoList extends NamedRecordList<ResultTable> {
    public ResultTable[] toArray() {
        // Each call makes a new array sized to the list.
        return items.toArray(new ResultTable[items.size()]);
    }
}
