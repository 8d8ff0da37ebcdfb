/*
 * Callback contract for a consumer of diagnostic output. It receives plain messages, details,
 * debug and trace lines, warnings and errors with a line number, numeric codes, and a full event
 * record with id, state and level.
 */
package NorvaNo;

public interface ErrorSink
{
  void onMessage(String message, String source, String detail);
  void onDetail(String name, String value);
  void onDebug(String source, String message, String detail);
  void onText(String text);
  void onStart();
  void onRecord(String name, String type, String value, String detail);
  void onTrace(String source, String method, String message, String detail);
  void onInfo(String code, String source, String message);
  void onCode(int code, String message);
  void onWarning(String source, String message, int line, String detail);
  void onError(String source, String message, int line, String detail);
  void onEvent(int id, String source, int line, String name, String message, String detail, String state, int level);
}
