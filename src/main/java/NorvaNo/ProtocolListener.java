/*
 * Declares the callbacks an implementer receives for protocol activity: field writes, parameters,
 * headers, commands and requests, plus status, raw data, log entries and events. Most calls take a
 * session string first to tie them to one session; flushSession, onStatus, onData and onEvent do
 * not.
 */
package NorvaNo;

public interface ProtocolListener {
  void writeField(String session, String section, int qualifier, String message);
  void updateParameter(String session, String section, String value);
  void flushSession();
  void sendCommand(String session, String section, int qualifier, String command);

  void onStatus(int status, String message);
  void onHeader(String session, String header);
  void setHeader(String session, String header, String name, String value);
  void addParameter(String session, String parameterId, String value);

  void sendRequest(String session, String url, String method);
  void onData(String data);
  void writeEntry(String session, String entryType, String tag, String message);
  void onEvent(int nID, String sMsg, int nEvents, String sSID, String sID, String sTime, String sHex, int nCode);
}
