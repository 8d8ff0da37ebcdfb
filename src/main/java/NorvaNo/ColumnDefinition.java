package NorvaNo;

import java.util.List;

/**
 * A column as metadata reports it (getColumns) or as a CREATE/ALTER TABLE statement declares it.
 * The declared form keeps the statement's own text in the public fields: {@link #dataType} is the
 * type name as written, {@link #size} and {@link #scale} the declared size and scale,
 * {@link #autoIncrement} the identity clause; name, key and nullable are shared with the metadata
 * form.
 */
public class ColumnDefinition extends Column {
    /** Declared type name, for example "VARCHAR". */
    public String dataType;
    /** Script type name of the declared type, for example "string". */
    public String rsbType;
    /** Declared size, as written; null when none. */
    public String size;
    /** Declared scale, as written; null when none. */
    public String scale;
    public String defaultValue;
    /** Identity clause of the declaration; null or empty when the column is not generated. */
    public String autoIncrement;
    public boolean primaryKey;
    public String remarks;

    public ColumnDefinition(int ordinal, String catalog, String schema, String table, String name, int dataType,
                            int baseType, int columnSize, int decimalDigits, int radix, boolean dbGenerated,
                            boolean owned, boolean hidden, boolean nullable, boolean readOnly, boolean key,
                            boolean autoIncrement, String description, String references, List<String> attributes) {
        super(ordinal, catalog, schema, table, name, dataType, baseType, columnSize, decimalDigits, radix,
              dbGenerated, owned, hidden, nullable, readOnly, key, autoIncrement, description, references,
              attributes);
        // The metadata form mirrors key and description here. The three-value constructor leaves
        // primaryKey false and remarks null.
        this.primaryKey = key;
        this.remarks = description;
    }

    /**
     * As the 20-value form, with the table alias and the column alias after the table name.
     */
    public ColumnDefinition(int ordinal, String catalog, String schema, String table, String tableAlias,
                            String name, String alias, int dataType, int baseType, int columnSize,
                            int decimalDigits, int radix, boolean dbGenerated, boolean owned, boolean hidden,
                            boolean nullable, boolean readOnly, boolean key, boolean autoIncrement,
                            String description, String references, List<String> attributes) {
        this(ordinal, catalog, schema, table, name, dataType, baseType, columnSize, decimalDigits, radix,
             dbGenerated, owned, hidden, nullable, readOnly, key, autoIncrement, description, references,
             attributes);
        // The aliases are set after the main constructor, which has no place for them.
        this.tableAlias = tableAlias;
        this.alias = alias;
    }

    public ColumnDefinition(String name, int dataType, int columnSize) {
        super(name, dataType, columnSize);
    }

    /** A metadata column with all the parts of the given column. */
    public ColumnDefinition(Column c) {
        // The Column constructor copies the attribute list, so the two columns do not share
        // attributes. The extra value is shared as it is.
        super(c.ordinal, c.catalog, c.schema, c.table, c.name, c.sqlType, c.baseType, c.columnSize, c.decimalDigits,
              c.radix, c.dbGenerated, c.owned, c.hidden, c.nullable, c.readOnly, c.key, c.autoIncrementing,
              c.description, c.references, c.attributes);
        this.alias = c.alias;
        this.tableAlias = c.tableAlias;
        this.extra = c.extra;
        this.primaryKey = c.key;
        this.remarks = c.description;
    }

    /**
     * The columns as metadata columns: those that are already are kept, others are copied; null
     * gives null.
     */
    public static ColumnDefinition[] fromColumns(Column[] columns) {
        if (columns == null) {
            return null;
        }
        // An array whose runtime type is ColumnDefinition[] is returned itself, not copied. A
        // Column[] holding only metadata columns still gets a new array with the same objects.
        if (columns instanceof ColumnDefinition[]) {
            return (ColumnDefinition[]) columns;
        }
        ColumnDefinition[] out = new ColumnDefinition[columns.length];
        for (int i = 0; i < columns.length; i++) {
            Column c = columns[i];
            // Null elements stay null, and metadata columns are reused, not copied.
            out[i] = c == null ? null : (c instanceof ColumnDefinition ? (ColumnDefinition) c : new ColumnDefinition(c));
        }
        return out;
    }

    /**
     * A copy of a column at another position, under the given table, table alias, name and alias
     * (a null name keeps the column's own).
     */
    public static ColumnDefinition copyAt(int ordinal, String table, String tableAlias, String name, String alias,
                                          Column source) {
        // The copy takes only the Column parts, so dataType, size, scale, defaultValue and
        // autoIncrement start null. The source is not changed.
        ColumnDefinition c = new ColumnDefinition(source);
        c.ordinal = ordinal;
        c.table = table;
        c.tableAlias = tableAlias;
        if (name != null) {
            c.name = name;
        }
        // Unlike the name, the alias is always replaced, and a null alias clears it.
        c.alias = alias;
        return c;
    }

    public int getSize() {
        // This is the numeric column size, not the declared size text held in size.
        return columnSize;
    }
}
