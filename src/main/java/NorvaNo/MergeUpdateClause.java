package NorvaNo;

/**
 * WHEN MATCHED THEN UPDATE SET column = value, ...: each assignment a column carrying its value.
 */
public class MergeUpdateClause extends MergeClause {
    private final CloneableList<ColumnRef> assignments;

    public MergeUpdateClause(CloneableList<ColumnRef> assignments) {
        super(MergeMode.MERGE_UPDATE);
        this.assignments = assignments;
    }

    public CloneableList<ColumnRef> getAssignments() {
        return assignments;
    }

    @Override
    public Object clone() {
        // Builds a new clause around assignments.clone(), because super.clone() would share one
        // list between the copies.
        return new MergeUpdateClause((CloneableList<ColumnRef>) assignments.clone());
    }
}
