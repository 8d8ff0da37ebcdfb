package NorvaNo;

/**
 * One entry of a {@link NodeIndexer}: the node it stands for.
 */
public class NodeEntry<T> {
    private final T node;

    public NodeEntry(T node) {
        this.node = node;
    }

    public T getNode() {
        return node;
    }
}
