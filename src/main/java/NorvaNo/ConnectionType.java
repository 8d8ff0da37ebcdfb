package NorvaNo;

/**
 * The kind of session chain {@link ConnectorFactory#createConnection(ConnectionBase, ConnectionType)}
 * builds: the plain chain, or the chain begun by a {@link DecoratedSession}.
 */
public enum ConnectionType {
    /**
     * The plain chain, with no DecoratedSession at its head.
     */
    DEFAULT,
    DECORATED
}
