package NorvaNo;

/**
 * A row over a source and the columns it shows (see {@link SubDataRow}).
 */
public class BaseDataRow
{
    private final RowSource source;
    private final CloneableList<ColumnRef> columns;

    public BaseDataRow(RowSource source, CloneableList<ColumnRef> columns)
    {
        // Both are stored as given.
        this.source = source;
        this.columns = columns;
    }
}
