package NorvaNo;

/**
 * WHEN NOT MATCHED THEN INSERT (columns) VALUES (values): each column carrying its value.
 */
public class MergeInsertClause extends MergeClause {
    private final CloneableList<ColumnRef> values;

    public MergeInsertClause(CloneableList<ColumnRef> values) {
        super(MergeMode.MERGE_INSERT);
        this.values = values;
    }

    public CloneableList<ColumnRef> getValues() {
        return values;
    }

    @Override
    public Object clone() {
        // Builds a new clause around values.clone(), because super.clone() would share the list.
        return new MergeInsertClause((CloneableList<ColumnRef>) values.clone());
    }
}
