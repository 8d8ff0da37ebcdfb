/*
 * Holds the descriptive attributes of one table column on top of BaseValue.
 */
package NorvaNo;

public class ColumnInfo extends BaseValue {
    private String schemaName;
    private long length;
    private String typeName;
    private String catalogName;
    private String remarks;
    private String defaultValue;
    private boolean nullable;

    /**
     * Arguments arrive as default value, catalog, schema, length, type name, remarks, nullable, an
     * order that differs from the field order.
     */
    public ColumnInfo(String defaultValue, String catalog, String schema, long length, String typeName, String remarks, boolean nullable) {

        this.schemaName = schema;
        this.length = length;
        this.typeName = typeName;
        this.catalogName = catalog;
        this.remarks = remarks;
        this.defaultValue = defaultValue;
        this.nullable = nullable;
    }

    /**
     * Constructs an empty column description.
     */
    public ColumnInfo() {
        schemaName = "";
        length = 0;
        typeName = "";
        catalogName = "";
        remarks = "";
        defaultValue = "";
        nullable = false;
    }

    public boolean isNullable() {
        return nullable;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone is enough here because every field this class adds is a String or a
        // primitive.
        ColumnInfo c = (ColumnInfo) super.clone();

        return c;
    }
}
