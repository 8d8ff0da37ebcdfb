package NorvaNo;

/**
 * An expression made of the child expressions added to it (see {@link NodeFilter}).
 */
public interface GroupNode extends Expression {
    /**
     * Each call adds one more child expression to the group.
     */
    void add(Expression child);
}
