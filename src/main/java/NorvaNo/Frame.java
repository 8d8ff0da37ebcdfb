package NorvaNo;

/**
 * Interface for a Frame.
 */
public interface Frame extends ValueSink2 {
}
