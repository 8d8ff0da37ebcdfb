package NorvaNo;

import java.util.Map;

import rssbus.RSBException;

/**
 * Reads the OpenID Connect discovery document of an issuer (for example a Keycloak realm URL):
 * {issuer}/.well-known/openid-configuration, through the connection's proxy and firewall
 * settings. The document is read once per instance.
 */
public class OidcDiscovery {
  private final Connection2 connection;
  private final String issuerUrl;
  private Configuration configuration;

  /** The endpoints the discovery document names. */
  public static class Configuration {
    public String authorizationEndpoint;
    public String tokenEndpoint;
  }

  public OidcDiscovery(Connection2 connection, String issuerUrl) {
    this.connection = connection;
    this.issuerUrl = issuerUrl;
  }

  /**
   * The endpoints of the issuer; fails when the document cannot be read or names no
   * authorization and token endpoint.
   */
  public Configuration getConfiguration() throws RSBException {
    if (configuration == null) {
      // A slash is added only when missing. An issuer ending in "/realms/r" or "/realms/r/" gives
      // ".../realms/r/.well-known/openid-configuration" either way.
      String url = issuerUrl + (issuerUrl.endsWith("/") ? "" : "/") + ".well-known/openid-configuration";
      OAuthToken request = new OAuthToken();
      request.setAuthHandler(ConfigParser.authHandlerFor(connection));
      Map<String, String> fields = AuthSigner.getJson(request, url);
      Configuration c = new Configuration();
      c.authorizationEndpoint = fields.get("authorization_endpoint");
      c.tokenEndpoint = fields.get("token_endpoint");
      if (StringUtil.isNullOrEmpty(c.authorizationEndpoint) || StringUtil.isNullOrEmpty(c.tokenEndpoint)) {
        throw new RSBException("OAuth", "The OpenID configuration at " + url + " names no authorization or token endpoint.");
      }
      connection.log(3, LogCategory.OAUTH, "Read the OpenID configuration at " + url);
      // The configuration is stored only after both endpoints are checked, so a failed or
      // incomplete read is tried again on the next call.
      configuration = c;
    }
    return configuration;
  }
}
