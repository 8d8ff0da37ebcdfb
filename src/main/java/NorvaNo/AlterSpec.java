package NorvaNo;

/**
 * The change an ALTER TABLE statement makes: the operation and the columns it applies to (for
 * DROP COLUMN only the names are set).
 */
public class AlterSpec implements DeepCloneable {
    private final AlterType operation;
    private final CloneableList<ColumnDefinition> columns;

    /** Flags of a change made as a rule (see {@link AddColumnRule}); false for a parsed statement. */
    private final boolean trackChanges;
    private final boolean ddl;
    /** True when only the names of the columns are set, as for DROP COLUMN. */
    private final boolean namesOnly;

    public AlterSpec(AlterType operation, CloneableList<ColumnDefinition> columns) {
        // A parsed statement sets neither rule flag, and only DROP COLUMN carries names alone.
        this(operation, columns, false, false, operation == AlterType.DROP_COLUMN);
    }

    public AlterSpec(AlterType operation, CloneableList<ColumnDefinition> columns, boolean trackChanges, boolean ddl,
                     boolean namesOnly) {
        this.operation = operation;
        this.columns = columns;
        this.trackChanges = trackChanges;
        this.ddl = ddl;
        this.namesOnly = namesOnly;
    }

    public AlterType getOperation() {
        return operation;
    }

    public CloneableList<ColumnDefinition> getColumns() {
        return columns;
    }

    @Override
    public Object clone() {
        // The columns are cloned so that the copy can be changed apart from this spec. The
        // operation and flags are plain values.
        return new AlterSpec(operation, (CloneableList<ColumnDefinition>) columns.clone(), trackChanges, ddl, namesOnly);
    }
}
