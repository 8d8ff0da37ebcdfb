/*
 * Refreshes an OAuth token against a Keycloak realm, using the connection stored in the context
 * under the name connection. It finds the token endpoint, fills the OAuth settings for a refresh
 * grant from the context and connection, runs the authorization, and pushes the resulting tokens
 * as one output item. With UseOidcFlow set, the ID token is returned in place of the access token.
 */
package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

public class RefreshOAuthTokenOperation implements RSBOperation {
  
  @Override
  public void exec(RSBContext context) throws RSBException {
    Connection2 conn = (Connection2)context.getObject("connection");
    
    String keycloakRealmURL = conn.getProperty("KeycloakRealmURL");
    if (StringUtil.isNullOrEmpty(keycloakRealmURL)) {
      // The realm URL is required; nothing else is tried without it.
      throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.OAUTH, 327683, "KeycloakRealmURL"));
    }
    boolean useOidcFlow = StringUtil.toBoolean(context.getInput("UseOidcFlow"), false);
    conn.log(3, LogCategory.OAUTH, "(RefreshOAuthAccessToken) Using OIDC Flow: " + StringUtil.formatBoolean(useOidcFlow));
    
    String clientId = conn.getProperty("oauthclientid");
    String clientSecret = conn.getProperty("oauthclientsecret");
    
    OidcDiscovery kcli = new OidcDiscovery(conn, keycloakRealmURL);
    String authorizeURL = null;
    try {
      OidcDiscovery.Configuration s = kcli.getConfiguration();
      // Discovery supplies the token endpoint. If it fails with RSBException, the conventional
      // path is appended: realms/demo becomes realms/demo/protocol/openid-connect/token, and no
      // slash is added when the URL already ends in one.
      authorizeURL = s.tokenEndpoint;
    } catch (RSBException ex) {
      boolean endWithSlash = StringUtil.endsWith(keycloakRealmURL, "/", false);
      authorizeURL = keycloakRealmURL + (endWithSlash ? "" : "/") + "protocol/openid-connect/token";
    }
    
    OAuthToken settings = OAuthToken.fromContext(context);
    // A refresh token already in the settings wins; otherwise the context input is preferred over
    // the connection property.
    if (StringUtil.isNullOrEmpty(settings.getRefreshToken())) {
      settings.setRefreshToken(
              StringUtil.firstNonEmpty(
              context.getInput("oauthrefreshtoken"),
              conn.getProperty("oauthrefreshtoken")
              )
      );
    }
    
    settings.setVersion("2.0");
    settings.setAccessTokenUrl(authorizeURL);
    settings.setClientId(clientId);
    settings.setClientSecret(clientSecret);
    settings.setGrantType("refresh");
    settings.setAuthHandler(ConfigParser.authHandlerFor(conn));
    
    AuthSigner.authorize(settings, context, true);
    
    String accessToken = settings.getTokenSecret();
    String idToken = null;
    if (useOidcFlow && settings.getParams() != null) {
      idToken = (String)settings.getParams().get("id_token");  
    }
    
    // The access token must be present even in the OIDC flow, where the ID token is required as
    // well.
    if ((useOidcFlow && StringUtil.isNullOrEmpty(idToken)) || StringUtil.isNullOrEmpty(accessToken)) {
      throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.OAUTH, 196612, "Failed to retrieve token."));
    }
    
    context.setOutput("OAuthAccessToken", useOidcFlow ? idToken : accessToken);
    context.setOutput("OAuthRefreshToken", settings.getRefreshToken());
    context.setOutput("ExpiresIn", settings.getLogLevel() + "");
    context.pushItem();
  }

  @Override
  public String info() {
    return "";
  }
}
