package NorvaNo;

/**
 * The plain host-side base of a request handler: made for a connection object, which the
 * subclass takes in {@link #initialize(Object)} (called from the constructor); it answers service
 * description requests and other requests, and is closed with the host.
 */
public abstract class RequestHandler {
    private Object connection;

    protected RequestHandler(Object connection) {
        this.connection = connection;
        // initialize runs inside this constructor, before a subclass's field initializers and
        // constructor body, so it must not rely on them.
        initialize(connection);
    }

    /** Takes the connection object the handler was made for. */
    protected abstract void initialize(Object connection);

    /** Answers a service description request. */
    protected abstract Object handleWsdlRequest(WsdlRequest wsdlRequest, Object connection) throws Exception;

    /** Answers any other request. */
    protected abstract Object handleRequest(RequestMessage requestMessage, Object connection) throws Exception;

    /** Lets go of the connection object. */
    public void close() {
        // Only the reference is dropped; the connection object is not closed here.
        connection = null;
    }
}
