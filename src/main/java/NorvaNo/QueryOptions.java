package NorvaNo;

/**
 * The options a node of a query plan is made with (see {@link QueryNodeBase}).
 */
public class QueryOptions {
}
