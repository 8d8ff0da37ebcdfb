package NorvaNo;

import java.util.Hashtable;
import java.util.List;

/**
 * Works out the inputs a table script receives for a statement on its table: the values of an
 * INSERT (its first row, by column), the assignments of an UPDATE, and the column = value
 * conditions joined by AND in the WHERE of any statement (a key column in "WHERE Id = 5" gives
 * the input Id). Request properties that are not engine markers ("@...") are passed on too.
 * Unless validation is skipped, a value of the statement that cannot be worked out (a parameter
 * without a value) is refused.
 */
public class ParameterResolver {
    private final HttpConnection connection;
    private boolean skipValidation;

    public ParameterResolver(HttpConnection connection) {
        this.connection = connection;
    }

    public void setSkipValidation(boolean skipValidation) {
        this.skipValidation = skipValidation;
    }

    /** The script inputs for the request run with the given parameter values. */
    public Hashtable resolve(QueryRequest request, Parameters parameters) throws Exception {
        Hashtable inputs = new Hashtable();
        if (request == null) {
            return inputs;
        }
        if (request.getProperties() != null) {
            for (Object key : request.getProperties().keySet()) {
                Object value = request.getProperties().get(key);
                if (key instanceof String && !((String) key).startsWith("@") && value != null) {
                    inputs.put(key, value instanceof String[] ? value : value.toString());
                }
            }
        }
        SqlStatement statement = request.getStatement();
        ClauseBase node = statement == null ? null : statement.getStatement();
        if (node instanceof InsertStatement) {
            InsertStatement insert = (InsertStatement) node;
            List<ColumnRef> columns = insert.getColumns();
            if (insert.getRows() != null && !insert.getRows().isEmpty() && columns != null) {
                List<AbstractQueryNode> values = insert.getRows().get(0);
                for (int i = 0; i < columns.size() && i < values.size(); i++) {
                    put(inputs, columns.get(i).getName(), values.get(i));
                }
            }
        } else if (node instanceof UpdateStatement) {
            for (ColumnRef assignment : ((UpdateStatement) node).getAssignments()) {
                put(inputs, assignment.getName(), assignment.getExpression());
            }
        }
        if (node != null) {
            addConditions(inputs, node.getWhereCondition());
        }
        return inputs;
    }

    /** Adds the column = value comparisons of a condition, following AND only. */
    private void addConditions(Hashtable inputs, AbstractQueryNode condition) throws Exception {
        if (condition instanceof LogicalCondition) {
            LogicalCondition logical = (LogicalCondition) condition;
            if (logical.getOperator() == LogicalOperator.And) {
                addConditions(inputs, logical.getLeft());
                addConditions(inputs, logical.getRight());
            }
        } else if (condition instanceof Comparison) {
            Comparison c = (Comparison) condition;
            if (c.getOperator() != Operator.EQUAL) {
                return;
            }
            if (c.getLeft() instanceof ColumnRef && !(c.getRight() instanceof ColumnRef)) {
                putIfAbsent(inputs, ((ColumnRef) c.getLeft()).getName(), c.getRight());
            } else if (c.getRight() instanceof ColumnRef && !(c.getLeft() instanceof ColumnRef)) {
                putIfAbsent(inputs, ((ColumnRef) c.getRight()).getName(), c.getLeft());
            }
        }
    }

    /** Puts the value unless the name has one; names compare with case only on a case-sensitive connection. */
    private void putIfAbsent(Hashtable inputs, String name, AbstractQueryNode value) throws Exception {
        if (name != null && !contains(inputs, name)) {
            put(inputs, name, value);
        }
    }

    private boolean contains(Hashtable inputs, String name) {
        if (connection != null && connection.isCaseSensitive()) {
            return inputs.containsKey(name);
        }
        for (Object key : inputs.keySet()) {
            if (key instanceof String && ((String) key).equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** Puts the value of a literal, a bound parameter or a constant expression under the name. */
    private void put(Hashtable inputs, String name, AbstractQueryNode value) throws Exception {
        if (name == null || name.isEmpty() || value == null) {
            return;
        }
        Object v;
        if (value instanceof ColumnReference) {
            ColumnReference ref = (ColumnReference) value;
            v = ref.getObjectValue();
            if (v == null && ref.hasName() && !skipValidation) {
                throw new rssbus.RSBException("RSB", "Unable to bind the parameter: " + ref.getName() + ".");
            }
        } else if (Filter.matches(value, true)) {
            TypedValue t = Filter.evaluate(value, true);
            v = t == null || t.isNull() ? null : t.getValue();
        } else {
            return;
        }
        if (v != null) {
            inputs.put(name, v.toString());
        }
    }
}
