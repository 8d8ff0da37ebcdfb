package NorvaNo;

/**
 * The events of a GISB (EDI over HTTP) sender: status messages, the message sent, returned data,
 * a receipt signature check (accepted[0] says whether to accept it), and records processed.
 */
public interface GisbSenderEvents
{
  void onInfo(int code, String message);

  void onWarning(int code, String message);

  void onError(int code, String message);

  void onMessage(String messageId, String originator);

  void onData(String signature, byte[] data);

  /**
   * The boolean array lets the listener answer the signature check by writing into its first
   * element.
   */
  void onFile(byte[] mdHash, String signature, String certId, String issuer, boolean[] accepted);

  void onStatus(String message);

  void onRecord(int recordId, long recordCount, int recordLen, byte[] type);
}
