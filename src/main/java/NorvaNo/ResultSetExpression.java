package NorvaNo;

import java.sql.Types;

/**
 * The expressions collected for the rows of a cursor, as one expression: its value is the list of
 * their values.
 */
public class ResultSetExpression implements Expression {
    private final RowCursor cursor;
    private final java.util.List<Expression> items = new java.util.ArrayList<Expression>();

    public ResultSetExpression(RowCursor cursor) {
        this.cursor = cursor;
    }

    public void add(Expression item) {
        items.add(item);
    }

    @Override
    public Object getValue() {
        // Values are read again on every call, in the order added. A null item gives a null entry,
        // so the list always has one entry per item.
        Value values = new Value();
        for (Expression e : items) {
            values.add(e == null ? null : e.getValue());
        }
        return values;
    }

    @Override
    public int getType() {
        return Types.ARRAY;
    }
}
