package NorvaNo;

/**
 * Receives the events of a {@link ForwardingEngine}: those of its {@link HttpEngine}.
 */
public interface EngineListener extends EngineEvents {
}
