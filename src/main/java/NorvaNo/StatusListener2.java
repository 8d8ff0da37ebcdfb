/*
 * Receives numbered log messages at plain, detailed and warning levels.
 */
package NorvaNo;

public interface StatusListener2 {
   void logMessage(int code, String message);

   void logDetail(int code, String message, String detail);

   void logWarning(int code, String message);
}
