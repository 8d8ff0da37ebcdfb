/*
 * Contract for running a statement over an HTTP connection with REST call parameters and returning
 * the resulting column references.
 */
package NorvaNo;

public interface ResultProducer {
	CloneableList<ColumnRef> execute(HttpConnection connection, String restCallParams, ClauseBase statement)
			throws Exception;
}
