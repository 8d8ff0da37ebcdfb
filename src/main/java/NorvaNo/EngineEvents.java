package NorvaNo;

/**
 * The events an {@link HttpEngine} reports to its owner (a {@link ForwardingEngine}, which passes
 * each on to its {@link EngineListener}). A listener sets pCancel[0] to stop the engine.
 */
public interface EngineEvents {
  /** A status code. */
  void onStatus(int code, boolean[] pCancel);

  /** The work ended with the code (0 for success). */
  void onComplete(int code);

  /** A line sent or received ("OUT"/"IN") over the protocol, of nLen bytes. */
  void onTrace(String sDirection, int protocol, int nLen, String message, boolean[] pCancel);

  /** The server's certificate chain; set pCancel[0] to refuse it. */
  void onServerCertificate(String[] SSLCert, boolean[] pCancel);

  /** Bytes moved: the headers, the text, and how far the upload and download have come. */
  void onTransfer(byte[] httpHeader, String bytes, long uploadProgress, int downloadProgress);
}
