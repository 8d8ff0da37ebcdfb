package NorvaNo;

/**
 * A node that stands for a source node (see {@link SourceNodeWrapper}): it gives the source, tells
 * which names it answers to and whether it may be written, and gives its default value.
 */
public interface SourceHolder {
    /**
     * The source node this node stands for.
     */
    AbstractQueryNode getSource();

    /** Whether the node answers to the name. */
    boolean supportsName(String name);

    /**
     * True when the node may not be written.
     */
    boolean isReadOnly();

    /** The value the node has when none is given. */
    TypedValue createDefault();
}
