package NorvaNo;

/**
 * Takes the values an {@link ElementSource} reads out of a row. The tree calls nothing on it, so
 * the interface has no members.
 */
public interface ValueExtractor {
}
