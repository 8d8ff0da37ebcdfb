package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * One parameter or result column of a stored procedure. The direction uses the
 * DatabaseMetaData.procedureColumn* codes: 1 IN, 2 INOUT, 3 result column, 4 OUT, 5 return value,
 * 0 unknown. Extra attributes are kept as name/value pairs (for example "IsArray", "true").
 */
public class ProcedureParameter {
    private final int ordinal;
    private final String catalog;
    private final String schema;
    private final String procedure;
    private final String name;
    private final int direction;
    private final int dataType;
    private final String typeName;
    private final int precision;
    private final int scale;
    private final boolean nullable;
    private final boolean required;
    private final boolean sensitive;
    private final String description;
    private final List<String> attributes;

    public ProcedureParameter(int ordinal, String catalog, String schema, String procedure, String name,
                              int direction, int dataType, String typeName, int precision, int scale,
                              boolean nullable, boolean required, boolean sensitive, String description,
                              List<String> attributes) {
        this.ordinal = ordinal;
        this.catalog = catalog;
        this.schema = schema;
        this.procedure = procedure;
        this.name = name;
        this.direction = direction;
        this.dataType = dataType;
        this.typeName = typeName;
        this.precision = precision;
        this.scale = scale;
        this.nullable = nullable;
        this.required = required;
        this.sensitive = sensitive;
        this.description = description;
        // A null list becomes an empty list; a given list is kept, not copied.
        this.attributes = attributes == null ? new ArrayList<String>() : attributes;
    }

    /**
     * Direction code for a direction name as scripts write it: IN, INOUT (or IN_OUT), OUT,
     * RETURN (or RETURN_VALUE), RESULT_COLUMN (or RESULT); 0 for anything else.
     */
    public static int directionOf(String direction) {
        // A null direction counts as unknown, 0.
        if (direction == null) {
            return 0;
        }
        // Spaces and underscores are removed and case is ignored, so "in out", "IN_OUT" and
        // "Return_Value" all match.
        switch (direction.trim().toUpperCase().replace(" ", "").replace("_", "")) {
            // INPUT and OUTPUT are accepted as well as IN and OUT.
            case "IN":
            case "INPUT":
                return 1;
            case "INOUT":
                return 2;
            case "RESULTCOLUMN":
            case "RESULT":
                return 3;
            case "OUT":
            case "OUTPUT":
                return 4;
            case "RETURN":
            case "RETURNVALUE":
                return 5;
            // An unrecognised name gives the unknown code rather than an error.
            default:
                return 0;
        }
    }

    /** Position of the parameter, from 0 in script order. */
    public int getOrdinal() { return ordinal; }
    /** 1-based position, as JDBC numbers parameters. */
    public int getIndex() { return ordinal + 1; }

    public String getCatalog() { return catalog; }
    public String getCatalogName() { return catalog; }

    public String getSchema() { return schema; }
    public String getSchemaName() { return schema; }

    public String getProcedureName() { return procedure; }
    /** The name that identifies the procedure within its schema; the procedure name here. */
    public String getSpecificName() { return procedure; }

    public String getName() { return name; }
    public String getColumnName() { return name; }

    /**
     * One of the codes in the class comment: 1 to 5, or 0.
     */
    public int getDirection() { return direction; }
    /** Same as {@link #getDirection()}; 1 and 2 take input values. */
    public int getKind() { return direction; }

    /** java.sql.Types code. */
    public int getDataType() { return dataType; }
    public String getTypeName() { return typeName; }

    public int getPrecision() { return precision; }
    public int getScale() { return scale; }

    public boolean isNullable() { return nullable; }
    public boolean isRequired() { return required; }
    public boolean isSensitive() { return sensitive; }

    public String getDescription() { return description; }

    public List<String> getAttributes() { return attributes; }

    /** Attribute value by name, ignoring case; null when absent. */
    public String getAttribute(String attrName) {
        // Pairs are flat: a name at an even index, its value next. A trailing name without a value
        // is skipped, and the first match wins.
        for (int i = 0; i + 1 < attributes.size(); i += 2) {
            if (attributes.get(i).equalsIgnoreCase(attrName)) {
                return attributes.get(i + 1);
            }
        }
        return null;
    }

    /**
     * Another name for getAttribute.
     */
    public String getExtraInfo(String attrName) { return getAttribute(attrName); }
}
