package NorvaNo;

/**
 * An operation that runs SharePoint requests; a request knows the operation it runs for.
 */
public interface SpOperation {
}
