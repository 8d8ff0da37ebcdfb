package NorvaNo;

/** The plain host-side {@link ServiceConnection}: the host it belongs to, and whether it is in use. */
public class DefaultServiceConnection implements ServiceConnection {
    private final ConnectionSource source;
    /**
     * volatile, so a value written by setConnected on one thread is seen by other threads.
     */
    private volatile boolean connected;

    public DefaultServiceConnection(ConnectionSource source) {
        this.source = source;
    }

    @Override
    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
