package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * The last step of binding a query into a request ({@link RequestBinder}): every column of the
 * table marked required (info:required) that has no default must get a value, from the request
 * item (an input, an INSERT or UPDATE value, a "col = value" condition) or from a condition of
 * the statement on that column; else the request is refused before it is sent.
 */
final class RequestFinalizer {
    private RequestFinalizer() {
    }

    static void apply(RSBItem item, ColumnList schema, ClauseBase statement) throws RSBException {
        // Without a schema nothing is required, so every request passes.
        if (schema == null) {
            return;
        }
        SqlCondition where = statement == null ? null : statement.getWhereCondition();
        for (Column column : schema.getColumns()) {
            // Columns with an info:default need no value here.
            if (column == null || !column.isRequired() || !StringUtil.isNullOrEmpty(column.getProperty("info:default"))) {
                continue;
            }
            // An empty attribute counts as missing. A comparison on the column anywhere in the
            // condition is enough, whatever its operator and however AND or OR combine it.
            if (!StringUtil.isNullOrEmpty(item.getAttr(column.getName())) || mentions(where, column.getName())) {
                continue;
            }
            // Stops at the first missing column, so the message names only that one.
            throw new RSBException("HttpAdoUtils", "The parameter " + column.getName() + " is required to be set for this operation.");
        }
    }

    /** True when a comparison under the condition has the column on one side. */
    private static boolean mentions(AbstractQueryNode condition, String column) {
        if (condition instanceof LogicalCondition) {
            LogicalCondition l = (LogicalCondition) condition;
            // Both sides are searched, whether the operator is AND or OR.
            return mentions(l.getLeft(), column) || mentions(l.getRight(), column);
        }
        if (condition instanceof Comparison) {
            Comparison c = (Comparison) condition;
            return isColumn(c.getLeft(), column) || isColumn(c.getRight(), column);
        }
        return false;
    }

    private static boolean isColumn(AbstractQueryNode node, String column) {
        // Column names are compared without regard to case.
        return node instanceof ColumnRef && column.equalsIgnoreCase(((ColumnRef) node).getName());
    }
}
