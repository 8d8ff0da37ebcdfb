package NorvaNo;

/**
 * The cursor over the rows a query plan node reads (see {@link QueryNode#setCursor}). The tree
 * calls nothing on it, so the interface has no members.
 */
public interface RowCursor {
}
