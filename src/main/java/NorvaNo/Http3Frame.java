package NorvaNo;

/**
 * Marker type for HTTP/3 frames; it adds no members to Http3Element.
 */
public interface Http3Frame extends Http3Element {
}
