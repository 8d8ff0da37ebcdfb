/*
 * Indexes table nodes by range: each entry's node is cast to TableRange, and its start and end
 * become the entry's start and end keys, so a node of another type fails with ClassCastException.
 */
package NorvaNo;

public class TableIndexer extends NodeIndexer {

    public TableIndexer(TableNode node, IndexSettings settings, IndexSource source) {
        super(node, settings, source);
    }

    @Override
    protected int getStartKey(NodeEntry<TableNode> entry) {
        return ((TableRange)entry.getNode()).getStart();
    }

    @Override
    protected int getEndKey(NodeEntry<TableNode> entry) {
        return ((TableRange)entry.getNode()).getEnd();
    }
    
}
