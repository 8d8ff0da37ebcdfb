package NorvaNo;

/**
 * A comparison condition: left operator right, for =, <>, <, <=, >, >=, [NOT] LIKE, [NOT] IN
 * (right: a {@link CompositeNode} list or a subquery), IS [NOT] (right: NULL, TRUE or FALSE) and
 * IS [NOT] DISTINCT FROM. Evaluates to TRUE, FALSE or, when an operand is null, a null value
 * (unknown). Text compares case-sensitively, except in LIKE patterns. A LIKE may have an
 * escape character: in the pattern, it makes the character after it match only itself.
 */
public class Comparison extends SqlCondition {

    /** A condition that is always true. */
    public static final Comparison TRUE = new Comparison(new ColumnReference(TypedValue.trueValue()),
            Operator.IS, new ColumnReference(TypedValue.trueValue()));

    private static final ValueComparator COMPARATOR = new ValueComparator(true);

    private AbstractQueryNode left;
    private Operator operator;
    private String operatorText;
    private AbstractQueryNode right;
    private AbstractQueryNode escape;

    public Comparison(AbstractQueryNode left, Operator operator, AbstractQueryNode right) {
        this(left, operator, operator == null ? null : operator.getText(), right);
    }

    /** A comparison of two nodes handled as conditions (as a condition rewrite gives them). */
    public Comparison(Condition left, Operator operator, Condition right) {
        this((AbstractQueryNode) left, operator, (AbstractQueryNode) right);
    }

    /**
     * @param operatorText the operator as written in the statement (for example != for NOT_EQUAL)
     */
    public Comparison(AbstractQueryNode left, Operator operator, String operatorText, AbstractQueryNode right) {
        this.left = left;
        this.operator = operator;
        this.operatorText = operatorText;
        this.right = right;
    }

    public AbstractQueryNode getLeft() {
        return left;
    }

    public AbstractQueryNode getRight() {
        return right;
    }

    public Operator getOperator() {
        return operator;
    }

    /** The escape character of a LIKE (ESCAPE '!'), or null. */
    public AbstractQueryNode getEscape() {
        return escape;
    }

    public void setEscape(AbstractQueryNode escape) {
        this.escape = escape;
    }

    /** The name of the column compared: the left side's when it is a column, else the right side's; null when neither is. */
    public String getColumnName() {
        if (left instanceof ColumnRef && ((ColumnRef) left).getExpression() == null) {
            return left.getName();
        }
        if (right instanceof ColumnRef && ((ColumnRef) right).getExpression() == null) {
            return right.getName();
        }
        return null;
    }

    /** The operator as written in the statement. */
    public String getOperatorText() {
        return operatorText == null ? operator.getText() : operatorText;
    }

    /** The condition as SQL text. */
    public String toText() {
        return toString();
    }

    @Override
    public boolean isValid() {
        return canHandle(false);
    }

    @Override
    public TypedValue getDataType() {
        return create(false);
    }

    /** True when both operands (every item of an IN list) can be evaluated now. */
    @Override
    public boolean canHandle(boolean initial) {
        if (!Filter.matches(left, initial)) {
            return false;
        }
        if (right instanceof CompositeNode) {
            for (AbstractQueryNode item : ((CompositeNode) right).getChildren()) {
                if (!Filter.matches(item, initial)) {
                    return false;
                }
            }
            return true;
        }
        return Filter.matches(right, initial);
    }

    @Override
    public TypedValue create(boolean initial) {
        if (!canHandle(initial)) {
            return TypedValue.nullValue();
        }
        Object a = ValueMath.toJava(Filter.evaluate(left, initial));
        switch (operator) {
            case IN:
            case NOT_IN: {
                if (a == null) {
                    return TypedValue.nullValue();
                }
                java.util.List<Object> values = new java.util.ArrayList<Object>();
                if (right instanceof QueryBuilder) {
                    values.addAll(((QueryBuilder) right).getSubqueryValues());
                } else {
                    AbstractQueryNode[] items = right instanceof CompositeNode
                            ? ((CompositeNode) right).getChildren() : new AbstractQueryNode[] {right};
                    for (AbstractQueryNode item : items) {
                        values.add(ValueMath.toJava(Filter.evaluate(item, initial)));
                    }
                }
                boolean sawNull = false;
                for (Object b : values) {
                    if (b == null) {
                        sawNull = true;
                    } else if (COMPARATOR.compare(a, b) == 0) {
                        return bool(operator == Operator.IN);
                    }
                }
                return sawNull ? TypedValue.nullValue() : bool(operator == Operator.NOT_IN);
            }
            case IS:
            case IS_NOT: {
                TypedValue rv = Filter.evaluate(right, initial);
                boolean result;
                if (rv.isNull()) {
                    result = a == null;
                } else {
                    Object b = ValueMath.toJava(rv);
                    result = a != null && COMPARATOR.compare(a, b) == 0;
                }
                return bool(operator == Operator.IS ? result : !result);
            }
            case DISTINCT_FROM:
            case NOT_DISTINCT_FROM: {
                Object b = ValueMath.toJava(Filter.evaluate(right, initial));
                return bool(COMPARATOR.matches(a, b, operator));
            }
            default: {
                Object b = ValueMath.toJava(Filter.evaluate(right, initial));
                if (a == null || b == null) {
                    return TypedValue.nullValue();
                }
                if (escape != null) {
                    b = escaped(ValueMath.toText(b), ValueMath.toText(ValueMath.toJava(Filter.evaluate(escape, initial))));
                }
                return bool(COMPARATOR.matches(a, b, operator));
            }
        }
    }

    /** The pattern with each escaped wildcard (%, _, [) written as a set that matches only it. */
    private static String escaped(String pattern, String escape) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (!escape.isEmpty() && c == escape.charAt(0) && i + 1 < pattern.length()) {
                c = pattern.charAt(++i);
                sb.append("%_[".indexOf(c) >= 0 ? "[" + c + "]" : String.valueOf(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static TypedValue bool(boolean b) {
        return b ? TypedValue.trueValue() : TypedValue.falseValue();
    }

    @Override
    public void process(ScriptVisitor visitor) throws Exception {
        visitor.visitComparison(this);
        if (left != null) {
            left.process(visitor);
        }
        if (right != null) {
            right.process(visitor);
        }
    }

    @Override
    public Object clone() {
        Comparison copy = new Comparison(null, operator, operatorText, null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(AbstractQueryNode other) {
        Comparison o = (Comparison) other;
        operator = o.operator;
        operatorText = o.operatorText;
        left = o.left == null ? null : (AbstractQueryNode) o.left.clone();
        right = o.right == null ? null : (AbstractQueryNode) o.right.clone();
        escape = o.escape == null ? null : (AbstractQueryNode) o.escape.clone();
    }
}
