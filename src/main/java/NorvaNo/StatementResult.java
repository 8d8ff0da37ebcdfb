package NorvaNo;

/**
 * What a statement run in the driver gives (a SHOW statement's table), turned into the
 * {@link Result} the session chain hands back with {@link #toResult(HttpConnection)}.
 */
abstract class StatementResult {
    /** The rows as a result of the connection. */
    abstract Result toResult(HttpConnection connection) throws Exception;
}
