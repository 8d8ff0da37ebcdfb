package NorvaNo;

/**
 * One element of a value that holds several (see {@link ElementSource}). The tree reads nothing
 * from it, so the interface has no members.
 */
public interface Element {
}
