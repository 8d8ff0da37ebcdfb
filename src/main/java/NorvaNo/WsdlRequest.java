package NorvaNo;

/**
 * The plain host-side request for a service description: it carries the connection it is answered
 * with; bindConnection also marks that connection as in use.
 */
public class WsdlRequest<T> extends RequestMessage<T> {
    private ServiceConnection connection;

    /** The request carries the connection. */
    public void attachConnection(ServiceConnection connection) {
        // Unlike bindConnection, this leaves the connection's state alone.
        this.connection = connection;
    }

    /** The request carries the connection, which is now in use. */
    public void bindConnection(ServiceConnection connection) {
        this.connection = connection;
        // A null connection clears the request's connection without marking anything.
        if (connection != null) {
            connection.setConnected(true);
        }
    }
}
