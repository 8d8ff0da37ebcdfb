package NorvaNo;

/**
 * Logging target with level-named methods, a category-numbered log, and flush and close.
 */
public interface MessageSink {
	void logInfo(String message);

	void logWarning(String message);

	void log(int category, String message);

	void logError(String message);

	void logFatal(String message);

	void flush();

	void close();
}
