package NorvaNo;

/**
 * The common type of the visitors that are handed the rows of a table; each visitor interface
 * adds the callbacks it receives.
 */
public interface RowVisitor {
}
