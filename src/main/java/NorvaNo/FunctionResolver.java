/*
 * Looks up the connector that serves a named function, or a SQL statement, on a connection.
 */
package NorvaNo;

public interface FunctionResolver {
    BaseConnector resolve(Connection2 connection, int preserveSessionState, String functionName) throws Exception;
    BaseConnector resolve(Connection2 connection, SqlStatement table) throws Exception;
}
