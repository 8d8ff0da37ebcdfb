package NorvaNo;

/** Callback invoked with a query item and a parameter. */
public interface QueryCallback<R, P> {
    /**
     * Returns a result for the given item and request.
     */
    R execute(QueryItem<P> queryItem, P request) throws Exception;
}
