package NorvaNo;

/**
 * Adds columns, passing the DDL and tracking flags in swapped order, followed by false, to the
 * base rule.
 */
public final class AddColumnRule extends ColumnChangeRule {
    public AddColumnRule(CloneableList<ColumnDefinition> target, boolean isDdl, boolean trackChanges) {
      super(ChangeType.ADD_COLUMN, target, trackChanges, isDdl, false);
    }
}
