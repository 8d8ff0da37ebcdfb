package NorvaNo;

/**
 * Settings of a script context that come from the host it runs in: the endpoint and proxy of a
 * served request, the feed formatter, credentials and output conversion.
 */
public class ContextSettings implements Cloneable
{
  /** Pushed items are converted to plain named items (AttributeMap.convert) before they leave. */
  public boolean convertOutput = false;
  public String endpoint;
  public String proxyServer;
  public String proxyPort;
  public String proxyUser;
  public String proxyPassword;
  public String proxySsl;
  public String proxyAuthScheme;
  public String proxyAuto;
  public String[] sslEnabledProtocols;
  public String configString;
  public String serialNumber;
  /** The name of the feed formatter the output is written with. */
  public String formatterName;
  /** The auth token of the request, when the host passed one. */
  public String authToken;
  /** The root folder that script paths of the host are relative to. */
  public String rootPath;
  /** The credentials of the request user, when the host passed them. */
  public Object credentials;

  /** A copy with the same values. */
  public ContextSettings copy()
  {
    try
    {
      ContextSettings c = (ContextSettings) super.clone();
      c.sslEnabledProtocols = sslEnabledProtocols == null ? null : sslEnabledProtocols.clone();
      return c;
    }
    catch (CloneNotSupportedException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
