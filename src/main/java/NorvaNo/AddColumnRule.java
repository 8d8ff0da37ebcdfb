/*
 * Marks an alteration as ADD_COLUMN, passing trackChanges before isDdl to the base constructor.
 */
package NorvaNo;

public final class AddColumnRule extends AlterSpec {
    public AddColumnRule(CloneableList<ColumnDefinition> target, boolean isDdl, boolean trackChanges) {
      super(AlterType.ADD_COLUMN, target, trackChanges, isDdl, false);
    }
}
