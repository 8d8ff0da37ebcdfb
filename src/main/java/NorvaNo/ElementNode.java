package NorvaNo;

/**
 * A node of an element tree that stands for a column's element (see {@link ElementBase}).
 */
public interface ElementNode {
    /** The expression text the node stands for ("*" for all columns). */
    String getExpression();
}
