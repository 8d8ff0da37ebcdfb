package NorvaNo;

/**
 * Told of what a statement did once it ran (see {@link BaseConnector#eventSink}): an event code
 * and the action, for example 4096 and "CREATE LOCAL VIEW".
 */
public interface StatementEventSink {
    /**
     * eventType is the event code; action names what the statement did.
     */
    void fire(int eventType, String action);
}
