package NorvaNo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of child expressions whose value is the list of their values; empty, it holds no
 * value. {@link #finish} ends the group for a column: the group takes the column's type, and
 * text values are put in the collation's order.
 */
public class DefaultGroupNode implements GroupNode {
    private final List<Expression> children = new ArrayList<Expression>();
    private int type = Types.ARRAY;

    @Override
    public void add(Expression child) {
        children.add(child);
    }

    /** The values of the children in order, or null when the group is empty. */
    @Override
    public Object getValue() {
        // An empty group gives null, not an empty list.
        if (children.isEmpty()) {
            return null;
        }
        Value values = new Value();
        for (Expression child : children) {
            values.add(child.getValue());
        }
        return values;
    }

    @Override
    public int getType() {
        return type;
    }

    /** Ends the group for the column: it takes the column's type, and its text values are sorted by the collation. */
    public void finish(Column column, Collation collation) {
        // Without a column the group keeps Types.ARRAY.
        if (column != null) {
            type = column.getDataType();
        }
        if (collation != null) {
            // The children themselves are reordered, so every later getValue gives the values in
            // collation order; a child with a null value is compared as null.
            children.sort((a, b) -> collation.compare(text(a), text(b)));
        }
    }

    private static String text(Expression e) {
        Object v = e.getValue();
        return v == null ? null : v.toString();
    }
}
