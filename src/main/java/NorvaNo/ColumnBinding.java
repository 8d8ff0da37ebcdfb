package NorvaNo;

/**
 * A column of a statement result made in the driver (the SHOW statements): the attribute of the
 * row items that holds its values, the label the result shows, the column of a source table it
 * comes from, and its java.sql.Types type.
 */
public class ColumnBinding {
    private final String name;
    private final String label;
    private final String sourceName;
    private final int sqlType;

    public ColumnBinding(String name, String label, String sourceName, int sqlType) {
        this.name = name;
        // A null label or source name falls back to the name, so ("Name", null, null, VARCHAR)
        // shows and reads "Name".
        this.label = label == null ? name : label;
        this.sourceName = sourceName == null ? name : sourceName;
        this.sqlType = sqlType;
    }

    /** A text column whose label is the name. */
    public ColumnBinding(String name) {
        this(name, name, name, java.sql.Types.VARCHAR);
    }

    /** The attribute of the row items that holds the column's values. */
    public String getName() {
        return name;
    }

    /** The column label of the result. */
    public String getLabel() {
        return label;
    }

    /** The column of the source table the values come from. */
    public String getSourceName() {
        return sourceName;
    }

    public int getSqlType() {
        return sqlType;
    }
}
