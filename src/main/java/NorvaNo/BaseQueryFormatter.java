package NorvaNo;

/**
 * Writes a parsed query as SQL text (see {@link QueryStringFormatter}, which writes it with a
 * {@link DataProvider} and a type table).
 */
abstract class BaseQueryFormatter {

	/** The query as SQL text. */
	public abstract String format(QueryBuilder cmd) throws Exception;
}
