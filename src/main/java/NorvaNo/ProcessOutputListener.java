package NorvaNo;

/**
 * Receives the status messages and the output of a running process.
 */
public interface ProcessOutputListener
{
  void onInfo(int code, String message);

  void onWarning(int code, String message);

  void onError(int code, String message);

  /**
   * Output arrives as raw bytes; any decoding is up to the listener.
   */
  void onStdOut(byte[] bytes);

  void onStdErr(byte[] bytes);
}
