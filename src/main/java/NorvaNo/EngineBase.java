package NorvaNo;

/**
 * The host part of an {@link HttpEngine}: the server that relative URLs go to.
 */
public class EngineBase {
  private String host = "";

  /** The server, as "name" or "name:port"; empty for none. */
  public void setHost(String host) throws ZlibFormatException {
    // Null is stored as empty.
    String h = host == null ? "" : host.trim();
    if (h.contains("/")) {
      throw new ZlibFormatException(102, "Invalid host: " + host + ".");
    }
    this.host = h;
  }

  public String getHost() {
    return host;
  }
}
