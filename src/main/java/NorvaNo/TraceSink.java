/*
 * Trace entry points every sink must provide: overloads keyed by a numeric level or a category
 * string, with optional message type, caller and command ids, size, MIME type and counts, plus
 * warning and error variants and flush.
 */
package NorvaNo;

/**
 * TraceSink - Defines a public interface for trace sinks to implement
 *
 */
public interface TraceSink {
	void trace(int level, String message);

	void trace(int level, String message, int size, String mimeType, String timeStamp, String id, String label, int count);

	void trace(String category, String message);

	void trace(String category, String messageType, String message);

	void traceWarning(String category, String messageType, String message);

	void trace(String category, String message, String callerId, String commandId);

	void trace(String message);

	void flush();

	void trace(String type, String msg, int pri, String id);

	void traceWarning(String type, String message, int size, String mimeType);

	/**
	 * Error traces carry the SQL text alongside the category and message.
	 */
	void traceError(String category, String message, String sql);

	void traceWarning(String type, String message, String callerId, String commandId);
}
