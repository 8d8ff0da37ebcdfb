package NorvaNo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpServer;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Runs the OAuth flows of the script operations over an {@link OAuthToken}: the authorization URL
 * (with state and the PKCE challenge), the token request of every grant (authorization code,
 * password, client credentials, refresh token, JWT bearer), the interactive code flow through a
 * local callback server, OAuth 1.0 request and access tokens, and the Authorization header of a
 * signed request. The token response lands in the token: the access token through setToken (read
 * back with getTokenSecret), the refresh token, the lifetime in seconds through setLogLevel (-1
 * when the server gives none), and every response field in getParams(). It also gives the
 * Authorization header of the connection's own requests for the OAuth schemes
 * ({@link #connectionAuthorization}).
 */
public final class AuthSigner {

  private static final String FORM = "application/x-www-form-urlencoded";
  private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
  private static final SecureRandom RANDOM = new SecureRandom();
  /** Set while an OAuth request of this class is sent: it carries no token of the connection. */
  private static final ThreadLocal<Boolean> IN_TOKEN_REQUEST = new ThreadLocal<>();

  private AuthSigner() {
  }

  /** Gets a token in mode 0 (the verifier, refresh token or credentials come with the settings). */
  public static void authorize(OAuthToken settings, RSBContext context, boolean throwErrors) throws RSBException {
    authorize(settings, context, throwErrors, 0);
  }

  /**
   * Gets a token. Mode 0 (WEB) exchanges the verifier the caller passed; mode 1 (APP) first runs
   * the browser flow when there is no verifier: a local server on the callback URL receives the
   * code. Grants other than the authorization code go straight to the token URL.
   */
  public static void authorize(OAuthToken settings, RSBContext context, boolean throwErrors, int mode) throws RSBException {
    try {
      // A context already set on the settings is kept; the argument only fills an empty one.
      settings.setContext(settings.getContext() != null ? settings.getContext() : context);
      if (isVersion1(settings)) {
        authorizeV1(settings, mode);
        return;
      }
      String grant = grantOf(settings);
      // Only the code grant needs a verifier. Mode 1 gets one through the callback server. Mode 0
      // falls back to a stored refresh token, and fails when there is neither.
      if ("authorization_code".equals(grant) && StringUtil.isNullOrEmpty(settings.getVerifier())) {
        if (mode == 1) {
          receiveCallback(settings);
        } else if (!StringUtil.isNullOrEmpty(settings.getRefreshToken())) {
          grant = "refresh_token";
        } else {
          throw new RSBException("OAuth", "The verifier is required to get the OAuth access token. Call GetOAuthAuthorizationURL, "
              + "open the URL, and pass the code the callback receives as Verifier.");
        }
      }
      requestToken(settings, grant);
    } catch (RSBException ex) {
      if (throwErrors) {
        throw ex;
      }
      // With throwErrors off, a failure is only logged at level 1. The token fields are written
      // only after a successful response, so they keep their earlier values.
      log(settings, 1, "OAuth authorization failed: " + ex.getMessage());
    }
  }

  /**
   * Gets a token without user interaction: a JWT bearer assertion, client credentials, the
   * password grant, a refresh token, or a verifier the caller already holds.
   */
  public static void signRequest(OAuthToken settings, RSBContext context, boolean throwErrors) throws RSBException {
    authorize(settings, context, throwErrors, 0);
  }

  /**
   * The URL the user opens to grant access. OAuth 2.0: response_type, client_id, redirect_uri,
   * scope, state, the PKCE challenge (when PKCE is on, see {@link OAuthToken#isSkipAuthorize()};
   * a new verifier is kept in getRequestBody) and the other params. OAuth 1.0: a request token is
   * fetched first and kept in the token (getTokenSecret and getTokenSecretValue).
   */
  public static String getAuthorizationUrl(OAuthToken settings, RSBContext context, boolean throwErrors) throws RSBException {
    settings.setContext(settings.getContext() != null ? settings.getContext() : context);
    require(settings.getAuthorizeUrl(), "OAuthAuthorizationURL");
    if (isVersion1(settings)) {
      fetchRequestToken(settings);
      // The request token goes to the authorization URL as oauth_token.
      return appendQuery(settings.getAuthorizeUrl(), "oauth_token=" + enc(settings.getTokenSecret()));
    }
    require(settings.getClientId(), "OAuthClientId");

    Map<String, String> query = new LinkedHashMap<>();
    Hashtable params = settings.getParams();
    query.put("response_type", StringUtil.defaultIfEmpty(str(params.get("response_type")), "code"));
    query.put("client_id", settings.getClientId());
    if (!StringUtil.isNullOrEmpty(settings.getLaunchBrowserCmd())) {
      query.put("redirect_uri", settings.getLaunchBrowserCmd());
    }
    String scope = scopeOf(settings);
    if (!StringUtil.isNullOrEmpty(scope)) {
      query.put("scope", scope);
    }
    if (settings.isSkipAuthorize()) {
      if (StringUtil.isNullOrEmpty(settings.getRequestBody())) {
        settings.setRequestBody(randomToken(32));
      }
      boolean s256 = settings.getHashMode() == 1;
      // Hash mode 1 (S256) sends the base64url SHA-256 of the verifier's ASCII bytes. Any other
      // mode sends the verifier itself as a plain challenge. The verifier is 32 random bytes as
      // base64url text, kept so requestToken sends it as code_verifier.
      query.put("code_challenge", s256 ? StringUtil.base64UrlEncodeBytes(sha256(settings.getRequestBody())) : settings.getRequestBody());
      query.put("code_challenge_method", s256 ? "S256" : "plain");
    }
    // Params and URL params add only keys not already set, so the values fixed above win.
    addAll(query, params);
    addAll(query, settings.getUrlParams());

    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : query.entrySet()) {
      if (sb.length() > 0) {
        sb.append('&');
      }
      sb.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
    }
    return appendQuery(settings.getAuthorizeUrl(), sb.toString());
  }

  /**
   * The Authorization header of a request made with the token: "Bearer token" for OAuth 2.0, the
   * signed OAuth header for 1.0. For 1.0 the body is signed too when it is a form
   * (getRedirectPath holds the request's content type, getPostData the body).
   */
  public static String sign(OAuthToken settings, String method, String url) throws RSBException {
    if (!isVersion1(settings)) {
      return "Bearer " + settings.getTokenSecret();
    }
    Map<String, String> extra = new TreeMap<>();
    // The form body is signed only when the content type equals the form type exactly, ignoring
    // case. A type with a charset parameter does not match, and its body is then not signed.
    if (StringUtil.equalsIgnoreCase(settings.getRedirectPath(), FORM) && !StringUtil.isNullOrEmpty(settings.getPostData())) {
      extra.putAll(parseForm(settings.getPostData()));
    }
    Map<String, String> oauth = new TreeMap<>();
    oauth.put("oauth_token", settings.getTokenSecret());
    return signV1(settings, method, url, oauth, extra, settings.getTokenSecretValue());
  }

  // ---------------------------------------------------------------------------------------
  // The connection's token, per request
  // ---------------------------------------------------------------------------------------

  /**
   * Whether {@link #connectionAuthorization} gets and refreshes the token of the transport's
   * connection (an OAuth 2.0 AuthScheme with InitiateOAuth REFRESH or GETANDREFRESH), so a request
   * does not carry the OAuthAccessToken property as it was given. OAuth 1.0 requests are signed
   * with the given token whatever InitiateOAuth says.
   */
  public static boolean managesToken(HttpTransport transport) {
    ConnectionBase conn = transport == null ? null : transport.getConnection();
    String scheme = conn == null ? "" : StringUtil.defaultIfEmpty(conn.getProperty("AuthScheme"), "");
    // && binds tighter than ||, so this reads: (OAuth* or Keycloak) and not a cloud scheme and
    // InitiateOAuth not OFF and not 1.0. A null conn gives an empty scheme, and the expression
    // stops before conn.getProperty.
    return (scheme.toUpperCase().startsWith("OAUTH") || scheme.equalsIgnoreCase("Keycloak")) && !CloudCredentials.handles(conn)
        && !StringUtil.defaultIfEmpty(conn.getProperty("InitiateOAuth"), "OFF").equalsIgnoreCase("OFF")
        && !"1.0".equals(conn.getProperty("OAuthVersion"));
  }

  /**
   * The Authorization header the connection's requests carry for an OAuth AuthScheme (OAuth,
   * OAuthClient, OAuthPassword, OAuthPKCE, OAuthJWT, Keycloak), or null for other schemes or when
   * there is no token. With InitiateOAuth OFF it is the OAuthAccessToken property as given. With
   * REFRESH or GETANDREFRESH the connection's {@link OAuthAuthenticator} (kept on the transport)
   * gives it: the current token, a refreshed one once it expired (or when forceRefresh is set, as
   * after a 401), a new one for the client, password and JWT bearer grants (OAuthJWT signs the
   * assertion as GetOAuthAccessToken does), and for GETANDREFRESH the browser
   * flow when nothing else works. New tokens are stored back in the connection's OAuthAccessToken,
   * OAuthRefreshToken, OAuthExpiresIn and OAuthTokenTimestamp properties. OAuth 1.0 gets null: its
   * requests are signed where they are made ({@link #sign}).
   */
  public static String connectionAuthorization(HttpTransport transport, boolean forceRefresh) throws RSBException {
    ConnectionBase conn = transport == null ? null : transport.getConnection();
    if (conn == null || CloudCredentials.inSignIn() || CloudCredentials.handles(conn) || Boolean.TRUE.equals(IN_TOKEN_REQUEST.get())) {
      // the cloud schemes (and the requests of their sign-in) get their credentials there; the
      // token requests of this class carry none
      return null;
    }
    String scheme = StringUtil.defaultIfEmpty(conn.getProperty("AuthScheme"), "");
    // Reads as: (neither OAuth* nor Keycloak) or OAuth 1.0.
    if (!scheme.toUpperCase().startsWith("OAUTH") && !scheme.equalsIgnoreCase("Keycloak") || "1.0".equals(conn.getProperty("OAuthVersion"))) {
      return null;
    }
    String initiate = StringUtil.defaultIfEmpty(conn.getProperty("InitiateOAuth"), "OFF");
    if (initiate.equalsIgnoreCase("OFF")) {
      String token = conn.getProperty("OAuthAccessToken");
      return StringUtil.isNullOrEmpty(token) ? null : "Bearer " + token;
    }
    // One authenticator per transport, created once and kept under "oauth.authenticator". The lock
    // keeps concurrent requests from each creating one, or from each refreshing the same expired
    // token.
    synchronized (transport) {
      OAuthAuthenticator auth = (OAuthAuthenticator) transport.getValue("oauth.authenticator");
      if (auth == null) {
        auth = new OAuthAuthenticator(conn, transport, null);
        auth.setCredentials(conn.getProperty("KeycloakRealmURL"), conn.getProperty("OAuthClientId"), conn.getProperty("Scope"));
        OAuthSettings config = auth.getAuthConfig();
        config.setClientSecret(conn.getProperty("OAuthClientSecret"));
        config.setAuthorizationUrl(conn.getProperty("OAuthAuthorizationURL"));
        // The refresh token URL is preferred over the access token URL.
        config.setTokenUrl(StringUtil.firstNonEmpty(conn.getProperty("OAuthRefreshTokenURL"), conn.getProperty("OAuthAccessTokenURL")));
        config.setReturnUrl(conn.getProperty("CallbackURL"));
        config.setAccessToken(conn.getProperty("OAuthAccessToken"));
        config.setRefreshToken(conn.getProperty("OAuthRefreshToken"));
        config.setAuthorizationCode(conn.getProperty("OAuthVerifier"));
        // The scheme fixes the grant for OAuthClient, OAuthPassword and OAuthJWT. Other schemes
        // take OAuthGrantType, CODE when it is empty.
        config.setGrantType(scheme.equalsIgnoreCase("OAuthClient") ? "CLIENT"
            : scheme.equalsIgnoreCase("OAuthPassword") ? "PASSWORD" : scheme.equalsIgnoreCase("OAuthJWT") ? "JWT"
            : StringUtil.defaultIfEmpty(conn.getProperty("OAuthGrantType"), "CODE"));
        if (scheme.equalsIgnoreCase("OAuthJWT")) {
          // the JWT properties as the inputs of GetOAuthAccessToken, for each token request
          RSBItem jwt = Items.newItem();
          for (String name : CloudOAuthOperation.CONNECTION_PROPERTIES) {
            if (!StringUtil.isNullOrEmpty(conn.getProperty(name))) {
              jwt.setAttr(name, conn.getProperty(name));
            }
          }
          OAuthAttributes.normalizeOAuthAttrs(jwt);
          auth.setJwtSettings(jwt);
        }
        auth.setUsePkce(scheme.equalsIgnoreCase("OAuthPKCE"));
        // A User adds the password parameter, an empty string when Password is not set.
        if (!StringUtil.isNullOrEmpty(conn.getProperty("User"))) {
          auth.setPasswordGrantUsername(conn.getProperty("User"));
          auth.addParam("password", StringUtil.defaultIfEmpty(conn.getProperty("Password"), ""));
        }
        transport.setValue("oauth.authenticator", auth);
      }
      // Clears both the current and the access token so applySettings has no token to reuse and
      // must get a new one, as after a 401.
      if (forceRefresh) {
        auth.getAuthConfig().setCurrentToken("");
        auth.getAuthConfig().setAccessToken("");
      }
      try {
        auth.applySettings(initiate.equalsIgnoreCase("GETANDREFRESH"));
      } catch (ZlibFormatException ex) {
        throw new RSBException("OAuth", ex.getMessage(), ex);
      }
      OAuthSettings config = auth.getAuthConfig();
      String current = config.getCachedToken();
      // The connection properties change only when the token changed. An unchanged token leaves
      // OAuthRefreshToken, OAuthExpiresIn and OAuthTokenTimestamp as they were.
      if (!current.equals(conn.getProperty("OAuthAccessToken"))) {
        conn.setProperty("OAuthAccessToken", current);
        conn.setProperty("OAuthRefreshToken", config.getRefreshToken());
        conn.setProperty("OAuthExpiresIn", String.valueOf(auth.getAccessTokenExpiration()));
        conn.setProperty("OAuthTokenTimestamp", String.valueOf(config.getTokenTimestamp()));
        transport.log(3, LogCategory.OAUTH, "The connection has a new OAuth access token.");
      }
      return auth.getAccessToken();
    }
  }

  // ---------------------------------------------------------------------------------------
  // OAuth 2.0 token request
  // ---------------------------------------------------------------------------------------

  private static String grantOf(OAuthToken settings) {
    if (settings.isUseJwt()) {
      return JWT_BEARER;
    }
    String g = StringUtil.defaultIfEmpty(settings.getGrantType(), "").trim().toLowerCase();
    switch (g) {
      case "password":
        return "password";
      case "client":
      case "client_credentials":
        return "client_credentials";
      case "refresh":
      case "refresh_token":
        return "refresh_token";
      case "jwt":
      case JWT_BEARER:
        return JWT_BEARER;
      default:
        return "authorization_code";
    }
  }

  private static void requestToken(OAuthToken settings, String grant) throws RSBException {
    require(settings.getAccessTokenUrl(), "OAuthAccessTokenURL");
    Map<String, String> body = new LinkedHashMap<>();
    body.put("grant_type", grant);
    String scope = scopeOf(settings);
    switch (grant) {
      case "authorization_code":
        body.put("code", settings.getVerifier());
        if (settings.isFollowRedirects() && !StringUtil.isNullOrEmpty(settings.getLaunchBrowserCmd())) {
          body.put("redirect_uri", settings.getLaunchBrowserCmd());
        }
        if (!StringUtil.isNullOrEmpty(settings.getRequestBody())) {
          body.put("code_verifier", settings.getRequestBody());
        }
        break;
      case "refresh_token":
        require(settings.getRefreshToken(), "OAuthRefreshToken");
        body.put("refresh_token", settings.getRefreshToken());
        break;
      case "password":
        body.put("username", settings.getUser());
        body.put("password", settings.getPassword());
        putIfSet(body, "scope", scope);
        break;
      case "client_credentials":
        putIfSet(body, "scope", scope);
        break;
      default:
        // The remaining grant is the JWT bearer. The assertion goes under getJwtAssertionName,
        // "assertion" when that is empty.
        body.put(StringUtil.defaultIfEmpty(settings.getJwtAssertionName(), "assertion"), JwtAssertionBuilder.build(settings));
        putIfSet(body, "scope", scope);
        break;
    }

    Map<String, String> headers = new LinkedHashMap<>();
    headers.put("Accept", "application/json");
    // Client credentials go in a Basic header only when isPreferPost is false and the context
    // input OAuthPasswordGrantMode is "Basic" (any case). Otherwise they go in the body, and only
    // when set. The id and secret are form-encoded before they are joined with ':'.
    boolean basic = !settings.isPreferPost() && settings.getContext() != null
        && StringUtil.equalsIgnoreCase(settings.getContext().getInput("OAuthPasswordGrantMode"), "Basic");
    if (basic) {
      headers.put("Authorization", "Basic " + StringUtil.encodeBase64(
          (enc(settings.getClientId()) + ":" + enc(settings.getClientSecret())).getBytes(StandardCharsets.UTF_8)));
    } else {
      putIfSet(body, "client_id", settings.getClientId());
      putIfSet(body, "client_secret", settings.getClientSecret());
    }
    Hashtable params = settings.getParams();
    for (Enumeration e = params.keys(); e.hasMoreElements();) {
      String k = str(e.nextElement());
      // state, scope and response_type belong to the authorization URL, and scope was already
      // added per grant. Keys the body already holds win over the params.
      if (!k.equals("state") && !k.equals("scope") && !k.equals("response_type") && !body.containsKey(k)) {
        body.put(k, str(params.get(k)));
      }
    }
    addAll(body, settings.getPostDataParams());

    String form = formOf(body);
    // PostData is appended as given, without encoding, after the generated fields.
    if (!StringUtil.isNullOrEmpty(settings.getPostData())) {
      form = form + "&" + settings.getPostData();
    }
    log(settings, 3, "Requesting an OAuth token (" + grant + ") from " + settings.getAccessTokenUrl());
    Reply reply = send(settings, "POST", settings.getAccessTokenUrl(), FORM, form, headers);
    Map<String, String> fields = reply.fields();
    // A success status without an access_token is a failure too.
    if (reply.status >= 400 || StringUtil.isNullOrEmpty(fields.get("access_token"))) {
      throw tokenError(reply, fields);
    }
    settings.setToken(fields.get("access_token"));
    if (!StringUtil.isNullOrEmpty(fields.get("refresh_token"))) {
      settings.setRefreshToken(fields.get("refresh_token"));
    }
    // A missing or non-numeric expires_in gives -1.
    settings.setLogLevel(StringUtil.toInt(fields.get("expires_in"), -1));
    // Every non-null response field, access_token included, is copied into getParams. A later
    // requestToken on the same settings sends these back as body fields, except keys already in
    // its body.
    for (Map.Entry<String, String> f : fields.entrySet()) {
      if (f.getValue() != null) {
        params.put(f.getKey(), f.getValue());
      }
    }
  }

  private static RSBException tokenError(Reply reply, Map<String, String> fields) {
    String error = fields.get("error");
    String desc = fields.get("error_description");
    StringBuilder msg = new StringBuilder("Failed to get the OAuth access token (HTTP ").append(reply.status).append(")");
    if (!StringUtil.isNullOrEmpty(error)) {
      msg.append(": ").append(error);
      if (!StringUtil.isNullOrEmpty(desc)) {
        msg.append(" : ").append(desc);
      }
    } else if (!StringUtil.isNullOrEmpty(reply.body)) {
      // A body without an OAuth error is cut to its first 300 characters.
      msg.append(": ").append(reply.body.length() > 300 ? reply.body.substring(0, 300) : reply.body);
    }
    // The HTTP status, as text, is the exception's code.
    return new RSBException(String.valueOf(reply.status), msg.toString());
  }

  // ---------------------------------------------------------------------------------------
  // Interactive code flow: the local callback server
  // ---------------------------------------------------------------------------------------

  /**
   * Serves the callback URL on this machine, opens the authorization URL (the launch command of
   * the settings, else the desktop browser) and waits up to the web server timeout for the
   * redirect. Its query parameters go to getUrlParams; the code (oauth_verifier for 1.0) becomes
   * the verifier.
   */
  private static void receiveCallback(OAuthToken settings) throws RSBException {
    String callback = StringUtil.defaultIfEmpty(settings.getLaunchBrowserCmd(), "http://127.0.0.1/");
    URI cb = URI.create(callback);
    String host = StringUtil.defaultIfEmpty(cb.getHost(), "127.0.0.1");
    String path = StringUtil.defaultIfEmpty(cb.getPath(), "/");
    final Hashtable<String, String> received = new Hashtable<>();
    final CountDownLatch done = new CountDownLatch(1);
    HttpServer server;
    try {
      // A port of -1 (none in the URL) becomes 0, which binds a free port. Backlog 0 takes the
      // system default.
      server = HttpServer.create(new InetSocketAddress(host, Math.max(cb.getPort(), 0)), 0);
    } catch (IOException ex) {
      throw new RSBException("OAuth", "Could not listen on the callback URL " + callback + ": " + ex.getMessage(), ex);
    }
    server.createContext(path, exchange -> {
      Map<String, String> q = parseForm(StringUtil.defaultIfEmpty(exchange.getRequestURI().getRawQuery(), ""));
      boolean ok = q.containsKey(settings.getVerifierParamName());
      String page = "<html><head><title>" + (ok ? settings.getSuccessMessage() : settings.getFailureMessage())
          + "</title></head><body><p>" + (ok ? settings.getSuccessMessage() : settings.getFailureMessage())
          + "</p><p>You may close this window.</p></body></html>";
      byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream os = exchange.getResponseBody()) {
        os.write(bytes);
      }
      // A request without the verifier parameter or an error gets the failure page but does not
      // end the wait, so the flow can still receive a later redirect.
      if (ok || q.containsKey("error")) {
        received.putAll(q);
        done.countDown();
      }
    });
    server.start();
    try {
      // A callback without a port is served on a free port, and that URL is the redirect URI.
      String redirect = cb.getPort() > 0 ? callback
          : (cb.getScheme() == null ? "http" : cb.getScheme()) + "://" + host + ":" + server.getAddress().getPort() + path;
      settings.setLaunchBrowserCmd(redirect);
      // A state of 16 random bytes is set only when the params have none. The check below compares
      // it with the callback's state.
      if (!isVersion1(settings) && !settings.getParams().containsKey("state")) {
        settings.getParams().put("state", randomToken(16));
      }
      String url = getAuthorizationUrl(settings, settings.getContext(), true);
      openBrowser(settings, url);
      // Waits at least 1 second, even when the timeout is 0 or negative.
      boolean arrived = done.await(Math.max(settings.getWebServerTimeout(), 1), TimeUnit.SECONDS);
      if (!arrived) {
        throw new RSBException("OAuth", "Timeout. Please try again.");
      }
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new RSBException("OAuth", "Timeout. Please try again.", ex);
    } finally {
      // Stops the server at once, whether the code arrived, the wait timed out or it was
      // interrupted.
      server.stop(0);
    }
    // The callback's parameters are kept even when they carry an error.
    settings.getUrlParams().putAll(received);
    String expectedState = isVersion1(settings) ? null : str(settings.getParams().get("state"));
    if (received.containsKey("error")) {
      String desc = received.get("error_description");
      throw new RSBException("OAuth", received.get("error") + (StringUtil.isNullOrEmpty(desc) ? "" : " : " + desc));
    }
    // The state is compared only when the callback returns one, so a callback without a state
    // passes.
    if (!StringUtil.isNullOrEmpty(expectedState) && received.containsKey("state") && !expectedState.equals(received.get("state"))) {
      throw new RSBException("OAuth", "The state returned to the callback URL does not match the state sent.");
    }
    settings.setVerifier(received.get(settings.getVerifierParamName()));
  }

  private static void openBrowser(OAuthToken settings, String url) throws RSBException {
    String command = settings.getToken();
    log(settings, 2, "Opening the OAuth authorization URL: " + url);
    try {
      if (!StringUtil.isNullOrEmpty(command)) {
        List<String> args = new ArrayList<>();
        // The command is split on whitespace, with no quoting, and the URL goes as the last
        // argument. An argument containing spaces cannot be passed.
        for (String part : command.trim().split("\\s+")) {
          args.add(part);
        }
        args.add(url);
        new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      } else if (settings.isAutoOpenBrowser() && java.awt.Desktop.isDesktopSupported()
          && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
        java.awt.Desktop.getDesktop().browse(URI.create(url));
      } else {
        // With no command and no usable desktop browser, the URL is only logged; the wait above
        // still runs until the redirect or the timeout.
        log(settings, 0, "Open this URL in a browser to authorize the application: " + url);
      }
    } catch (IOException | RuntimeException ex) {
      throw new RSBException("OAuth", "Could not open the browser for " + url + ": " + ex.getMessage(), ex);
    }
  }

  // ---------------------------------------------------------------------------------------
  // OAuth 1.0
  // ---------------------------------------------------------------------------------------

  private static boolean isVersion1(OAuthToken settings) {
    return "1.0".equals(settings.getVersion());
  }

  /** Gets a request token; the callback goes as oauth_callback ("oob" when there is none). */
  private static void fetchRequestToken(OAuthToken settings) throws RSBException {
    require(settings.getRequestTokenUrl(), "OAuthRequestTokenURL");
    Map<String, String> oauth = new TreeMap<>();
    // "oob" asks for an out-of-band verifier when there is no callback URL.
    oauth.put("oauth_callback", StringUtil.defaultIfEmpty(settings.getLaunchBrowserCmd(), "oob"));
    Map<String, String> fields = sendV1(settings, settings.getRequestTokenUrl(), oauth, "");
    settings.setToken(fields.get("oauth_token"));
    settings.setTokenSecret(fields.get("oauth_token_secret"));
  }

  private static void authorizeV1(OAuthToken settings, int mode) throws RSBException {
    require(settings.getAccessTokenUrl(), "OAuthAccessTokenURL");
    if (StringUtil.isNullOrEmpty(settings.getVerifier())) {
      if (mode != 1) {
        throw new RSBException("OAuth", "The verifier is required to get the OAuth 1.0 access token.");
      }
      receiveCallback(settings);
    }
    Map<String, String> oauth = new TreeMap<>();
    oauth.put("oauth_token", settings.getTokenSecret());
    oauth.put("oauth_verifier", settings.getVerifier());
    Map<String, String> fields = sendV1(settings, settings.getAccessTokenUrl(), oauth, settings.getTokenSecretValue());
    settings.setToken(fields.get("oauth_token"));
    settings.setTokenSecret(fields.get("oauth_token_secret"));
    settings.setLogLevel(StringUtil.toInt(fields.get("oauth_expires_in"), -1));
    for (Map.Entry<String, String> f : fields.entrySet()) {
      if (f.getValue() != null) {
        settings.getParams().put(f.getKey(), f.getValue());
      }
    }
  }

  private static Map<String, String> sendV1(OAuthToken settings, String url, Map<String, String> oauth, String tokenSecret) throws RSBException {
    Map<String, String> headers = new LinkedHashMap<>();
    // OAuth 1.0 token requests are a POST with an empty form body; every parameter travels in the
    // signed header.
    headers.put("Authorization", signV1(settings, "POST", url, oauth, new TreeMap<>(), tokenSecret));
    Reply reply = send(settings, "POST", url, FORM, "", headers);
    Map<String, String> fields = reply.fields();
    if (reply.status >= 400 || StringUtil.isNullOrEmpty(fields.get("oauth_token"))) {
      throw tokenError(reply, fields);
    }
    return fields;
  }

  /**
   * The OAuth 1.0 header (RFC 5849): the signature base is the method, the URL without query and
   * the sorted, encoded oauth_*, query and form parameters.
   */
  private static String signV1(OAuthToken settings, String method, String url, Map<String, String> oauth,
      Map<String, String> extra, String tokenSecret) throws RSBException {
    String[] methods = { "HMAC-SHA1", "RSA-SHA1", "PLAINTEXT", "HMAC-SHA256" };
    int code = settings.getSignMethodCode();
    Map<String, String> all = new TreeMap<>(oauth);
    // Null or empty oauth values are dropped, so an oauth_token or oauth_verifier that is not set
    // yet is neither signed nor sent.
    all.values().removeIf(v -> v == null || v.isEmpty());
    all.put("oauth_consumer_key", settings.getClientId());
    // 16 random bytes as base64url text, with '-' and '_' dropped. The nonce is then letters and
    // digits only and needs no percent-encoding.
    all.put("oauth_nonce", randomToken(16).replace("-", "").replace("_", ""));
    // The code indexes methods: 0 HMAC-SHA1, 1 RSA-SHA1, 2 PLAINTEXT, 3 HMAC-SHA256. A code
    // outside 0..3 throws ArrayIndexOutOfBoundsException here.
    all.put("oauth_signature_method", methods[code]);
    all.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
    all.put("oauth_version", "1.0");
    // The header copy is taken before the query and form parameters are added. Those parameters
    // enter the signature base but never the Authorization header.
    Map<String, String> header = new TreeMap<>(all);

    int q = url.indexOf('?');
    String base = q < 0 ? url : url.substring(0, q);
    if (q >= 0) {
      all.putAll(parseForm(url.substring(q + 1)));
    }
    all.putAll(extra);
    StringBuilder norm = new StringBuilder();
    // Sorts by the encoded "name=value" text, so pairs order by encoded name, then value; "a=2"
    // comes before "b=1". Since all is a map, a name in both the query and the form keeps only the
    // form value.
    TreeMap<String, String> encoded = new TreeMap<>();
    for (Map.Entry<String, String> e : all.entrySet()) {
      encoded.put(enc(e.getKey()) + "=" + enc(e.getValue()), "");
    }
    for (String pair : encoded.keySet()) {
      if (norm.length() > 0) {
        norm.append('&');
      }
      norm.append(pair);
    }
    // The method is upper-cased, so "get" is signed as "GET". The base URL and the parameter
    // string are each encoded once more.
    String baseString = method.toUpperCase() + "&" + enc(base) + "&" + enc(norm.toString());
    // The key is the encoded client secret and the encoded token secret joined by '&'. With no
    // token secret (the request token step), the key is the encoded client secret followed by a
    // lone '&'.
    String key = enc(settings.getClientSecret()) + "&" + enc(StringUtil.defaultIfEmpty(tokenSecret, ""));
    String signature;
    switch (code) {
      case 2:
        // PLAINTEXT sends the key itself as the signature.
        signature = key;
        break;
      case 1: {
        RsaSigner rsa = new RsaSigner(null, new Object());
        rsa.setHashAlgorithm(0);
        rsa.setCertificate(settings.getJwtCertType(), settings.getJwtCertStore(), settings.getJwtCertStorePassword(), settings.getJwtCertSubject());
        rsa.setInputText(baseString);
        rsa.sign();
        signature = StringUtil.encodeBase64(rsa.getSignature());
        break;
      }
      default:
        signature = StringUtil.encodeBase64(hmac(code == 3 ? "HmacSHA256" : "HmacSHA1", key, baseString));
        break;
    }
    header.put("oauth_signature", signature);
    StringBuilder sb = new StringBuilder("OAuth ");
    boolean first = true;
    for (Map.Entry<String, String> e : header.entrySet()) {
      if (!first) {
        sb.append(", ");
      }
      first = false;
      // The header carries only the oauth_* values and the signature, sorted by name. Each name
      // and value is percent-encoded and each value quoted; pairs are joined by ", ".
      sb.append(enc(e.getKey())).append("=\"").append(enc(e.getValue())).append('"');
    }
    return sb.toString();
  }

  // ---------------------------------------------------------------------------------------
  // The wire
  // ---------------------------------------------------------------------------------------

  /** GETs a JSON document with the settings' request handler; fails on an error status. */
  static Map<String, String> getJson(OAuthToken settings, String url) throws RSBException {
    Map<String, String> headers = new LinkedHashMap<>();
    headers.put("Accept", "application/json");
    Reply reply = send(settings, "GET", url, null, null, headers);
    if (reply.status >= 400) {
      throw new RSBException(String.valueOf(reply.status), "The request to " + url + " failed with HTTP " + reply.status + ".");
    }
    return reply.fields();
  }

  /** A response: status and body. */
  private static final class Reply {
    int status;
    String body;

    /** The top-level fields of a JSON object body, else of a form body. */
    Map<String, String> fields() {
      // A body starting with '{' is read as JSON, anything else as a form; an empty or null body
      // gives an empty map.
      String text = body == null ? "" : body.trim();
      if (text.startsWith("{")) {
        return JsonFields.parse(text);
      }
      return parseForm(text);
    }
  }

  /**
   * Sends one request through the driver's transport ({@link HttpExchange}) with the settings'
   * request handler (getAuthHandler: proxy, timeout, certificate trust of the connection) or, when
   * there is none, the proxy of the settings themselves. An error status comes back as a reply
   * with the error body, so the OAuth error of the server can be reported.
   */
  private static Reply send(OAuthToken settings, String method, String url, String contentType, String body,
      Map<String, String> headers) throws RSBException {
    HttpRequestSettings request = requestSettings(settings);
    request.setUrl(url);
    request.setContentType(contentType);
    request.setAccept(headers.get("Accept"));
    HttpExchange exchange = new HttpExchange(request, true);
    for (Map.Entry<String, String> h : headers.entrySet()) {
      if (!h.getKey().equalsIgnoreCase("Accept")) {
        exchange.setHeader(h.getKey(), h.getValue());
      }
    }
    if (body != null) {
      exchange.setBody(body);
    }
    HttpExecutor executor = new HttpExecutor();
    Reply reply = new Reply();
    // Marks the thread so connectionAuthorization returns null while this request is sent, so a
    // token request never carries the connection's own bearer token. The finally clears the flag
    // even when the send throws; otherwise later requests on this thread would go out with no
    // Authorization at all.
    IN_TOKEN_REQUEST.set(Boolean.TRUE);
    try {
      reply.body = executor.execute(exchange, method);
      reply.status = exchange.getStatusCode();
    } catch (RSBException ex) {
      // Only an error status becomes a reply. A failure with no error status (no response, I/O
      // error) propagates as it is. With a reply, tokenError can report the server's own error and
      // error_description.
      if (exchange.getStatusCode() < 400) {
        throw ex;
      }
      reply.status = exchange.getStatusCode();
      reply.body = StringUtil.defaultIfEmpty(executor.readErrorBody(), "");
    } finally {
      IN_TOKEN_REQUEST.remove();
      exchange.close();
    }
    log(settings, 4, "OAuth response " + reply.status + " from " + url);
    return reply;
  }

  /**
   * The request settings of one OAuth request: a copy of the handler's proxy, firewall, timeout
   * and certificate settings, else the proxy and firewall of the token, with the connection's
   * transport (its log and its ProxyServer settings).
   */
  private static HttpRequestSettings requestSettings(OAuthToken settings) throws RSBException {
    HttpRequestSettings handler = settings.getAuthHandler();
    HttpRequestSettings r = new HttpRequestSettings();
    if (handler != null) {
      r.setProxyServer(handler.getProxyServer());
      r.setProxyPort(handler.getProxyPort());
      r.setProxyUser(handler.getProxyUser());
      r.setProxyPassword(handler.getProxyPassword());
      r.setProxyAuthScheme(handler.getProxyAuthScheme());
      r.setFirewallType(handler.getFirewallType());
      r.setFirewallServer(handler.getFirewallServer());
      r.setFirewallPort(handler.getFirewallPort());
      r.setFirewallUser(handler.getFirewallUser());
      r.setFirewallPassword(handler.getFirewallPassword());
      r.setTimeout(handler.getTimeout());
      r.setSslCert(handler.getSslCert());
      r.setTransport(handler.getTransport());
    } else {
      r.setProxyServer(settings.getProxyServer());
      // A port that is not a number becomes 0.
      r.setProxyPort(StringUtil.toInt(settings.getProxyPort(), 0));
      r.setProxyUser(settings.getProxyUser());
      r.setProxyPassword(settings.getProxyPassword());
      r.setProxyAuthScheme(settings.getProxyAuthScheme());
      r.setFirewallType(settings.getFirewallType());
      r.setFirewallServer(settings.getFirewallServer());
      r.setFirewallPort(StringUtil.toInt(settings.getFirewallPort(), 0));
      r.setFirewallUser(settings.getFirewallUser());
      r.setFirewallPassword(settings.getFirewallPassword());
      r.setSslCert(settings.getSslCert());
    }
    // The handler's transport is kept when it has one. Otherwise a transport is made for the
    // context's connection, or for no connection.
    if (r.getTransport() == null) {
      Object conn = null;
      try {
        conn = settings.getContext() == null ? null : settings.getContext().getObject("connection");
      } catch (RSBException ignored) {
        // no connection: a transport of its own
      }
      r.setTransport(new HttpTransport(conn instanceof ConnectionBase ? (ConnectionBase) conn : null));
    }
    return r;
  }

  // ---------------------------------------------------------------------------------------
  // Helpers
  // ---------------------------------------------------------------------------------------

  private static String scopeOf(OAuthToken settings) {
    String scope = str(settings.getParams().get("scope"));
    return StringUtil.isNullOrEmpty(scope) ? settings.getScope() : scope;
  }

  private static void require(String value, String property) throws RSBException {
    if (StringUtil.isNullOrEmpty(value)) {
      throw new RSBException("OAuth", "The " + property + " property must be set for this OAuth request.");
    }
  }

  private static void putIfSet(Map<String, String> map, String name, String value) {
    if (!StringUtil.isNullOrEmpty(value)) {
      map.put(name, value);
    }
  }

  private static void addAll(Map<String, String> target, Hashtable source) {
    if (source == null) {
      return;
    }
    for (Enumeration e = source.keys(); e.hasMoreElements();) {
      String k = str(e.nextElement());
      if (!target.containsKey(k)) {
        target.put(k, str(source.get(k)));
      }
    }
  }

  private static String str(Object o) {
    return o == null ? null : o.toString();
  }

  private static String enc(String value) {
    return StringUtil.urlEncodeV1(value == null ? "" : value);
  }

  private static String formOf(Map<String, String> body) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : body.entrySet()) {
      if (sb.length() > 0) {
        sb.append('&');
      }
      sb.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
    }
    return sb.toString();
  }

  private static Map<String, String> parseForm(String text) {
    Map<String, String> out = new LinkedHashMap<>();
    for (String pair : text.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int eq = pair.indexOf('=');
      String k = eq < 0 ? pair : pair.substring(0, eq);
      String v = eq < 0 ? "" : pair.substring(eq + 1);
      // URLDecoder turns '+' into a space. A pair without '=' gets an empty value, and a repeated
      // key keeps its last value.
      out.put(java.net.URLDecoder.decode(k, StandardCharsets.UTF_8), java.net.URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
    return out;
  }

  private static String appendQuery(String url, String query) {
    if (StringUtil.isNullOrEmpty(query)) {
      return url;
    }
    // Examples: "u" gives "u?q", "u?x=1" gives "u?x=1&q", and "u?" gives "u?q".
    return url + (url.indexOf('?') < 0 ? "?" : (url.endsWith("?") || url.endsWith("&") ? "" : "&")) + query;
  }

  private static String randomToken(int bytes) {
    byte[] b = new byte[bytes];
    RANDOM.nextBytes(b);
    return StringUtil.base64UrlEncodeBytes(b);
  }

  private static byte[] sha256(String text) throws RSBException {
    try {
      return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.US_ASCII));
    } catch (Exception ex) {
      throw ExceptionHelper.asRsbExceptionDefault(ex);
    }
  }

  private static byte[] hmac(String algorithm, String key, String data) throws RSBException {
    try {
      Mac mac = Mac.getInstance(algorithm);
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
      return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    } catch (Exception ex) {
      throw ExceptionHelper.asRsbExceptionDefault(ex);
    }
  }

  private static void log(OAuthToken settings, int level, String message) {
    try {
      RSBContext ctx = settings.getContext();
      Object conn = ctx == null ? null : ctx.getObject("connection");
      if (conn instanceof ConnectionBase) {
        ((ConnectionBase) conn).log(level, LogCategory.OAUTH, message);
      } else if (settings.getAuthHandler() != null && settings.getAuthHandler().getTransport() != null) {
        // the connection's own token requests (OAuthClient) carry its transport, not a context
        settings.getAuthHandler().getTransport().log(level, LogCategory.OAUTH, message);
      }
    } catch (Exception ignored) {
      // logging never fails the flow
    }
  }

  /** Reads the top-level members of a JSON object as text (nested values keep their JSON text). */
  static final class JsonFields {
    private final String text;
    private int pos;

    private JsonFields(String text) {
      this.text = text;
    }

    static Map<String, String> parse(String text) {
      Map<String, String> out = new LinkedHashMap<>();
      JsonFields p = new JsonFields(text);
      try {
        p.skipWhitespace();
        if (p.peek() != '{') {
          return out;
        }
        p.pos++;
        p.skipWhitespace();
        if (p.peek() == '}') {
          return out;
        }
        while (p.pos < p.text.length()) {
          p.skipWhitespace();
          String key = p.string();
          p.skipWhitespace();
          // The ':' is skipped without being checked.
          p.pos++; // ':'
          p.skipWhitespace();
          out.put(key, p.value());
          p.skipWhitespace();
          // After each value, ',' continues and '}' ends the object; any other character is taken
          // as a separator. Running past the end throws, and the catch keeps the fields read so
          // far.
          char c = p.text.charAt(p.pos++);
          if (c == '}') {
            break;
          }
        }
      } catch (RuntimeException ex) {
        // a malformed body yields the fields read so far
      }
      return out;
    }

    /** The items of a JSON array as JSON text (strings keep their quotes). */
    static List<String> elements(String text) {
      List<String> out = new ArrayList<>();
      JsonFields p = new JsonFields(text.trim());
      try {
        if (p.peek() != '[') {
          return out;
        }
        p.pos++;
        p.skipWhitespace();
        if (p.peek() == ']') {
          return out;
        }
        while (p.pos < p.text.length()) {
          p.skipWhitespace();
          int start = p.pos;
          if (p.peek() == '"') {
            p.string();
            // A string item keeps its quotes and escapes as written in the source.
            out.add(p.text.substring(start, p.pos));
          } else {
            String v = p.value();
            // A null item becomes the text "null", so the list never holds null.
            out.add(v == null ? "null" : v);
          }
          p.skipWhitespace();
          if (p.text.charAt(p.pos++) == ']') {
            break;
          }
        }
      } catch (RuntimeException ex) {
        // a malformed array yields the items read so far
      }
      return out;
    }

    private char peek() {
      return text.charAt(pos);
    }

    private void skipWhitespace() {
      while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
        pos++;
      }
    }

    private String value() {
      char c = peek();
      if (c == '"') {
        return string();
      }
      if (c == '{' || c == '[') {
        int start = pos;
        int depth = 0;
        boolean inStr = false;
        for (; pos < text.length(); pos++) {
          char d = text.charAt(pos);
          if (inStr) {
            if (d == '\\') {
              pos++;
            } else if (d == '"') {
              inStr = false;
            }
          } else if (d == '"') {
            inStr = true;
          } else if (d == '{' || d == '[') {
            depth++;
          } else if (d == '}' || d == ']') {
            depth--;
            if (depth == 0) {
              pos++;
              break;
            }
          }
        }
        // A nested object or array comes back as its raw JSON text. Brackets inside strings do not
        // count toward the depth, and escaped characters are skipped.
        return text.substring(start, pos);
      }
      int start = pos;
      while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
        pos++;
      }
      String lit = text.substring(start, pos);
      // A literal null becomes a Java null, which the token code skips. Numbers and booleans stay
      // as text, e.g. "3600".
      return "null".equals(lit) ? null : lit;
    }

    private String string() {
      StringBuilder sb = new StringBuilder();
      pos++; // opening quote
      while (true) {
        char c = text.charAt(pos++);
        if (c == '"') {
          return sb.toString();
        }
        if (c == '\\') {
          char e = text.charAt(pos++);
          switch (e) {
            case 'n': sb.append('\n'); break;
            case 't': sb.append('\t'); break;
            case 'r': sb.append('\r'); break;
            case 'b': sb.append('\b'); break;
            case 'f': sb.append('\f'); break;
            case 'u': sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
            // Other escapes, such as \" \\ and \/, append the escaped character itself.
            default: sb.append(e); break;
          }
        } else {
          sb.append(c);
        }
      }
    }
  }
}
