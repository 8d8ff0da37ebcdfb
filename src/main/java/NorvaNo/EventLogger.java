/*
 * Callback contract for logging messages, plain text and transfer statistics.
 */
package NorvaNo;

public interface EventLogger
{
	void logMessage(int level, String message);
	void logText(String sMessage);
	void logStats(long milliseconds, int readCount, int writeCount, boolean isDone[]);
}
