package NorvaNo;

import java.sql.Types;

/**
 * Works out column sizes for script column types. Strings without a declared size take the
 * connection's DefaultColumnSize (2000 when unset); decimals without a declared precision and
 * scale take DefaultDecimalPrecision and DefaultDecimalScale (38 and 4 when unset); binary
 * columns take DefaultBinarySize (2000 when unset); other types have their fixed JDBC precision.
 */
public class TypeMapper {
    /**
     * Sizes worked out for a column type: column size (precision of numbers), decimal digits
     * (scale) and radix (10 for numbers, 0 otherwise).
     */
    public static class Sizes {
        public final int columnSize;
        public final int decimalDigits;
        public final int radix;

        public Sizes(int columnSize, int decimalDigits, int radix) {
            this.columnSize = columnSize;
            this.decimalDigits = decimalDigits;
            this.radix = radix;
        }
    }

    private final int defaultColumnSize;
    private final int defaultDecimalPrecision;
    private final int defaultDecimalScale;
    private final int defaultBinarySize;

    public TypeMapper(int defaultColumnSize, int defaultDecimalPrecision, int defaultDecimalScale,
                      int defaultBinarySize) {
        this.defaultColumnSize = defaultColumnSize;
        this.defaultDecimalPrecision = defaultDecimalPrecision;
        this.defaultDecimalScale = defaultDecimalScale;
        this.defaultBinarySize = defaultBinarySize;
    }

    /**
     * The mapping of scripts at version 20 or later: a declared precision and scale are used for
     * decimal columns, a declared size for string and binary columns.
     */
    public TypeMapping mapStandardType(int sqlType, Integer size, String precision, String scale, boolean isKey)
            throws Exception {
        // Same sizes as the legacy form, except that a declared precision and scale reach the
        // decimal branch.
        Sizes info = mapType(sqlType, size, precision, scale, isKey);
        return new TypeMapping(info.columnSize, info.decimalDigits, info.radix);
    }

    /**
     * The mapping of older scripts, which had no precision or scale attributes: decimal columns
     * always take the default precision and scale.
     */
    public TypeMapping mapLegacyType(int sqlType, Integer size, String precision, String scale, boolean isKey)
            throws Exception {
        // Precision and scale are dropped here, so DECIMAL(10,2) in an old script still takes the
        // connection's default precision and scale.
        Sizes info = mapType(sqlType, size, null, null, isKey);
        return new TypeMapping(info.columnSize, info.decimalDigits, info.radix);
    }

    /**
     * Size, scale and radix of a column of the given type. A size of -1 (or null) means none was
     * declared. Throws when a declared precision or scale is not a number.
     */
    public Sizes mapType(int sqlType, Integer size, String precision, String scale, boolean isKey)
            throws Exception {
        // Null counts as undeclared. Every branch below tests declared > 0, so a size of 0 or less
        // also takes the default.
        int declared = size == null ? -1 : size.intValue();
        switch (sqlType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
            // OTHER is sized like text.
            case Types.OTHER:
                return new Sizes(declared > 0 ? declared : defaultColumnSize, 0, 0);
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return new Sizes(declared > 0 ? declared : defaultBinarySize, 0, 0);
            case Types.DECIMAL:
            case Types.NUMERIC: {
                // A null, empty or blank precision or scale falls back to the default. A
                // non-numeric one throws before any size is returned.
                int p = parse(precision, "precision", defaultDecimalPrecision);
                int s = parse(scale, "scale", defaultDecimalScale);
                // Scale is capped at precision: precision 5 with scale 8 gives 5 and 5. This also
                // applies to defaults: a declared precision of 2 with the default scale 4 gives
                // scale 2.
                if (s > p) {
                    s = p;
                }
                return new Sizes(p, s, 10);
            }
            case Types.DOUBLE:
            case Types.FLOAT:
                return new Sizes(15, 0, 10);
            case Types.REAL:
                return new Sizes(7, 0, 10);
            case Types.BIGINT:
                return new Sizes(19, 0, 10);
            case Types.INTEGER:
                return new Sizes(10, 0, 10);
            case Types.SMALLINT:
                return new Sizes(5, 0, 10);
            case Types.TINYINT:
                return new Sizes(3, 0, 10);
            case Types.BIT:
            case Types.BOOLEAN:
                return new Sizes(1, 0, 0);
            case Types.DATE:
                return new Sizes(10, 0, 0);
            case Types.TIME:
                return new Sizes(8, 0, 0);
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                // The three decimal digits are the fraction part. 23 is the length of "yyyy-MM-dd
                // HH:mm:ss.fff".
                return new Sizes(23, 3, 0);
            // Unlisted types are sized like strings, declared size first.
            default:
                return new Sizes(declared > 0 ? declared : defaultColumnSize, 0, 0);
        }
    }

    /**
     * Size of a column that is reported as a string although its script type is of another kind:
     * the longer of the declared length and the width the value needs as text.
     */
    public int mapType(int sqlType, int length, int radix, String typeName, boolean isKey) {
        int width;
        switch (sqlType) {
            // Each integer width is one more than the precision the other mapType gives, which
            // leaves room for a minus sign: 19 becomes 20 and 10 becomes 11.
            case Types.BIGINT:
                width = 20;
                break;
            case Types.INTEGER:
                width = 11;
                break;
            case Types.SMALLINT:
                width = 6;
                break;
            case Types.TINYINT:
                width = 4;
                break;
            case Types.BIT:
            case Types.BOOLEAN:
                width = 5;
                break;
            case Types.DATE:
                width = 10;
                break;
            case Types.TIME:
                width = 8;
                break;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                width = 29;
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                // digits, sign and point
                width = (radix > 0 ? length : 15) + 2;
                break;
            default:
                // Types without a text width of their own take the connection's default column
                // size.
                width = defaultColumnSize;
        }
        // A declared length counts only when radix is 0, and only if it exceeds the width. INTEGER
        // with length 20 and radix 0 gives 20, and with length 5 it gives 11. DECIMAL with length
        // 10 and radix 10 gives 12.
        return Math.max(width, length > 0 && radix == 0 ? length : 0);
    }

    /** Same as {@link #mapType(int, int, int, String, boolean)}. */
    public int mapTypeName(int sqlType, int length, int radix, String typeName, boolean isKey) {
        return mapType(sqlType, length, radix, typeName, isKey);
    }

    /**
     * The type that holds the values of an unsigned column of the given type: the next wider
     * integer type (TINYINT to SMALLINT, SMALLINT to INTEGER, INTEGER to BIGINT, BIGINT to
     * DECIMAL); other types are returned unchanged.
     */
    public static int unsignedTypeOf(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT:
                return Types.SMALLINT;
            case Types.SMALLINT:
                return Types.INTEGER;
            case Types.INTEGER:
                return Types.BIGINT;
            case Types.BIGINT:
                // BIGINT has no wider integer type, so unsigned BIGINT becomes DECIMAL.
                return Types.DECIMAL;
            default:
                return sqlType;
        }
    }

    private static int parse(String value, String what, int fallback) throws Exception {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        try {
            // Surrounding spaces are allowed: " 12 " gives 12.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            // The message quotes the value untrimmed. The NumberFormatException is not kept as the
            // cause.
            throw new Exception("Invalid " + what + " value '" + value + "'.");
        }
    }
}
