package NorvaNo;

/**
 * The plain host-side transport: it takes the host's requests to its {@link ConnectionHandler},
 * and it is the logger the host's type finder reports to.
 */
class HostTransport extends ErrorLogger {
    /**
     * The handler the host's requests are taken to.
     */
    private final ConnectionHandler handler;

    HostTransport(ConnectionHandler handler) {
        super("host");
        this.handler = handler;
    }
}
