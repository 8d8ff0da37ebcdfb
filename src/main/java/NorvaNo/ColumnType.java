package NorvaNo;

/**
 * The type an expression gives ({@link SqlExpression#resolveExpression}): its java.sql.Types code
 * (or a provider type code above 5000), column size, scale and radix.
 */
public final class ColumnType {
    public final int sqlType;
    public final int columnSize;
    public final int scale;
    public final int radix;

    /**
     * All fields are final, so one instance can be shared among expressions without changing.
     */
    public ColumnType(int sqlType, int columnSize, int scale, int radix) {
        this.sqlType = sqlType;
        this.columnSize = columnSize;
        this.scale = scale;
        this.radix = radix;
    }
}
