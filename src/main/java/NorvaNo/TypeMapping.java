package NorvaNo;

/**
 * Sizes worked out for a column type: length is the column size (precision of numbers), scale
 * the digits after the point, decimalDigits the numeric radix (10 for numbers, 0 otherwise).
 */
public class TypeMapping {
    public final int length;
    public final int scale;
    public final int decimalDigits;

    /**
     * Takes the values in the order of TypeMapper.Sizes: column size, then scale, then radix.
     */
    public TypeMapping(int length, int scale, int decimalDigits) {
        this.length = length;
        this.scale = scale;
        this.decimalDigits = decimalDigits;
    }
}
