package NorvaNo;

/**
 * Where a {@link NodeIndexer} takes its entries from. The tree calls nothing on it, so the
 * interface has no members.
 */
public interface IndexSource {
}
