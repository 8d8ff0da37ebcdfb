package NorvaNo;

/**
 * Allows checking a pair of comparisons for being contradictory.
 */
public class ContradictionChecker extends ValueComparer {

    enum Verdict {CONTRADICTORY, NOT_CONTRADICTORY, NOT_APPLICABLE}

    public ContradictionChecker() {
        strictComparison = true;
        nullSafeComparison = true;
        typedComparison = true;
    }

    /**
     * Returns true when the comparison can only hold for a non-null left value: a relational
     * operator against a non-null column value, IS/IS NOT with a non-null operand, or IN/NOT IN
     * with an all-valid, non-null column list. An empty or null list yields false.
     */
    public boolean isNotNullImplied(Comparison comparison) {
        AbstractQueryNode node = comparison.getRight();
        if (node instanceof ColumnReference) {
            if (!node.isValid()) {
                return false;
            }
            // Relational operators as well as IS and IS NOT imply not-null only with a
            // non-null operand.
            return !node.getDataType().isNull();
        }

        if (node instanceof CompositeNode) {
            Operator operator = comparison.getOperator();
            if ((operator == Operator.IN || operator == Operator.NOT_IN)) {
                AbstractQueryNode[] members = ((CompositeNode) node).getChildren();
                if (members != null && members.length > 0) {
                    for (AbstractQueryNode n : members) {
                        if (!(n instanceof ColumnReference)) {
                            return false;
                        }
                        if (!n.isValid()) {
                            return false;
                        }
                        if (n.getDataType().isNull()) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isContradictory(Comparison comparison1, Comparison comparison2, int recursionDepth,
                      LogicalOperator logicalOperator) {
        Operator op1 = comparison1.getOperator();
        Operator op2 = comparison2.getOperator();

        AbstractQueryNode f1 = comparison1.getRight();
        AbstractQueryNode f2 = comparison2.getRight();

        // Verdicts from the NULL handling win first; a settled verdict skips the operator and
        // value checks below.
        Verdict verdict = combineContradiction(op1, f1, op2, f2);

        if (verdict == Verdict.CONTRADICTORY) {
            return true;
        }
        else if (verdict == Verdict.NOT_CONTRADICTORY) {
           return false;
        }

        // Only the operators known to the value comparison are checked further
        if (isNonRelational(op1) || isNonRelational(op2)) {
            return false;
        }

        // List operands are handled on their own; when only the second side is a list the
        // arguments are swapped so the list always comes first.
        if (f1 instanceof CompositeNode) {
            return checkListContradiction(op1, (CompositeNode) f1, op2, f2);
        }
        if (f2 instanceof CompositeNode) {
            return checkListContradiction(op2, (CompositeNode) f2, op1, f1);
        }

        // The -99 sentinel matches what compare returns for strings or mixed types, so such pairs
        // come back as NOT_COMPARABLE and are treated as not contradictory.
        ValueComparer.Ordering ordinal = compareNodes(f1, f2, -99);

        // We can not compare nodes of different types
        if (ordinal == ValueComparer.Ordering.NOT_COMPARABLE) {
            return false;
        }

        // The right operands are the compared constants, so the ordering of f1 against f2 decides
        // whether both conditions can hold at once.
        return impliesOrdering(op1, op2, ordinal);
    }

    // Returns true for operators that are not handled by the value comparison
    private boolean isNonRelational(Operator op) {
        switch (op) {
            case EQUAL:
            case IS:
            case NOT_DISTINCT_FROM:

            case NOT_EQUAL:
            case IS_NOT:
            case DISTINCT_FROM:

            case IN:
            case NOT_IN:

            case BIGGER:
            case BIGGER_EQUAL:
            case SMALLER:
            case SMALLER_EQUAL:
                return false;
            default:
                return true;
        }
    }

    @Override
    public int compare(TypedValue t1, TypedValue t2) {
        // String values are never compared
        ValueType vt = t1.getValueType();
        // -99 marks the pair as not comparable; strings are excluded even when both sides are
        // strings.
        if (vt == ValueType.STRING) return -99;
        ValueType vt2 = t2.getValueType();
        if (vt2 == ValueType.STRING) return -99;

        // Values of different types are not compared
        if (vt != vt2) return -99;

        return super.compare(t1, t2);
    }

    /**
     * Checks whether a DISTINCT FROM comparison has two {@link ColumnRef} operands with equal names.
     */
    public boolean isEqualLiteralPair(Comparison comparison) {
        if (comparison.getOperator() == Operator.DISTINCT_FROM) {
            AbstractQueryNode left = comparison.getLeft();
            if (left instanceof ColumnRef) {
                AbstractQueryNode right = comparison.getRight();
                if (right instanceof ColumnRef) {
                    return StringUtil.areEqual(((ColumnRef) left).getName(),
                            ((ColumnRef) right).getName());
                }
            }
        }
        return false;
    }

    /**
     * Both orders are tried because checkContradiction only inspects the first operator for
     * IS-style NULL checks.
     */
    private Verdict combineContradiction(Operator op1, AbstractQueryNode f1, Operator op2, AbstractQueryNode f2) {
        Verdict verdict = checkContradiction(op1, f1, op2, f2);
        if (verdict == Verdict.CONTRADICTORY) {
            return Verdict.CONTRADICTORY;
        }
        else if (verdict == Verdict.NOT_CONTRADICTORY) {
            return Verdict.NOT_CONTRADICTORY;
        }

        // Now do the inverse
        verdict = checkContradiction(op2, f2, op1, f1);
        if (verdict == Verdict.CONTRADICTORY) {
            return Verdict.CONTRADICTORY;
        }
        else if (verdict == Verdict.NOT_CONTRADICTORY) {
            return Verdict.NOT_CONTRADICTORY;
        }
        return Verdict.NOT_APPLICABLE;
    }

    /**
     * Only applies when op1 is an IS-style or DISTINCT-style operator with a NULL operand; every
     * other case is NOT_APPLICABLE and falls through to the value comparison.
     */
    private Verdict checkContradiction(Operator op1, AbstractQueryNode f1, Operator op2, AbstractQueryNode f2) {
        // Special handling of NULL values
        if (op1 == Operator.IS || op1 == Operator.NOT_DISTINCT_FROM) {
            TypedValue n1 = f1.getDataType();
            if (n1.isNull()) {
                // Both sides NULL: only IS NULL paired with IS NOT NULL contradicts; any other
                // pairing is decided as not contradictory.
                if (f2 instanceof ColumnReference && f2.getDataType().isNull()) {
                    // IS NULL together with IS NOT NULL => contradictory
                    if (op2 == Operator.IS_NOT || op2 == Operator.DISTINCT_FROM) {
                        return Verdict.CONTRADICTORY;
                    }
                    return Verdict.NOT_CONTRADICTORY;
                }
                // IS NULL together with a relational operator or another IS => contradictory
                if (isRelational(op2) || op2 == Operator.IS || op2 == Operator.NOT_DISTINCT_FROM) {
                    return Verdict.CONTRADICTORY;
                }
                return Verdict.NOT_CONTRADICTORY;
            }
        }
        else if (op1 == Operator.IS_NOT || op1 == Operator.DISTINCT_FROM) {
            TypedValue n1 = f1.getDataType();
            if (n1.isNull()) {
                // IS NOT NULL together with IS NULL => contradictory
                if ((op2 == Operator.IS || op2 == Operator.NOT_DISTINCT_FROM) && f2.getDataType().isNull()) {
                    return Verdict.CONTRADICTORY;
                }
                return Verdict.NOT_CONTRADICTORY;
            }
        }
        return Verdict.NOT_APPLICABLE;
    }

    private boolean isRelational(Operator op) {
        switch (op) {
            case EQUAL:
            case NOT_EQUAL:
            case IN:
            case NOT_IN:
            case BIGGER:
            case BIGGER_EQUAL:
            case SMALLER:
            case SMALLER_EQUAL:
            case LIKE:
            case CONTAINS:
                return true;
        }
        return false;
    }

    private boolean checkListContradiction(Operator op1, CompositeNode f1, Operator op2, AbstractQueryNode f2) {

        // IS, IS NOT, NOT DISTINCT FROM, and DISTINCT FROM are being handled before
        // entering this method, so these operators are not checked.

        if (f2 instanceof CompositeNode) {
            if (op1 == Operator.IN) {
                if (op2 == Operator.IN) {
                    // A.value in (...) AND A.value in (...)
                    //   --> contradictory if the lists have no common member
                    return listsDisjoint(f1, (CompositeNode) f2);
                }

                // A.value in (...) AND A.value not in (...)
                // --> entire list on the left must occur on the right->TRUE, otherwise FALSE
                return listsSubset((CompositeNode) f2, f1);
            }

            if (op2 == Operator.IN) {
                // A.value not in (...) AND A.value in (...)
                // --> entire list on the right must occur on the left->TRUE, otherwise FALSE
                return listsSubset(f1, (CompositeNode) f2);
            }

            return false;
        }

        // f2 is a single column reference
        ColumnReference cref2 = (ColumnReference) f2;

        if (op1 == Operator.IN) {
            // A.value IN(X, Y, Z) AND A.value Operator2 A
            return listMatchesLiteral(true, f1, Operator.EQUAL, cref2, op2);
        }
        // A.value NOT IN(X, Y, Z) AND A.value Operator2 A
        return listMatchesLiteral(false, f1, Operator.NOT_EQUAL, cref2, op2);
    }

    private TypedValue[] toValues(CompositeNode f) {
        AbstractQueryNode[] list1 = f.getChildren();
        TypedValue[] values = new TypedValue[list1.length];
        for (int i = 0; i < list1.length; ++i) {
            values[i] = list1[i].getDataType();
        }
        return values;
    }

    /**
     * NOT_COMPARABLE counts as a possible match so that an unknown comparison never produces a
     * contradiction.
     */
    private boolean listsDisjoint(CompositeNode f1, CompositeNode f2) {
        TypedValue[] list1 = toValues(f1);

        TypedValue[] list2 = toValues(f2);

        // The lists are disjoint only if no pair of members is equal
        // or impossible to compare.
        for (TypedValue val1 : list1) {
            for (TypedValue val2 : list2) {
                ValueComparer.Ordering ordinal = compareValues(val1, val2, -99);
                if (ordinal == ValueComparer.Ordering.EQUAL || ordinal == ValueComparer.Ordering.NOT_COMPARABLE) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns whether every member of f2 equals some member of f1; an empty f2 is always a subset.
     */
    private boolean listsSubset(CompositeNode f1, CompositeNode f2) {
        TypedValue[] list1 = toValues(f1);
        TypedValue[] list2 = toValues(f2);

        // All members of list2 must appear in list1 as well
        for (TypedValue val2 : list2) {
            boolean found = false;
            for (TypedValue val1 : list1) {
                if (compareValues(val1, val2, -99) == ValueComparer.Ordering.EQUAL) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * With allMustMatch, every member must contradict op2 and an uncomparable member ends the
     * check as false; otherwise one contradicting member is enough. Example: IN(1,2) with > 5
     * gives 1 and 2 each LESS than 5, so all contradict and the result is true.
     */
    private boolean listMatchesLiteral(boolean allMustMatch, CompositeNode f1, Operator op1, ColumnReference cref1, Operator op2) {

        TypedValue[] list1 = toValues(f1);
        TypedValue val2 = cref1.getDataType();
        for (TypedValue val1 : list1) {
            ValueComparer.Ordering ordinal = compareValues(val1, val2, -99);
            if (ordinal == ValueComparer.Ordering.NOT_COMPARABLE) {
                if (allMustMatch) return false;
            }
            else {
                boolean found = impliesOrdering(op1, op2, ordinal);
                if (allMustMatch) {
                    // the list must fully match
                    if (!found) {
                        return false;
                    }
                }
                else {
                    // one matching member is enough
                    if (found) {
                        return true;
                    }
                }
            }
        }
        // either the whole list matched, or no member matched
        return allMustMatch;
    }

    /**
     * The mirror lets each operator pairing be written once. Example: > 5 with = 3 is checked as =
     * 3 with > 5, where LESS flipped to GREATER... reversed to LESS gives a contradiction.
     */
    private boolean impliesOrdering(Operator op1, Operator op2, Ordering ordinal) {
        if (impliesOrderingDirect(op1, op2, ordinal)) {
            return true;
        }
        // Try it by mirroring the ordinal and swapping the operators
        if (ordinal == Ordering.GREATER) {
            ordinal = Ordering.LESS;
        }
        else if (ordinal == Ordering.LESS) {
            ordinal = Ordering.GREATER;
        }
        return impliesOrderingDirect(op2, op1, ordinal);
    }

    /**
     * Only the pairings listed here can report a contradiction; anything else returns false.
     */
    private boolean impliesOrderingDirect(Operator op1, Operator op2, Ordering ordinal) {
        switch (op1) {
            case EQUAL:
            case IS:
            case NOT_DISTINCT_FROM:
                switch (op2) {
                    case EQUAL:
                    case IS:
                    case NOT_DISTINCT_FROM:
                        // A.value = Constant1 AND A.value = Constant2
                        return ordinal != Ordering.EQUAL;

                    case NOT_EQUAL:
                    case IS_NOT:
                    case DISTINCT_FROM:
                        // A.value = Constant1 AND A.value != Constant2
                        return ordinal == Ordering.EQUAL;

                    case BIGGER:
                        // A.value = Constant1 AND  A.value > Constant2
                        return ordinal == Ordering.LESS || ordinal == Ordering.EQUAL;

                    case BIGGER_EQUAL:
                        // A.value = Constant1 AND A.value >= Constant2
                        return ordinal == Ordering.LESS;

                    case SMALLER:
                        // A.value = Constant1 AND A.value < Constant2
                        return ordinal == Ordering.GREATER || ordinal == Ordering.EQUAL;

                    case SMALLER_EQUAL:
                        // A.value = Constant1 AND A.value <= Constant2
                        return ordinal == Ordering.GREATER;
                }
                break;

            case BIGGER:
                switch (op2) {
                    case SMALLER:
                    case SMALLER_EQUAL:
                        // A.value > Constant1 AND ? < Constant2
                        return ordinal == Ordering.GREATER || ordinal == Ordering.EQUAL;
                }
                break;

            case BIGGER_EQUAL:
                switch (op2) {
                    case SMALLER:
                        // A.value >= Constant1 AND ? < Constant2
                        return ordinal == Ordering.GREATER || ordinal == Ordering.EQUAL;

                    case SMALLER_EQUAL:
                        // A.value >= Constant1 AND ? <= Constant2
                        return ordinal == Ordering.GREATER;
                }
                break;
        }

        return false;
    }
}
