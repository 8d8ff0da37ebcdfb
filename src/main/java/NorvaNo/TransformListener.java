package NorvaNo;

/**
 * Receives the events of a {@link CallbackForwarder}: those of its {@link TransformEngine}.
 */
public interface TransformListener extends FirewallContext {
}
