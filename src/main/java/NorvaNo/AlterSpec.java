package NorvaNo;

/**
 * The change an ALTER TABLE statement makes: the operation and the columns it applies to (for
 * DROP COLUMN only the names are set).
 */
public class AlterSpec implements DeepCloneable {
    private final AlterType operation;
    private final CloneableList<ColumnDefinition> columns;

    public AlterSpec(AlterType operation, CloneableList<ColumnDefinition> columns) {
        this.operation = operation;
        this.columns = columns;
    }

    public AlterType getOperation() {
        return operation;
    }

    public CloneableList<ColumnDefinition> getColumns() {
        return columns;
    }

    @Override
    public Object clone() {
        return new AlterSpec(operation, (CloneableList<ColumnDefinition>) columns.clone());
    }
}
