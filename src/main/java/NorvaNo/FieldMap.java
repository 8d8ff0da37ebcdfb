package NorvaNo;

import java.util.ArrayList;
import java.util.List;

import rssbus.RSBException;

/**
 * The columns a read fills: the table's columns (or a procedure's result columns) with their
 * names, SQL types and schema attributes such as "other:xPath".
 */
public class FieldMap {
    /**
     * The names, types and sources lists run in parallel by index.
     */
    private final List<String> names = new ArrayList<String>();
    private final List<Integer> types = new ArrayList<Integer>();
    private final List<Object> sources = new ArrayList<Object>();
    private final Column[] columns;

    public FieldMap(Column[] columns) {
        // A null array gives a map with no fields, and getTableMapping returns null.
        this.columns = columns == null ? new Column[0] : columns;
        for (Column c : this.columns) {
            names.add(c.getName());
            types.add(c.getDataType());
            sources.add(c);
        }
    }

    public FieldMap(ProcedureColumnList columns) throws RSBException {
        for (int i = 0; i < columns.count(); i++) {
            ProcedureParameter p = columns.getColumn(i);
            names.add(p.getName());
            types.add(p.getDataType());
            sources.add(p);
        }
        // A procedure map has no table columns, so getTableMapping always returns null for it.
        this.columns = new Column[0];
    }

    public int getFieldCount() {
        return names.size();
    }

    public String getFieldName(int index) {
        return names.get(index);
    }

    /** The java.sql.Types code of the column. */
    public int getFieldType(int index) {
        return types.get(index);
    }

    /** A schema attribute of the column ("other:xPath", "other:valueformat" ...), or null. */
    public String getFieldProperty(int index, String name) {
        Object source = sources.get(index);
        if (source instanceof Column) {
            return ((Column) source).getProperty(name);
        }
        // The sources list holds only Column and ProcedureParameter objects.
        return ((ProcedureParameter) source).getAttribute(name);
    }

    /**
     * The columns whose query values go into the request (those with an "other:filter" mapping,
     * a default, or marked as pseudo columns), for {@link MappingApplier}; null when the table
     * has none.
     */
    public ColumnList getTableMapping() {
        for (Column c : columns) {
            if (!StringUtil.isNullOrEmpty(c.getProperty("other:filter")) || !StringUtil.isNullOrEmpty(c.getProperty("info:default"))
                    || StringUtil.toBooleanOr(c.getProperty("other:pseudocolumn"), false)) {
                // Once any column matches, all columns are given, not only the matching ones.
                return new ColumnList(columns);
            }
        }
        return null;
    }
}
