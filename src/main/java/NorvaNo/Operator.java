package NorvaNo;

/**
 * Comparison operators of a {@link Comparison}, with their SQL text.
 */
public enum Operator {
    EQUAL("="),
    NOT_EQUAL("<>"),
    BIGGER(">"),
    BIGGER_EQUAL(">="),
    SMALLER("<"),
    SMALLER_EQUAL("<="),
    LIKE("LIKE"),
    NOT_LIKE("NOT LIKE"),
    IN("IN"),
    NOT_IN("NOT IN"),
    IS("IS"),
    IS_NOT("IS NOT"),
    /** IS DISTINCT FROM: not equal, where two nulls are equal. */
    DISTINCT_FROM("IS DISTINCT FROM"),
    /** IS NOT DISTINCT FROM (also &lt;=&gt;): equal, where two nulls are equal. */
    NOT_DISTINCT_FROM("IS NOT DISTINCT FROM"),
    /** No operator. */
    NONE("");

    private final String text;

    Operator(String text) {
        this.text = text;
    }

    /** The SQL text of the operator. */
    public String getText() {
        return text;
    }

    /** The operator that gives the opposite result for non-null operands. */
    public Operator negate() {
        switch (this) {
            case EQUAL: return NOT_EQUAL;
            case NOT_EQUAL: return EQUAL;
            case BIGGER: return SMALLER_EQUAL;
            case BIGGER_EQUAL: return SMALLER;
            case SMALLER: return BIGGER_EQUAL;
            case SMALLER_EQUAL: return BIGGER;
            case LIKE: return NOT_LIKE;
            case NOT_LIKE: return LIKE;
            case IN: return NOT_IN;
            case NOT_IN: return IN;
            case IS: return IS_NOT;
            case IS_NOT: return IS;
            case DISTINCT_FROM: return NOT_DISTINCT_FROM;
            case NOT_DISTINCT_FROM: return DISTINCT_FROM;
            default: return NONE;
        }
    }
}
