package NorvaNo;

/**
 * One row of a target driver's type table: a type name and its java.sql.Types code, its largest
 * size, and how a column of the type is declared (createFormat, in which {0} stands for the size
 * or precision and {1} for the scale).
 */
public class DataTypeInfo {
    public String typeName;
    public int sqlType;
    /** The standard java.sql.Types code of a type that the driver lists under a code of its own. */
    public int baseSqlType;
    public int columnSize;
    public String createFormat;
    public String createParams;
    public String localTypeName;
    public boolean fixedSize;
    public boolean sizeOptional;
    public String defaultPrecision;
    public String defaultScale;

    /** The declaration pattern: createFormat, else the name with the parameters createParams names. */
    public String getFormat() {
        if (!StringUtil.isNullOrEmpty(createFormat)) {
            return createFormat;
        }
        // A null createParams counts as none and gives the bare type name.
        String params = createParams == null ? "" : createParams.toLowerCase();
        // Scale is tested first, so "precision,scale" on DECIMAL gives "DECIMAL({0},{1})".
        if (params.contains("scale")) {
            return typeName + "({0},{1})";
        }
        // Substring tests, so "max length" also matches and gives "NAME({0})".
        if (params.contains("length") || params.contains("precision") || params.contains("max")) {
            return typeName + "({0})";
        }
        return typeName;
    }
}
