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
    /** CONTAINS: the text holds the other text (case does not matter). */
    CONTAINS("CONTAINS"),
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
}
