package NorvaNo;

/**
 * Marker interface.
 */
public interface ExtendedMarker extends ValueSink2 {

}
