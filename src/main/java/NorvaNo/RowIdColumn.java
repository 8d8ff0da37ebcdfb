package NorvaNo;

/**
 * A column that identifies a row (DatabaseMetaData.getBestRowIdentifier), with the scope for
 * which the identification holds (a DatabaseMetaData.bestRow* code).
 */
public class RowIdColumn {
    private final Column column;
    /**
     * A DatabaseMetaData.bestRow* code telling how long the identification holds.
     */
    private final int scope;

    public RowIdColumn(Column column, int scope) {
        this.column = column;
        this.scope = scope;
    }

    public Column getColumn() { return column; }

    public int getScope() { return scope; }
}
