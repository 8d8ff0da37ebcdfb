package NorvaNo;

/**
 * Common root of the sinks an engine pushes results and events into.
 */
public interface BaseEventSink {
}
