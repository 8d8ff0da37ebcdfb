package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * One schema, with the catalog it belongs to and extra attributes kept as name/value pairs.
 */
public class SchemaInfo {
    private final String catalog;
    private final String schema;
    private final List<String> attributes;

    public SchemaInfo(String catalog, String schema, List<String> attributes) {
        this.catalog = catalog;
        this.schema = schema;
        // The given list is kept, not copied; null becomes a new empty list.
        this.attributes = attributes == null ? new ArrayList<String>() : attributes;
    }

    /** A copy of the given schema entry under another catalog and schema name. */
    public static SchemaInfo withCatalogAndSchema(SchemaInfo info, String catalog, String schema) {
        // The new entry shares info's attribute list, so changes made through one show in the
        // other. A null info gives empty attributes.
        return new SchemaInfo(catalog, schema, info == null ? null : info.attributes);
    }

    public String getCatalog() { return catalog; }

    public String getSchema() { return schema; }

    public List<String> getAttributes() { return attributes; }
}
