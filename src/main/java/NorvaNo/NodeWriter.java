package NorvaNo;

/**
 * Where a query plan node writes itself (see {@link QueryNode#write}). The tree calls nothing on
 * it, so the interface has no members.
 */
public interface NodeWriter {
}
