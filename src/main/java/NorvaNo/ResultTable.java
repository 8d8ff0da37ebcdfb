package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * One table or view as metadata lists it: catalog, schema, name, type ("TABLE", "VIEW", ...),
 * the raw properties text of its script, a description, whether it is hidden, and extra
 * attributes kept as name/value pairs (for example "other:xpath", "$.people").
 */
public class ResultTable implements NamedRecordList.Entry {
    private final String catalog;
    private final String schema;
    private final String name;
    private final String type;
    private final String properties;
    private final String description;
    private final boolean hidden;
    private final List<String> attributes;

    public ResultTable(String catalog, String schema, String name, String type, String properties,
                       String description, boolean hidden, List<String> attributes) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.properties = properties;
        this.description = description;
        this.hidden = hidden;
        // A null list becomes an empty one, so find and getPropertyNames need no null check. A
        // given list is kept as it is, not copied, so later changes to it show here.
        this.attributes = attributes == null ? new ArrayList<String>() : attributes;
    }

    public String getCatalog() { return catalog; }

    public String getSchema() { return schema; }
    public String getSchemaName() { return schema; }

    public String getName() { return name; }
    public String getTable() { return name; }
    public String getTableName() { return name; }

    /** "TABLE", "VIEW" or another type name. */
    public String getType() { return type; }

    /** The properties text of the table's script, or null. */
    public String getProperties() { return properties; }

    public String getDescription() { return description; }

    public boolean isHidden() { return hidden; }

    /** True for a table defined by a script file of the Location folder (it has a "Location" attribute). */
    public boolean isCustom() {
        return find("Location") != null;
    }

    public List<String> getAttributes() { return attributes; }

    /** Names of the extra attributes, in order. */
    public List<String> getPropertyNames() {
        List<String> names = new ArrayList<String>();
        // Attributes are stored flat as name, value, name, value. A trailing name without a value
        // is skipped.
        for (int i = 0; i + 1 < attributes.size(); i += 2) {
            names.add(attributes.get(i));
        }
        return names;
    }

    /**
     * Attribute value by name, ignoring case. A name without a prefix also finds its "other:"
     * form, and an "other:" name also finds the bare form, so "xpath" and "other:xpath" reach the
     * same value. Null when absent.
     */
    public String getProperty(String attrName) {
        if (attrName == null) {
            return null;
        }
        String value = find(attrName);
        if (value == null) {
            // Case-insensitive test for the "other:" prefix, whose length is six.
            if (attrName.regionMatches(true, 0, "other:", 0, 6)) {
                value = find(attrName.substring(6));
            } else if (attrName.indexOf(':') < 0) {
                value = find("other:" + attrName);
            }
        }
        return value;
    }

    public String get(String attrName) { return getProperty(attrName); }
    public String getValue(String attrName) { return getProperty(attrName); }
    public String getAttr(String attrName) { return getProperty(attrName); }
    public String getAttribute(String attrName) { return getProperty(attrName); }

    private String find(String attrName) {
        // The first pair with a matching name wins, so a repeated name later in the list is never
        // reached.
        for (int i = 0; i + 1 < attributes.size(); i += 2) {
            if (attrName.equalsIgnoreCase(attributes.get(i))) {
                return attributes.get(i + 1);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // A null catalog or schema is left out along with its dot. For example, schema "dbo" and
        // name "t" give "dbo.t".
        return (catalog == null ? "" : catalog + ".") + (schema == null ? "" : schema + ".") + name;
    }
}
