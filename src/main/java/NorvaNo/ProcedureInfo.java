package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * One stored procedure or function as metadata lists it: catalog, schema, name, type
 * ("PROCEDURE" or "FUNCTION"), whether it is hidden, its remarks and extra attributes kept as
 * name/value pairs.
 */
public class ProcedureInfo implements NamedRecordList.Entry {
    private final String catalog;
    private final String schema;
    private final String name;
    private final String type;
    private final boolean hidden;
    private final String remarks;
    private final List<String> attributes;

    public ProcedureInfo(String catalog, String schema, String name, String type, boolean hidden,
                         String remarks, List<String> attributes) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.hidden = hidden;
        this.remarks = remarks;
        // A null list becomes an empty list so getProperty never sees null; a given list is kept
        // as is, not copied, so later changes show here.
        this.attributes = attributes == null ? new ArrayList<String>() : attributes;
    }

    public ProcedureInfo(String catalog, String schema, String name, String type, String remarks,
                         List<String> attributes) {
        // Procedures built this way are never hidden.
        this(catalog, schema, name, type, false, remarks, attributes);
    }

    public String getCatalog() { return catalog; }

    public String getSchema() { return schema; }

    public String getName() { return name; }

    /** "PROCEDURE" or "FUNCTION". */
    public String getType() { return type; }

    public boolean isHidden() { return hidden; }

    public String getRemarks() { return remarks; }

    public List<String> getAttributes() { return attributes; }

    /** Attribute value by name, ignoring case; null when absent. */
    public String getProperty(String attrName) {
        // Walks pairs: even indexes hold names, odd ones values. A trailing name without a value
        // is skipped, and the first match wins.
        for (int i = 0; i + 1 < attributes.size(); i += 2) {
            // Names in the list must not be null.
            if (attributes.get(i).equalsIgnoreCase(attrName)) {
                return attributes.get(i + 1);
            }
        }
        return null;
    }
}
