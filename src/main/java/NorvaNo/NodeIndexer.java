package NorvaNo;

/**
 * Indexes the nodes below a root node by the start and end keys a subclass reads from each
 * entry (see {@link TableIndexer}).
 */
public abstract class NodeIndexer {
    private final TableNode root;
    private final IndexSettings settings;
    private final IndexSource source;

    protected NodeIndexer(TableNode root, IndexSettings settings, IndexSource source) {
        this.root = root;
        this.settings = settings;
        this.source = source;
    }

    /** The key at which the entry's node starts. */
    protected abstract int getStartKey(NodeEntry<TableNode> entry);

    /** The key at which the entry's node ends. */
    protected abstract int getEndKey(NodeEntry<TableNode> entry);
}
