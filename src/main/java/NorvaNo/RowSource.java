package NorvaNo;

/**
 * Where the values of a {@link BaseDataRow} come from. The tree passes it to the row and calls
 * nothing on it, so the interface has no members.
 */
public interface RowSource
{
}
