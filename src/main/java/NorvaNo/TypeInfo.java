package NorvaNo;

/**
 * Sizes worked out for a column type: column size (precision of numbers), decimal digits (scale)
 * and radix (10 for numbers, 0 otherwise).
 */
public class TypeInfo {
    public final int columnSize;
    public final int decimalDigits;
    public final int radix;

    public TypeInfo(int columnSize, int decimalDigits, int radix) {
        this.columnSize = columnSize;
        this.decimalDigits = decimalDigits;
        this.radix = radix;
    }
}
