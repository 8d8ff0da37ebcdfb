package NorvaNo;

/**
 * Options that make a {@link DistinctCursor} pass every value through, removing no duplicates.
 */
public class DistinctOptions extends QueryOptions {
}
