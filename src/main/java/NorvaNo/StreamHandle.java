package NorvaNo;

/**
 * A stream a component has open on its current source; closed when the source changes (see
 * {@link StreamResponseWriter#closeStream()}).
 */
public interface StreamHandle {
    /**
     * Called when the component's source changes; may throw any exception.
     */
    void close() throws Exception;
}
