package NorvaNo;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.List;

/**
 * Names and codes of column types as scripts write them ("string", "int", "datetime", ...),
 * identifier checks, and building procedure parameters from script attributes.
 */
public class IdentifierUtil {
    /**
     * The sizes of a column type as the type system works them out: {column size, decimal digits,
     * radix} (see {@link TypeMapper#mapType}).
     */
    public static int[] resolveTypeInfo(TypeMapper types, int sqlType, Integer size, String precision, String scale,
                                        boolean isKey) throws Exception {
        // The array order is fixed: column size, decimal digits, radix.
        TypeMapper.Sizes sizes = types.mapType(sqlType, size, precision, scale, isKey);
        return new int[] {sizes.columnSize, sizes.decimalDigits, sizes.radix};
    }


    /**
     * java.sql.Types code for a script or SQL type name, ignoring case; VARCHAR for null or an
     * unknown name.
     */
    public static int getTypeCode(String typeName) {
        int code = codeOf(typeName);
        // An unknown name silently becomes VARCHAR; isKnownType tells the two cases apart.
        return code == UNKNOWN ? Types.VARCHAR : code;
    }

    /**
     * No java.sql.Types constant has this value, so it can mark "not found".
     */
    private static final int UNKNOWN = Integer.MIN_VALUE;

    /** True when the name is a script or SQL type name this class knows. */
    static boolean isKnownType(String typeName) {
        return codeOf(typeName) != UNKNOWN;
    }

    private static int codeOf(String typeName) {
        if (typeName == null) {
            return UNKNOWN;
        }
        String t = typeName.trim().toLowerCase();
        // Drops a size suffix, so "varchar(50)" reads as "varchar". A name starting with "(" is
        // left whole, because paren must be above 0.
        int paren = t.indexOf('(');
        if (paren > 0) {
            t = t.substring(0, paren).trim();
        }
        switch (t) {
            case "string":
            case "varchar":
            case "nvarchar":
            case "text":
            case "uuid":
            case "guid":
                return Types.VARCHAR;
            case "char":
            case "nchar":
                return Types.CHAR;
            case "longvarchar":
            case "longtext":
            case "clob":
                return Types.LONGVARCHAR;
            case "int":
            case "integer":
            case "int32":
                return Types.INTEGER;
            case "long":
            case "bigint":
            case "int64":
                return Types.BIGINT;
            case "short":
            case "smallint":
            case "int16":
                return Types.SMALLINT;
            case "byte":
            case "tinyint":
                return Types.TINYINT;
            case "double":
                return Types.DOUBLE;
            case "float":
                return Types.FLOAT;
            case "real":
                return Types.REAL;
            case "decimal":
            case "number":
            case "money":
                return Types.DECIMAL;
            case "numeric":
                return Types.NUMERIC;
            case "bool":
            case "boolean":
                return Types.BOOLEAN;
            case "bit":
                return Types.BIT;
            case "date":
                return Types.DATE;
            case "time":
                return Types.TIME;
            case "datetime":
            case "timestamp":
            case "datetime2":
                return Types.TIMESTAMP;
            case "datetimeoffset":
                return Types.TIMESTAMP_WITH_TIMEZONE;
            case "binary":
            case "varbinary":
            case "base64binary":
            case "bytes":
                return Types.VARBINARY;
            case "longvarbinary":
            case "blob":
                return Types.LONGVARBINARY;
            default:
                return UNKNOWN;
        }
    }

    /** Script type name of a java.sql.Types code, as schema files write it. */
    public static String getTypeName(int sqlType) {
        // The mapping loses detail. REAL gives "float", which reads back as FLOAT, and
        // TIMESTAMP_WITH_TIMEZONE gives "datetime", which reads back as TIMESTAMP. Unknown codes
        // give "string".
        switch (sqlType) {
            case Types.INTEGER:
                return "int";
            case Types.BIGINT:
                return "long";
            case Types.SMALLINT:
                return "short";
            case Types.TINYINT:
                return "byte";
            case Types.DOUBLE:
                return "double";
            case Types.FLOAT:
            case Types.REAL:
                return "float";
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "decimal";
            case Types.BIT:
            case Types.BOOLEAN:
                return "bool";
            case Types.DATE:
                return "date";
            case Types.TIME:
                return "time";
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "datetime";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "binary";
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
                return "longvarchar";
            default:
                return "string";
        }
    }

    /** Same as {@link #getTypeName(int)}. */
    public static String toTypeName(int sqlType) {
        return getTypeName(sqlType);
    }

    /** The JDBC name of a java.sql.Types code, for example "VARCHAR"; "OTHER" for an unknown code. */
    public static String typeName(int sqlType) {
        try {
            // JDBCType.valueOf throws IllegalArgumentException for a code it does not know.
            return JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException ex) {
            return "OTHER";
        }
    }

    /**
     * The type family a script type name belongs to, as a java.sql.Types code: the type of its
     * canonical name ("int" and "integer" both give INTEGER).
     */
    public static int getBaseType(String typeName) {
        return getTypeCode(typeName);
    }

    /** Same as {@link #getBaseType(String)}. */
    public static int getRadix(String typeName) {
        return getBaseType(typeName);
    }

    /**
     * True for a plain identifier: a letter or underscore followed by letters, digits or
     * underscores.
     */
    public static boolean isIdentifier(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        // Character.isLetter also accepts non-ASCII letters, so "é1" passes.
        if (!Character.isLetter(name.charAt(0)) && name.charAt(0) != '_') {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return false;
            }
        }
        return true;
    }

    /**
     * True for the system scripts (names starting with "sys_", in any case), which are run by the
     * engine itself and never listed as tables or procedures.
     */
    public static boolean isReserved(String fileName) {
        if (fileName == null) {
            return false;
        }
        String name = fileName;
        // Both "/" and "\" are treated as separators, so a path in either style is reduced to its
        // file name.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        // regionMatches is false for names shorter than four characters.
        return name.regionMatches(true, 0, "sys_", 0, 4);
    }

    /** A name reference is valid when it names a table; schema and catalog are optional. */
    public static boolean isValid(String schema, String table, String catalog) {
        // Schema and catalog are not checked at all; a blank table name is invalid.
        return table != null && !table.trim().isEmpty();
    }

    /**
     * Removes the quoting of an identifier: [name], "name" or `name`; doubled closing quotes
     * inside become single. Other text is returned trimmed.
     */
    public static String normalizeIdentifier(String name) {
        if (name == null) {
            return null;
        }
        String s = name.trim();
        // A single character such as "[" is returned as is.
        if (s.length() >= 2) {
            char first = s.charAt(0);
            char last = s.charAt(s.length() - 1);
            if (first == '[' && last == ']') {
                // For example, "[a]]b]" becomes "a]b".
                return s.substring(1, s.length() - 1).replace("]]", "]");
            }
            // Mismatched quotes such as "[name" or "\"name`" are returned trimmed, quotes
            // included.
            if ((first == '"' || first == '`') && last == first) {
                String q = String.valueOf(first);
                return s.substring(1, s.length() - 1).replace(q + q, q);
            }
        }
        return s;
    }

    /**
     * Where a table's schema comes from: FROM_SCRIPTINFO when a table script "&lt;table&gt;.rsd"
     * exists in the folder or among the scripts the connection finds, else NONE.
     */
    public static SchemaSource resolveSource(String directory, BaseRsbConnection.ScriptFiles files, String tableName)
            throws Exception {
        if (tableName == null || tableName.isEmpty()) {
            return SchemaSource.NONE;
        }
        String fileName = tableName + ".rsd";
        // The folder is checked before the connection's script list; the table name is used as
        // given, including its case.
        if (directory != null && !directory.isEmpty() && new java.io.File(directory, fileName).isFile()) {
            return SchemaSource.FROM_SCRIPTINFO;
        }
        if (files != null && files.exists(fileName)) {
            return SchemaSource.FROM_SCRIPTINFO;
        }
        return SchemaSource.NONE;
    }

    /**
     * The columns of the one-row DUAL table: a single VARCHAR(1) column named DUMMY.
     */
    public static Column[] loadColumns(String catalog, String schema, String tableName) {
        // A null table name is reported as DUAL.
        return new Column[] {
            new ColumnDefinition(0, catalog, schema, tableName == null ? "DUAL" : tableName, "DUMMY",
                                 Types.VARCHAR, Types.VARCHAR, 1, 0, 0, false, false, false, true, true,
                                 false, false, "The single column of the DUAL table.", null, null)
        };
    }

    /**
     * Builds a procedure parameter from script attributes. The direction is a name such as "IN",
     * "OUT", "INOUT", "RETURN" or "RESULT_COLUMN"; size and scale are the texts from the script
     * (a missing or unreadable size counts as 2000, a missing scale as 0).
     */
    public static ProcedureParameter createParameter(String catalog, String schema, String procedure, String name,
                                                     String direction, boolean nullable, boolean required,
                                                     boolean sensitive, String dataType, String columnSize,
                                                     String scale, String description, int ordinal,
                                                     List<String> attributes) {
        int sqlType = getTypeCode(dataType);
        int size = toInt(columnSize, 2000);
        int s = toInt(scale, 0);
        // For these types the size from the script is replaced by a fixed size: the digits of the
        // largest value (INTEGER 10, BIGINT 19, SMALLINT 5, TINYINT 3), or the text length for
        // DATE 10 ("yyyy-MM-dd") and TIMESTAMP 23 ("yyyy-MM-dd HH:mm:ss.SSS"). Other types keep
        // the script size or 2000.
        switch (sqlType) {
            case Types.INTEGER:
                size = 10;
                break;
            case Types.BIGINT:
                size = 19;
                break;
            case Types.SMALLINT:
                size = 5;
                break;
            case Types.TINYINT:
                size = 3;
                break;
            case Types.BIT:
            case Types.BOOLEAN:
                size = 1;
                break;
            case Types.DATE:
                size = 10;
                break;
            case Types.TIMESTAMP:
                size = 23;
                break;
            default:
                break;
        }
        // The type name keeps the script's own spelling, for example "int32", while sqlType holds
        // the mapped code.
        String typeName = dataType == null || dataType.isEmpty() ? "string" : dataType;
        return new ProcedureParameter(ordinal, catalog, schema, procedure, name,
                                      ProcedureParameter.directionOf(direction), sqlType, typeName, size, s,
                                      nullable, required, sensitive, description, attributes);
    }

    private static int toInt(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            // The text is trimmed first; a non-integer such as "12.5" falls back.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }
}
