package NorvaNo;

/**
 * What an ALTER TABLE statement does to the columns it names.
 */
public enum AlterType {
    ADD_COLUMN,
    ALTER_COLUMN,
    /**
     * Specs for this operation carry only column names, not full definitions.
     */
    DROP_COLUMN
}
