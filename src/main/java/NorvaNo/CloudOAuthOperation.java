package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

/**
 * The operation behind the GetOAuthAccessToken, GetOAuthAuthorizationURL and
 * RefreshOAuthAccessToken procedures. It completes the input with the connection's OAuth
 * properties ({@link OAuthHelper#applyConnectionDefaults}, {@link OAuthAttributes#normalizeOAuthAttrs})
 * and runs the operation for the connection: the Keycloak ones for AuthScheme=Keycloak, the Box
 * one for ConnectionType=Box, else {@link GetAuthUrlOperation} for the URL and
 * {@link AuthorizationOperation} for a token (the refresh procedure passes grant_type REFRESH).
 */
public class CloudOAuthOperation implements RSBOperation {

  /** The connection properties an OAuth request reads (defaults included); also the connection's JWT grant. */
  static final String[] CONNECTION_PROPERTIES = { "AuthScheme", "OAuthVersion", "OAuthClientId", "OAuthClientSecret",
      "OAuthAccessTokenURL", "OAuthAuthorizationURL", "OAuthRequestTokenURL", "OAuthAccessTokenSecret", "CallbackURL", "Scope",
      "OAuthIncludeCallbackURL", "OAuthPasswordGrantMode", "OAuthJWTIssuer", "OAuthJWTSubject", "OAuthJWTAudience",
      "OAuthJWTValidityTime", "OAuthJWTCert", "OAuthJWTCertType", "OAuthJWTCertPassword", "OAuthJWTCertSubject",
      "OAuthJWTEncryption", "OAuthJWTEncryptionKey", "PKCEVerifier", "Logfile", "Verbosity" };

  @Override
  public String info() {
    return "";
  }

  @Override
  public void exec(RSBContext context) throws RSBException {
    // The connection may be absent; then only the input and the defaults below fill the item.
    Connection2 conn = (Connection2) context.getObject("connection");
    RSBItem item = context.getInputItem();
    ((RsbItemAdapter) item).setWritable(true); // the connection's settings complete the input
    if (conn != null) {
      for (String name : CONNECTION_PROPERTIES) {
        String value = conn.getProperty(name);
        // Input values win; the connection only fills attributes left empty.
        if (StringUtil.isNullOrEmpty(item.getAttr(name)) && !StringUtil.isNullOrEmpty(value)) {
          item.setAttr(name, value);
        }
      }
      // The grant of the client and password schemes, and the password grant's credentials.
      if (StringUtil.isNullOrEmpty(item.getAttr("GrantType"))) {
        String scheme = item.getAttr("AuthScheme");
        // An explicit GrantType input is kept; other schemes get none here.
        if (StringUtil.equalsIgnoreCase(scheme, "OAuthClient")) {
          item.setAttr("GrantType", "CLIENT");
        } else if (StringUtil.equalsIgnoreCase(scheme, "OAuthPassword")) {
          item.setAttr("GrantType", "PASSWORD");
        }
      }
      // User and Password are copied only for the password grant, so other grants never carry
      // them.
      if (StringUtil.equalsIgnoreCase(item.getAttr("GrantType"), "PASSWORD")) {
        if (StringUtil.isNullOrEmpty(item.getAttr("user")) && !StringUtil.isNullOrEmpty(conn.getProperty("User"))) {
          item.setAttr("user", conn.getProperty("User"));
        }
        if (StringUtil.isNullOrEmpty(item.getAttr("password")) && !StringUtil.isNullOrEmpty(conn.getProperty("Password"))) {
          item.setAttr("password", conn.getProperty("Password"));
        }
      }
    }
    // after the connection's properties, so its defaults (OAuthVersion 2.0) come first
    if (context.getService("language.service") != null) {
      OAuthHelper.applyConnectionDefaults(context, item);
    }
    // Runs after every fill and before the grant_type and operation reads below.
    OAuthAttributes.normalizeOAuthAttrs(item);

    // The operation is read in either case, defaulting to a token request.
    String operation = StringUtil.firstNonEmpty(item.getAttr("operation"), item.getAttr("Operation"), "GetOAuthAccessToken");
    boolean urlRequest = StringUtil.equalsIgnoreCase(operation, "GetOAuthAuthorizationURL");
    boolean refresh = StringUtil.equalsIgnoreCase(item.getAttr("grant_type"), "REFRESH");
    String authScheme = item.getAttr("AuthScheme");
    String connectionType = conn == null ? null : conn.getProperty("ConnectionType");

    if (refresh) {
      // The refresh grant goes to the refresh URL when one is set.
      String refreshUrl = conn == null ? null : conn.getProperty("OAuthRefreshTokenURL");
      if (!StringUtil.isNullOrEmpty(refreshUrl)) {
        // Replaces the access token URL for refreshes only; other grants keep the one already set.
        item.setAttr("access_token_url", refreshUrl);
      }
    }

    // Keycloak is tested before Box; a Box connection asking for a URL uses the generic URL
    // operation.
    if (StringUtil.equalsIgnoreCase(authScheme, "Keycloak")) {
      if (urlRequest) {
        new OAuthAuthorizationUrlOperation().exec(context);
      } else if (refresh) {
        new RefreshOAuthTokenOperation().exec(context);
      } else {
        new KeycloakTokenOperation().exec(context);
      }
    } else if (StringUtil.equalsIgnoreCase(connectionType, "Box") && !urlRequest) {
      new BoxOAuthOperation().exec(context);
    } else if (urlRequest) {
      new UrlOperation().exec(context);
    } else {
      new TokenOperation().exec(context);
    }
  }

  /** PKCE applies with UsePKCE (AuthScheme=OAuthPKCE); the challenge is SHA-256. */
  private static boolean usesPkce(RSBContext context) throws RSBException {
    return StringUtil.toBoolean(context.getInput("UsePKCE"), false)
        || StringUtil.equalsIgnoreCase(context.getInput("AuthScheme"), "OAuthPKCE");
  }

  /** The authorization URL, with the PKCE verifier and the OAuth 1.0 request token as outputs. */
  static class UrlOperation extends GetAuthUrlOperation {
    /**
     * Set by prepare and read by setUrlOutput, which relies on prepare having run on this instance
     * first.
     */
    private OAuthToken settings;

    @Override
    public void prepare(RSBContext context, OAuthToken oauthParams) throws RSBException {
      settings = oauthParams;
      if (usesPkce(context)) {
        // Skip-authorize marks PKCE; setUrlOutput then returns the verifier so it can be passed
        // back for the token.
        oauthParams.setSkipAuthorize(true);
        oauthParams.setHashMode("SHA256");
        oauthParams.setRequestBody(context.getInput("PKCEVerifier"));
      }
    }

    @Override
    public void setUrlOutput(RSBContext context, String url) throws RSBException {
      context.setOutput("URL", url);
      if (settings.isSkipAuthorize()) {
        context.setOutput("PKCEVerifier", settings.getRequestBody());
      }
      if ("1.0".equals(settings.getVersion())) {
        context.setOutput("AuthToken", settings.getTokenSecret());
        context.setOutput("AuthKey", settings.getTokenSecretValue());
        context.setOutput("AuthSecret", settings.getTokenSecretValue());
      }
      context.pushItem();
    }
  }

  /** A token for the code (WEB: the Verifier input; APP: the browser flow) or any other grant. */
  static class TokenOperation extends AuthorizationOperation {
    @Override
    public void beforeAuthorize(RSBContext context, OAuthToken settings) throws RSBException {
      if (usesPkce(context)) {
        settings.setSkipAuthorize(true);
        settings.setHashMode("SHA256");
        settings.setRequestBody(context.getInput("PKCEVerifier"));
        // An unset grant counts as the code grant.
        boolean code = StringUtil.isNullOrEmpty(settings.getGrantType()) || StringUtil.equalsIgnoreCase(settings.getGrantType(), "CODE");
        boolean web = !StringUtil.equalsIgnoreCase(context.getInput("AuthMode"), "APP");
        // Only a WEB-mode code exchange with a Verifier but no PKCEVerifier is rejected; APP mode
        // passes.
        if (code && web && !StringUtil.isNullOrEmpty(settings.getVerifier()) && StringUtil.isNullOrEmpty(settings.getRequestBody())) {
          throw new RSBException("OAuth", "A PKCEVerifier is required when calling the GetOAuthAccessToken procedure with the OAuthPKCE AuthScheme.");
        }
      }
    }

    @Override
    public void writeOutputs(RSBContext context, OAuthToken settings) throws RSBException {
      if ("1.0".equals(settings.getVersion())) {
        context.setOutput("OAuthAccessTokenSecret", settings.getTokenSecretValue());
      }
      super.writeOutputs(context, settings);
    }
  }

  /** A Keycloak token: the token endpoint of the realm's discovery document (or its fixed path). */
  static class KeycloakTokenOperation extends TokenOperation {
    @Override
    public void beforeAuthorize(RSBContext context, OAuthToken settings) throws RSBException {
      Connection2 conn = (Connection2) context.getObject("connection");
      String realm = conn.getProperty("KeycloakRealmURL");
      if (StringUtil.isNullOrEmpty(realm)) {
        throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.OAUTH, 327683, "KeycloakRealmURL"));
      }
      String tokenUrl;
      try {
        tokenUrl = new OidcDiscovery(conn, realm).getConfiguration().tokenEndpoint;
      } catch (RSBException ex) {
        tokenUrl = realm + (realm.endsWith("/") ? "" : "/") + "protocol/openid-connect/token";
      }
      // Keycloak always uses OAuth 2.0, whatever OAuthVersion says.
      settings.setVersion("2.0");
      settings.setAccessTokenUrl(tokenUrl);
      settings.setAuthHandler(ConfigParser.authHandlerFor(conn));
      // Called last, so the PKCE settings apply on top of the Keycloak URL and version set above.
      super.beforeAuthorize(context, settings);
    }
  }
}
