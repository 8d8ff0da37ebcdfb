package NorvaNo;

/**
 * One HTTP connection of a TokenPool: its exchange (made from the request settings it was
 * created with), the URL it was last used for, the OAuth tokens of that use, and the time it may
 * stay idle until (-1 when that was not set). reset() ends the current exchange and starts a new
 * one with nothing of the last use; close() ends it for good, after which it is no longer valid.
 */
class PooledConnection
{
  private final String group;
  private final HttpRequestSettings settings;
  private HttpExchange exchange;
  private String url;
  private String accessToken;
  private String refreshToken;
  /**
   * -1 means no idle time was set; reset returns it to -1.
   */
  private long expireTime = -1;
  private boolean closed;

  /** A connection of the pool named group (the URL pattern of the pool), sending with settings. */
  PooledConnection(String group, HttpRequestSettings settings)
  {
    this.group = group;
    this.settings = settings;
    // Every exchange of this connection, including those made by reset, comes from these same
    // settings.
    this.exchange = new HttpExchange(settings);
  }

  /** Whether the connection can still be used: it has not been closed. */
  public boolean isValid()
  {
    // In the code here, only close() makes this false; exchange is never set to null.
    return !closed && exchange != null;
  }

  public long getExpireTime()
  {
    return expireTime;
  }

  public void setExpireTime(long expireTime)
  {
    this.expireTime = expireTime;
  }

  public String getUrl()
  {
    return url;
  }

  public void setUrl(String url)
  {
    this.url = url;
  }

  public String getAccessToken()
  {
    return accessToken;
  }

  public void setAccessToken(String accessToken)
  {
    this.accessToken = accessToken;
  }

  public String getRefreshToken()
  {
    return refreshToken;
  }

  public void setRefreshToken(String refreshToken)
  {
    this.refreshToken = refreshToken;
  }

  /** Ends the current exchange and starts a fresh one; the URL, tokens and idle time are cleared. */
  public void reset()
  {
    // A closed connection is never given a new exchange.
    if (closed) return;
    exchange.close();
    exchange = new HttpExchange(settings);
    url = null;
    accessToken = null;
    refreshToken = null;
    expireTime = -1;
  }

  /** Ends the exchange; the connection is no longer valid. */
  public void close()
  {
    if (exchange != null) exchange.close();
    closed = true;
  }
}
