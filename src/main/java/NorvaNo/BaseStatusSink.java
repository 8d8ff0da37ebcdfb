package NorvaNo;

/**
 * The common type of the event sinks that a reader reports to (status, records, responses,
 * configuration text); each sink interface adds its own callbacks.
 */
public interface BaseStatusSink {
}
