package NorvaNo;

/** The plain host-side connection a {@link ConnectionHandler} gives requests: it says whether it is in use. */
public interface ServiceConnection {
    /**
     * True while the connection is in use, false when it is free.
     */
    void setConnected(boolean connected);
}
