package NorvaNo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Reads the "other:filter" mappings of the columns a query filters on and tells which request
 * parameters a comparison goes to. A mapping lists entries separated by ';', each a name with
 * the operators it takes after a ':' (separated by ','), for example
 * {@code other:filter="{id}"}, {@code other:filter="since:>=,>;until:<=,<"} or
 * {@code other:filter="header-X-Status:=,IN"}. An entry without operators takes "=" only. The
 * name is a query parameter, a "{name}" value of the URI template, or a "header-" header.
 */
public class FilterBuilder {
    /**
     * Kept in the order added; lookups scan the list and ignore case.
     */
    private final List<Column> columns = new ArrayList<Column>();

    public FilterBuilder(Column column) {
        addColumn(column);
    }

    /** Adds a column whose mapping later calls read; a column already added is kept once. */
    public void addColumn(Column column) {
        if (column != null && !hasColumn(column)) {
            columns.add(column);
        }
    }

    /** True when the column (by name, any case) has been added. */
    public boolean hasColumn(Column column) {
        // "ID" and "id" count as the same column.
        return column != null && find(column.getName()) != null;
    }

    /** Forgets the columns. */
    public void clear() {
        columns.clear();
    }

    /**
     * The names of the mapping entries of the column that take the operator ("<>" and "!=" are
     * the same); empty when the column has no mapping or no entry takes the operator.
     */
    public Vector<String> getParamNames(String columnName, String operator) {
        Vector<String> names = new Vector<String>();
        Column column = find(columnName);
        String mapping = column == null ? null : column.getProperty("other:filter");
        if (StringUtil.isNullOrEmpty(mapping)) {
            return names;
        }
        String op = normalize(operator);
        for (String entry : mapping.split(";")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            // the name may itself hold ':' only inside braces, as in "{a:b}"
            int close = entry.lastIndexOf('}');
            // "{a:b}:>=" has '}' at 4, so the ':' at 5 splits it into name "{a:b}" and ops ">=";
            // "since:>=,>" gives "since" and ">=,>".
            int colon = entry.indexOf(':', close < 0 ? 0 : close);
            String name = (colon < 0 ? entry : entry.substring(0, colon)).trim();
            // An entry ending in ':' gives empty ops, which match only a blank operator.
            String ops = colon < 0 ? "=" : entry.substring(colon + 1);
            for (String o : ops.split(",")) {
                // The break adds a name at most once per entry; the same name in two entries is
                // listed twice.
                if (normalize(o).equals(op) && !name.isEmpty()) {
                    names.add(name);
                    break;
                }
            }
        }
        return names;
    }

    /** The value as the request takes it: the text of the comparison, "" for none. */
    public String formatValue(String columnName, String value) {
        return value == null ? "" : value;
    }

    private Column find(String name) {
        for (Column c : columns) {
            if (c.getName() != null && c.getName().equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    private static String normalize(String operator) {
        // Inner spaces fold to one and case is dropped: "not  in" gives "NOT IN"; "!=" gives "<>".
        String op = operator == null ? "" : operator.trim().replaceAll("\\s+", " ").toUpperCase();
        return op.equals("!=") ? "<>" : op;
    }
}
