package NorvaNo;

import java.sql.Types;

/**
 * Which java.sql.Types types can stand for one another when a value is read.
 */
public class TypeCompatibility {

    /**
     * True when a value of type {@code from} can be read as type {@code to} without loss: the
     * same type, a wider integer or any decimal type for an integer, a wider floating type,
     * any text type for text, and any binary type for binary.
     */
    public static boolean isCompatible(int to, int from) {
        if (to == from) {
            // Note the argument order: the target type comes first.
            return true;
        }
        int ft = family(from);
        int tt = family(to);
        // Any integer reads as DECIMAL or NUMERIC. This is checked before the family test because
        // those are in family 2, not 1.
        if (ft == 1 && (to == Types.DECIMAL || to == Types.NUMERIC)) {
            return true;
        }
        if (ft != tt) {
            return false;
        }
        switch (ft) {
            case 1:
                // Integers rank TINYINT 1 to BIGINT 4, so SMALLINT reads as INTEGER but BIGINT
                // does not.
                return rank(to) >= rank(from);
            case 2:
                // REAL 1, FLOAT and DOUBLE 2, DECIMAL and NUMERIC 3, so DOUBLE reads as DECIMAL
                // but not the reverse.
                return rank(to) >= rank(from);
            case 3:
            case 4:
            case 6:
                // Text, binary and boolean types read as any other type of their own family.
                return true;
            default:
                // Date and time types, and unknown types, match only when they are the same type.
                return false;
        }
    }

    /** 1 integer, 2 floating or decimal, 3 text, 4 binary, 5 date and time, 6 boolean, 0 other. */
    private static int family(int t) {
        switch (t) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return 1;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                return 2;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return 3;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return 4;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return 5;
            case Types.BIT:
            case Types.BOOLEAN:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Ranks only compare within one family; the same numbers are reused across families.
     */
    private static int rank(int t) {
        switch (t) {
            case Types.TINYINT:
                return 1;
            case Types.SMALLINT:
                return 2;
            case Types.INTEGER:
                return 3;
            case Types.BIGINT:
                return 4;
            case Types.REAL:
                return 1;
            case Types.FLOAT:
            case Types.DOUBLE:
                return 2;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return 3;
            default:
                return 0;
        }
    }
}
