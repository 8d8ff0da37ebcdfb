package NorvaNo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import rssbus.RSBItem;

/**
 * Applies the filter of a SHOW statement (LIKE 'pattern' or a WHERE condition) to the names or
 * rows it lists. A column the condition names is read from the row's attribute of that name
 * (case does not matter); any other column, and the column of a LIKE filter, stands for the
 * value the statement lists (the table name of SHOW TABLES, the variable name of SHOW
 * VARIABLES ...).
 */
final class ShowFilters {
    private ShowFilters() {
    }

    /** Adds to out each name the condition holds for (every name when there is none), in order. */
    static void filterNames(String[] names, SqlCondition where, Vector out) throws rssbus.RSBException {
        // Order is kept. With an empty map, every column in the condition stands for the name
        // itself.
        for (String name : names) {
            if (where == null || holds(where, java.util.Collections.<String, String>emptyMap(), name)) {
                out.add(name);
            }
        }
    }

    /** True when the condition holds for the item; attribute gives the value the statement lists. */
    static boolean itemMatches(SqlCondition where, RSBItem item, String attribute) throws rssbus.RSBException {
        if (where == null) {
            return true;
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String a : item.listAttrs()) {
            // Attribute names are lowercased, so of two that differ only in case, the later one
            // wins.
            values.put(a.toLowerCase(), item.getAttr(a));
        }
        return holds(where, values, item.getAttr(attribute));
    }

    /** True when the name matches the LIKE pattern (case does not matter). */
    static boolean nameMatches(String pattern, String name) {
        return name != null && ValueComparator.like(name, pattern, false);
    }

    private static boolean holds(SqlCondition where, Map<String, String> values, String listed) throws rssbus.RSBException {
        List<ColumnRef> columns = new ArrayList<ColumnRef>();
        collectColumns(where, columns);
        String[] names = new String[columns.size()];
        Object[] row = new Object[columns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = columns.get(i).getName();
            // A column with a null name, or with no matching attribute, takes the listed value.
            String v = names[i] == null ? null : values.get(names[i].toLowerCase());
            row[i] = v != null ? v : listed;
        }
        RowBinding binding = new RowBinding(null, names, null);
        binding.setRow(row);
        for (int i = 0; i < names.length; i++) {
            // Each column is bound to its own position in the one-row binding.
            columns.get(i).bind(binding, i);
        }
        try {
            // Only a LIKE at the top of the condition ignores case; a LIKE inside AND or OR goes
            // through the normal evaluation.
            if (where instanceof Comparison && ((Comparison) where).getOperator() == Operator.LIKE) {
                // SHOW ... LIKE 'pattern' compares without regard to case
                Comparison c = (Comparison) where;
                Object pattern = ValueMath.toJava(Filter.evaluate(c.getRight(), true));
                Object value = ValueMath.toJava(Filter.evaluate(c.getLeft(), true));
                // A null value or a null pattern never matches.
                return value != null && pattern != null && nameMatches(ValueMath.toText(pattern), ValueMath.toText(value));
            }
            // Only TRUE counts; false and null both mean the condition does not hold.
            return Boolean.TRUE.equals(ValueMath.toJava(Filter.evaluate(where, true)));
        } catch (RuntimeException e) {
            // The cause is unwrapped when there is one, so the caller sees the underlying error.
            throw ExceptionHelper.asRsbExceptionDefault(e.getCause() != null ? e.getCause() : e);
        } finally {
            // Columns are unbound on every path, so the condition keeps no reference to this row.
            for (ColumnRef c : columns) {
                c.bind(null, -1);
            }
        }
    }

    private static void collectColumns(AbstractQueryNode node, List<ColumnRef> out) {
        // Wildcards and columns carrying an expression are not collected, and a collected column's
        // children are not searched.
        if (node instanceof ColumnRef && !(node instanceof Wildcard) && ((ColumnRef) node).getExpression() == null) {
            out.add((ColumnRef) node);
            return;
        }
        for (AbstractQueryNode child : ParserUtils.childrenOf(node)) {
            collectColumns(child, out);
        }
    }
}
