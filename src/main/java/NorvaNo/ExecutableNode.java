package NorvaNo;

/**
 * A node that can be tested as a predicate: {@link #canHandle(boolean)} tells whether it can be
 * decided now, {@link #create(boolean)} decides it (a boolean value, or a null value for unknown).
 * The flag is handed down to the nodes below unchanged.
 */
public interface ExecutableNode {
    /**
     * A false answer means the node cannot be decided yet.
     */
    boolean canHandle(boolean initial);

    TypedValue create(boolean initial);
}
