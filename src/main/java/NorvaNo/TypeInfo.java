package NorvaNo;

import java.sql.Types;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * The column types a target database is written with: for each java.sql.Types code the text of
 * the column type in CREATE TABLE, a pattern in which {0} stands for the size (or precision) and
 * {1} for the scale. Text longer than the largest VARCHAR of the target, and text of unknown
 * size, takes the long text type.
 */
public class TypeInfo {
    private final Map<Integer, String> formats = new HashMap<Integer, String>();
    private String longText = "CLOB";
    private int maxVarchar = 4000;
    private int maxPrecision = 31;

    /** The standard SQL types, which most targets accept as they are. */
    public TypeInfo() {
        set("BOOLEAN", Types.BIT, Types.BOOLEAN);
        set("SMALLINT", Types.TINYINT, Types.SMALLINT);
        set("INTEGER", Types.INTEGER);
        set("BIGINT", Types.BIGINT);
        set("REAL", Types.REAL);
        set("DOUBLE PRECISION", Types.FLOAT, Types.DOUBLE);
        set("DECIMAL({0},{1})", Types.DECIMAL, Types.NUMERIC);
        set("VARCHAR({0})", Types.CHAR, Types.VARCHAR, Types.NCHAR, Types.NVARCHAR, Types.LONGVARCHAR,
            Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB, Types.OTHER, Types.JAVA_OBJECT, Types.SQLXML);
        set("DATE", Types.DATE);
        set("TIME", Types.TIME, Types.TIME_WITH_TIMEZONE);
        set("TIMESTAMP", Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE);
        set("BLOB", Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB);
    }

    /**
     * The with methods work on copies made here, so the table they are called on never changes.
     */
    private TypeInfo(TypeInfo other) {
        formats.putAll(other.formats);
        longText = other.longText;
        maxVarchar = other.maxVarchar;
        maxPrecision = other.maxPrecision;
    }

    private void set(String format, int... sqlTypes) {
        for (int t : sqlTypes) {
            formats.put(t, format);
        }
    }

    /** A copy of the type table. */
    public TypeInfo copy() {
        return new TypeInfo(this);
    }

    /** A copy in which the given types are written with another pattern. */
    public TypeInfo with(String format, int... sqlTypes) {
        TypeInfo copy = new TypeInfo(this);
        copy.set(format, sqlTypes);
        return copy;
    }

    /** A copy with another long text type, used past the given VARCHAR size. */
    public TypeInfo withLongText(String type, int maxVarchar) {
        TypeInfo copy = new TypeInfo(this);
        copy.longText = type;
        copy.maxVarchar = maxVarchar;
        return copy;
    }

    /** A copy whose DECIMAL columns take at most the given precision. */
    public TypeInfo withMaxPrecision(int maxPrecision) {
        TypeInfo copy = new TypeInfo(this);
        copy.maxPrecision = maxPrecision;
        return copy;
    }

    /**
     * The standard types with those of a driver's type table in their place: for each java.sql.Types
     * code, the first row of that code; a text type's largest size becomes the VARCHAR limit.
     */
    public static TypeInfo fromRows(Iterable<DataTypeInfo> rows) {
        // Codes that no row mentions keep the default table's pattern.
        TypeInfo info = new TypeInfo(DefaultDialect.DEFAULT_TYPE_INFO);
        java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
        for (DataTypeInfo row : rows) {
            // A repeated code is skipped, so the first row of each code wins; null rows and rows
            // without a name are ignored.
            if (row == null || row.typeName == null || !seen.add(row.sqlType)) {
                continue;
            }
            info.formats.put(row.sqlType, row.getFormat());
            // A size of 0 or less keeps the current limit.
            if (row.sqlType == Types.VARCHAR && row.columnSize > 0) {
                info.maxVarchar = row.columnSize;
            }
            if ((row.sqlType == Types.DECIMAL || row.sqlType == Types.NUMERIC) && row.columnSize > 0) {
                info.maxPrecision = row.columnSize;
            }
        }
        return info;
    }

    /**
     * The column type for a value of the given java.sql.Types code, size and scale, as written in
     * CREATE TABLE.
     */
    public String getTypeName(int sqlType, int size, int scale) {
        String format = formats.get(sqlType);
        if (format == null) {
            // An unknown code is written like VARCHAR.
            format = formats.get(Types.VARCHAR);
        }
        // Only a pattern beginning "VARCHAR" switches to the long type. With the default limit of
        // 4000, size 5000 or 0 gives CLOB and size 100 gives VARCHAR(100).
        if (format.startsWith("VARCHAR") && (size <= 0 || size > maxVarchar)) {
            return longText;
        }
        if (format.contains("{1}")) {
            // Precision is capped, and scale is held between 0 and that precision. Size 50 with
            // scale 10 gives DECIMAL(31,10), size 0 gives precision 31, and scale -2 gives 0.
            int precision = size <= 0 ? maxPrecision : Math.min(size, maxPrecision);
            int s = Math.max(0, Math.min(scale, precision));
            return MessageFormat.format(format, Integer.toString(precision), Integer.toString(s));
        }
        // Integer.toString keeps MessageFormat from grouping digits, which would write 4000 as
        // "4,000". A pattern without {0} ignores the size.
        return MessageFormat.format(format, Integer.toString(size));
    }
}
