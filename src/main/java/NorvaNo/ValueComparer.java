package NorvaNo;

/**
 * Compares the constant values of conditions and finds WHERE conditions that can never hold.
 * {@link #isContradictory(SqlCondition)} walks a condition: an AND is contradictory when
 * one side is, or when two of its comparisons of the same column against constants (such as
 * {@code a > 5 AND a < 3}, {@code a IS NULL AND a = 1}, {@code a IN (1, 2) AND a = 3}) cannot
 * both hold, as {@link #isContradictory(Comparison, Comparison, int, LogicalOperator)} decides; an
 * OR is contradictory when both sides are; a comparison of two constants when it is false.
 * Subclasses ({@link ContradictionChecker}) decide the pairs.
 */
public class ValueComparer {

    /** The order of two values; NOT_COMPARABLE when they cannot be ordered. */
    public enum Ordering {
        LESS,
        EQUAL,
        GREATER,
        NOT_COMPARABLE
    }

    /** The result of {@link #compare(TypedValue, TypedValue)} for values that cannot be ordered. */
    public static final int NOT_COMPARABLE = -99;

    /** When true, only values of the same kind are compared. */
    protected boolean strictComparison;
    /** When true, two nulls compare equal; otherwise a null is not comparable. */
    protected boolean nullSafeComparison;
    /** When true, numbers and dates are compared by value rather than as text. */
    protected boolean typedComparison;

    private static final ValueComparator VALUES = new ValueComparator(true);

    /**
     * Orders two values: -1, 0 or 1, or {@link #NOT_COMPARABLE} (-99) when they cannot be ordered.
     */
    public int compare(TypedValue t1, TypedValue t2) {
        boolean n1 = t1 == null || t1.isNull();
        boolean n2 = t2 == null || t2.isNull();
        if (n1 || n2) {
            // Two nulls compare equal only when nullSafeComparison is on; a single null never
            // orders against a value.
            return n1 && n2 && nullSafeComparison ? 0 : NOT_COMPARABLE;
        }
        // Under strictComparison, values of different kinds never order, whatever their contents.
        if (strictComparison && t1.getValueType() != t2.getValueType()) {
            return NOT_COMPARABLE;
        }
        // Without typedComparison, both sides compare as their string forms.
        Object a = typedComparison ? ValueMath.toJava(t1) : t1.getString(null);
        Object b = typedComparison ? ValueMath.toJava(t2) : t2.getString(null);
        // signum keeps the result to -1, 0 or 1, so it can never collide with NOT_COMPARABLE.
        return Integer.signum(VALUES.compare(a, b));
    }

    /** The order of two values; the given result of compare means they cannot be ordered. */
    public Ordering compareValues(TypedValue v1, TypedValue v2, int notComparable) {
        int c = compare(v1, v2);
        // Pass NOT_COMPARABLE here; with any other number an unorderable pair (-99) comes out as
        // LESS.
        if (c == notComparable) {
            return Ordering.NOT_COMPARABLE;
        }
        return c < 0 ? Ordering.LESS : c > 0 ? Ordering.GREATER : Ordering.EQUAL;
    }

    /** The order of the values of two nodes; NOT_COMPARABLE when either has no value now. */
    public Ordering compareNodes(AbstractQueryNode n1, AbstractQueryNode n2, int notComparable) {
        if (n1 == null || n2 == null || !n1.isValid() || !n2.isValid()) {
            return Ordering.NOT_COMPARABLE;
        }
        return compareValues(n1.getDataType(), n2.getDataType(), notComparable);
    }

    /**
     * True when the two comparisons of one column against constants cannot both hold; the base
     * class knows no such pair.
     *
     * @param recursionDepth the depth of the AND the pair was found in
     * @param logicalOperator the operator joining the pair
     */
    public boolean isContradictory(Comparison comparison1, Comparison comparison2, int recursionDepth,
                                   LogicalOperator logicalOperator) {
        return false;
    }

    /** True when the condition can never hold, whatever the rows. */
    public boolean isContradictory(SqlCondition condition) {
        try {
            return contradicts(condition, 0);
        } catch (RuntimeException e) {
            // a value that fails to read (a bad conversion) decides nothing
            return false;
        }
    }

    private boolean contradicts(AbstractQueryNode node, int depth) {
        if (node instanceof LogicalCondition) {
            LogicalCondition l = (LogicalCondition) node;
            if (l.getOperator() == LogicalOperator.Or) {
                // An OR fails only when both of its branches fail.
                return contradicts(l.getLeft(), depth + 1) && contradicts(l.getRight(), depth + 1);
            }
            // Nested conditions are tried first; each level down adds one to the depth.
            if (contradicts(l.getLeft(), depth + 1) || contradicts(l.getRight(), depth + 1)) {
                return true;
            }
            // Gathers the column comparisons of the whole AND chain below, nested ANDs included,
            // and tries them all against all.
            java.util.List<Comparison> terms = new java.util.ArrayList<Comparison>();
            collectTerms(l, terms);
            for (int i = 0; i < terms.size(); i++) {
                for (int j = i + 1; j < terms.size(); j++) {
                    Comparison a = terms.get(i);
                    Comparison b = terms.get(j);
                    // Only comparisons of the same column are paired. The key ignores case, and an
                    // unqualified column never matches a qualified one.
                    if (columnKey(a.getLeft()).equals(columnKey(b.getLeft()))
                            && isContradictory(a, b, depth, LogicalOperator.And)) {
                        return true;
                    }
                }
            }
            return false;
        }
        if (node instanceof Comparison) {
            Comparison c = (Comparison) node;
            if (isConstant(c.getLeft()) && isConstant(c.getRight())) {
                // Both sides are constants, so the comparison is evaluated now. A null result
                // decides nothing; only a definite false counts.
                TypedValue v = c.create(true);
                return !v.isNull() && Boolean.FALSE.equals(ValueMath.toJava(v));
            }
            // IN with an empty list matches no row.
            if (c.getOperator() == Operator.IN && c.getRight() instanceof CompositeNode
                    && ((CompositeNode) c.getRight()).getChildren().length == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The comparisons of a column against constants ANDed at the top of the condition, each
     * written column first (5 &lt; a is taken as a &gt; 5).
     */
    private void collectTerms(AbstractQueryNode node, java.util.List<Comparison> out) {
        if (node instanceof LogicalCondition && ((LogicalCondition) node).getOperator() == LogicalOperator.And) {
            collectTerms(((LogicalCondition) node).getLeft(), out);
            collectTerms(((LogicalCondition) node).getRight(), out);
            return;
        }
        if (!(node instanceof Comparison)) {
            return;
        }
        Comparison c = (Comparison) node;
        // Column first, with a constant or a list of constants: kept as written.
        if (isColumn(c.getLeft()) && isConstantOperand(c.getRight())) {
            out.add(c);
        } else if (isColumn(c.getRight()) && isConstant(c.getLeft())) {
            Operator mirrored = mirror(c.getOperator());
            if (mirrored != null) {
                out.add(new Comparison(c.getRight(), mirrored, c.getLeft()));
            }
        }
    }

    /**
     * Symmetric operators stay as they are, and order operators swap direction (5 < a becomes a >
     * 5); the rest give null.
     */
    private static Operator mirror(Operator op) {
        switch (op) {
            case EQUAL:
            case NOT_EQUAL:
            case DISTINCT_FROM:
            case NOT_DISTINCT_FROM:
                return op;
            case BIGGER:
                return Operator.SMALLER;
            case BIGGER_EQUAL:
                return Operator.SMALLER_EQUAL;
            case SMALLER:
                return Operator.BIGGER;
            case SMALLER_EQUAL:
                return Operator.BIGGER_EQUAL;
            default:
                return null;
        }
    }

    private static boolean isColumn(AbstractQueryNode node) {
        // A plain column only: not a wildcard, with no expression behind it.
        return node instanceof ColumnRef && !(node instanceof Wildcard) && ((ColumnRef) node).getExpression() == null;
    }

    /** A literal or a parameter that has its value. */
    private static boolean isConstant(AbstractQueryNode node) {
        return node instanceof ColumnReference && node.isValid();
    }

    /** A constant, or a list of constants (IN). */
    private static boolean isConstantOperand(AbstractQueryNode node) {
        if (node instanceof CompositeNode) {
            for (AbstractQueryNode n : ((CompositeNode) node).getChildren()) {
                if (!isConstant(n)) {
                    return false;
                }
            }
            return true;
        }
        return isConstant(node);
    }

    /** The column a comparison is about, as [qualifier].name in lower case. */
    private static String columnKey(AbstractQueryNode node) {
        // The cast holds because only terms whose left side passed isColumn reach here. T.Col
        // gives "t.col"; an unqualified Col gives ".col".
        ColumnRef c = (ColumnRef) node;
        return (c.getTable() == null ? "" : c.getTable().toLowerCase()) + "." + c.getName().toLowerCase();
    }
}
