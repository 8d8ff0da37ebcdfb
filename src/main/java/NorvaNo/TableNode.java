package NorvaNo;

/**
 * A node of a table that a {@link NodeIndexer} indexes; {@link TableRange} is the kind that
 * spans a range of keys.
 */
public class TableNode {
}
