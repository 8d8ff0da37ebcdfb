package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes one column of a table, a result or a procedure: where it comes from, its SQL type and
 * size, its flags, and extra attributes kept as name/value pairs (for example "IsArray", "true").
 * Several getters answer under more than one name because the callers use them so.
 */
public class Column {
    protected int ordinal;
    protected String catalog;
    protected String schema;
    protected String table;
    protected String name;
    protected String alias;
    protected String tableAlias;
    protected int sqlType;
    protected int baseType;
    protected int columnSize;
    protected int decimalDigits;
    protected int radix;
    protected boolean dbGenerated;
    protected boolean owned;
    protected boolean hidden;
    protected boolean nullable = true;
    protected boolean readOnly;
    protected boolean key;
    protected boolean autoIncrementing;
    protected String description;
    protected String references;
    /** Extra attributes as name, value, name, value ... */
    protected List<String> attributes;
    protected Object extra;

    public Column(int ordinal, String catalog, String schema, String table, String name, int dataType,
                  int baseType, int columnSize, int decimalDigits, int radix, boolean dbGenerated,
                  boolean owned, boolean hidden, boolean nullable, boolean readOnly, boolean key,
                  boolean autoIncrement, String description, String references, List<String> attributes) {
        this.ordinal = ordinal;
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.name = name;
        this.sqlType = dataType;
        this.baseType = baseType;
        this.columnSize = columnSize;
        this.decimalDigits = decimalDigits;
        this.radix = radix;
        this.dbGenerated = dbGenerated;
        this.owned = owned;
        this.hidden = hidden;
        this.nullable = nullable;
        this.readOnly = readOnly;
        this.key = key;
        this.autoIncrementing = autoIncrement;
        this.description = description;
        this.references = references;
        // The caller's list is copied, so later setProperty calls do not change it. Null starts an
        // empty list that attributes can be added to.
        this.attributes = attributes == null ? new ArrayList<String>() : new ArrayList<String>(attributes);
    }

    /** A plain column of the given SQL type and size. */
    public Column(String name, int dataType, int columnSize) {
        // The base type equals the SQL type, the column is nullable, and every other flag is
        // false.
        this(0, null, null, null, name, dataType, dataType, columnSize, 0, 0, false, false, false, true,
             false, false, false, null, null, null);
    }

    /** A column with a display alias, of the given SQL type and size. */
    public Column(String name, String alias, int dataType, int columnSize) {
        this(name, dataType, columnSize);
        this.alias = alias;
    }

    /** A VARCHAR column with a display alias. */
    public Column(String name, String alias) {
        // Every such text column gets size 2000.
        this(name, alias, java.sql.Types.VARCHAR, 2000);
    }

    /**
     * Copies the descriptive parts of a column under a new position and the given values; the
     * alias and table alias of the source column are kept.
     */
    public static Column copyWithPosition(Column source, int ordinal, String catalog, String schema, String table,
                                          String name, int dataType, int baseType, int columnSize, int decimalDigits,
                                          int radix, boolean dbGenerated, boolean owned, boolean hidden,
                                          boolean nullable, boolean readOnly, boolean key, boolean autoIncrement,
                                          String description, String references, List<String> attributes,
                                          Object extra) {
        Column c = new Column(ordinal, catalog, schema, table, name, dataType, baseType, columnSize, decimalDigits,
                              radix, dbGenerated, owned, hidden, nullable, readOnly, key, autoIncrement,
                              description, references, attributes);
        // A null source leaves both aliases null. The extra value always comes from the argument,
        // never from the source.
        c.alias = source == null ? null : source.alias;
        c.tableAlias = source == null ? null : source.tableAlias;
        c.extra = extra;
        return c;
    }

    public int getOrdinal() { return ordinal; }

    public String getCatalog() { return catalog; }
    public String getBaseCatalogName() { return catalog; }

    public String getSchema() { return schema; }
    public String getBaseSchemaName() { return schema; }

    public String getTable() { return table; }
    public String getTableName() { return table; }
    public String getBaseTableName() { return table; }

    /** The table alias when the column was selected through one, else the table name. */
    public String getTableAlias() { return tableAlias != null ? tableAlias : table; }

    public void setTableAlias(String tableAlias) { this.tableAlias = tableAlias; }

    public String getName() { return name; }
    public String getColumn() { return name; }
    public String getBaseColumnName() { return name; }

    /** The name a result shows for the column: its alias when it has one, else its name. */
    public String getColumnName() { return alias != null ? alias : name; }

    public String getAlias() { return alias; }
    public String getColumnAlias() { return alias; }

    public void setAlias(String alias) { this.alias = alias; }

    /** The name the column has in the source rows (its base name). */
    public String getSourceName() { return name; }

    /** Lower-cased table name, the key under which a table's columns are grouped; null without one. */
    public String getTableKey() {
        // Both null and empty names give null, and "Orders" gives "orders".
        return table == null || table.isEmpty() ? null : table.toLowerCase();
    }

    /** java.sql.Types code of the column. */
    public int getDataType() { return sqlType; }
    public int getSqlType() { return sqlType; }
    public int getType() { return sqlType; }

    public int getBaseType() { return baseType; }

    public int getColumnSize() { return columnSize; }
    public int getLength() { return columnSize; }

    /** Precision: the digits of a numeric column, the size of any other (JDBC COLUMN_SIZE). */
    public int getPrecision() { return columnSize; }
    public int getNumericPrecision() { return getPrecision(); }

    public int getScale() { return decimalDigits; }
    public int getDecimalDigits() { return decimalDigits; }
    public int getNumericScale() { return decimalDigits; }

    /** NUM_PREC_RADIX: 10 for numeric columns, 0 when it does not apply. */
    public int getRadix() { return radix; }

    public boolean isDbGenerated() { return dbGenerated; }
    public boolean isOwned() { return owned; }
    public boolean isHidden() { return hidden; }
    public boolean isNullable() { return nullable; }
    public boolean isReadOnly() { return readOnly; }
    public boolean isKey() { return key; }
    public boolean isPrimaryKey() { return key; }
    public boolean isAutoIncrement() { return autoIncrementing; }

    /** Required when the "required" attribute says so. */
    public boolean isRequired() {
        String required = getProperty("required");
        // "true" and "yes" in any case, and "1", count, with surrounding spaces ignored. Any other
        // value, or no attribute, means not required.
        return required != null && ("true".equalsIgnoreCase(required.trim()) || "1".equals(required.trim())
                || "yes".equalsIgnoreCase(required.trim()));
    }

    public String getDescription() { return description; }
    public String getReferences() { return references; }

    /** Formula of a computed column ("formula" attribute), or null. */
    public String getFormula() { return getProperty("formula"); }

    /** Qualifier (dotted path prefix) of the column, from its "qualifier" attribute. */
    public String getQualifier() { return getProperty("qualifier"); }

    /**
     * This is the column's own list, not a copy, so changes made through it show in the column.
     */
    public List<String> getAttributes() { return attributes; }

    public Object getExtra() { return extra; }

    /**
     * Attribute value by name, ignoring case; null when absent. As in {@link ResultTable}, a name
     * without a prefix also finds its "other:" form and an "other:" name also finds the bare form,
     * so "xPath" reaches the "other:xPath" a discovery row carries.
     */
    public String getProperty(String attrName) {
        if (attrName == null || attributes == null) {
            return null;
        }
        // The exact name is tried first, so a plain "xPath" attribute wins over "other:xPath".
        String value = findProperty(attrName);
        if (value == null) {
            // 6 is the length of "other:", matched in any case. A name with any other prefix gets
            // no second lookup.
            if (attrName.regionMatches(true, 0, "other:", 0, 6)) {
                value = findProperty(attrName.substring(6));
            } else if (attrName.indexOf(':') < 0) {
                value = findProperty("other:" + attrName);
            }
        }
        return value;
    }

    private String findProperty(String attrName) {
        // Pairs are read two at a time, and a trailing name without a value is ignored. The first
        // match in any case wins.
        for (int i = 0; i + 1 < attributes.size(); i += 2) {
            if (attrName.equalsIgnoreCase(attributes.get(i))) {
                return attributes.get(i + 1);
            }
        }
        return null;
    }

    public String getAttribute(String attrName) { return getProperty(attrName); }
    public String getAttr(String attrName) {
        // A few well-known attribute names answer from the column itself.
        if ("BaseColumnName".equalsIgnoreCase(attrName)) {
            return name;
        }
        if ("TableName".equalsIgnoreCase(attrName)) {
            return table;
        }
        return getProperty(attrName);
    }

    /** Sets (or replaces) an attribute. */
    public void setProperty(String attrName, String value) {
        // On a match the stored name keeps its case and only the value is replaced. Otherwise the
        // pair is appended at the end.
        for (int i = 0; i + 1 < attributes.size(); i += 2) {
            if (attrName.equalsIgnoreCase(attributes.get(i))) {
                attributes.set(i + 1, value);
                return;
            }
        }
        attributes.add(attrName);
        attributes.add(value);
    }

    @Override
    public String toString() {
        // This gives "orders.id", or just "id" without a table.
        return (table == null ? "" : table + ".") + name;
    }
}
