package NorvaNo;

import java.sql.Types;

/**
 * The SQL type names SHOW COLUMNS and SHOW CREATE TABLE give for java.sql.Types types.
 */
final class SqlTypeNames {
    private SqlTypeNames() {
    }

    /**
     * The type name of a java.sql.Types type (varchar, int, datetime ...).
     *
     * @param sizes receives the usual size and scale of the type, when it has them
     */
    static String typeName(int sqlType, int[] sizes) {
        // Types not listed here fall to the default, varchar with size 255.
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return set(sizes, 1, 0, "bit");
            case Types.TINYINT:
                return set(sizes, 4, 0, "tinyint");
            case Types.SMALLINT:
                return set(sizes, 6, 0, "smallint");
            case Types.INTEGER:
                return set(sizes, 11, 0, "int");
            case Types.BIGINT:
                return set(sizes, 20, 0, "bigint");
            case Types.REAL:
            case Types.FLOAT:
                return set(sizes, 12, 0, "float");
            case Types.DOUBLE:
                return set(sizes, 22, 0, "double");
            case Types.DECIMAL:
            case Types.NUMERIC:
                // This is the only type with a nonzero scale, so sizes receives {18, 4}.
                return set(sizes, 18, 4, "decimal");
            case Types.DATE:
                return set(sizes, 10, 0, "date");
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return set(sizes, 8, 0, "time");
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return set(sizes, 19, 0, "datetime");
            case Types.CHAR:
            case Types.NCHAR:
                return set(sizes, 1, 0, "char");
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return set(sizes, 65535, 0, "text");
            case Types.BINARY:
            case Types.VARBINARY:
                return set(sizes, 255, 0, "varbinary");
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return set(sizes, 65535, 0, "blob");
            default:
                return set(sizes, 255, 0, "varchar");
        }
    }

    /**
     * sizes may be null or of any length. Slot 0 takes the size and slot 1 the scale, and slots
     * that don't exist are skipped.
     */
    private static String set(int[] sizes, int size, int scale, String name) {
        if (sizes != null && sizes.length > 0) {
            sizes[0] = size;
            if (sizes.length > 1) {
                sizes[1] = scale;
            }
        }
        return name;
    }

    /**
     * The type as a column definition writes it: varchar(size), decimal(precision,scale), int ...
     *
     * @param withSize whether text and decimal types carry their size
     */
    static String typeDefinition(int sqlType, int size, int precision, int scale, boolean withSize) {
        // The sizes typeName reports are dropped. The caller's size, precision and scale are used
        // instead, with defaults only for values of zero or less.
        String name = typeName(sqlType, new int[2]);
        if (!withSize) {
            return name;
        }
        switch (name) {
            case "varchar":
            case "char":
            case "varbinary":
                // A size of zero or less falls back to 255, so VARCHAR with size 0 gives
                // varchar(255).
                return name + "(" + (size > 0 ? size : 255) + ")";
            case "decimal":
                // Precision of zero or less becomes 18 and a negative scale becomes 0, so DECIMAL
                // with precision 0 and scale -2 gives decimal(18,0).
                return name + "(" + (precision > 0 ? precision : 18) + "," + Math.max(scale, 0) + ")";
            // Integer, date, time, text and blob types never carry a size, even when one is
            // passed.
            default:
                return name;
        }
    }
}
