/*
 * An RSB operation that builds a Keycloak OAuth 2.0 authorization-code URL. It reads the realm
 * URL, client id and scope from the connection stored in the context. It finds the authorization
 * endpoint through OIDC discovery, falling back to the realm's standard path. It then fills an
 * OAuthToken with these settings and outputs the signed URL as "URL".
 */
package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

public class OAuthAuthorizationUrlOperation
  implements RSBOperation
{
  @Override
  public void exec(RSBContext context)
    throws RSBException
  {
    // The connection must already be stored in the context under "connection".
    Connection2 connection = (Connection2)context.getObject("connection");
    
    String realmUrl = connection.getProperty("KeycloakRealmURL");
    // A realm URL is required because both discovery and the fallback endpoint are built from it.
    if (StringUtil.isNullOrEmpty(realmUrl)) {
      throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.OAUTH, 327683, "KeycloakRealmURL"));
    }
    // UseOidcFlow defaults to false when the input is missing or unreadable.
    boolean useOidcFlow = StringUtil.toBoolean(context.getInput("UseOidcFlow"), false);
    connection.log(3, LogCategory.OAUTH, "(GetOAuthAuthorizationURL) Using OIDC Flow: " + 
      StringUtil.booleanToString(useOidcFlow));
    
    String clientId = connection.getProperty("oauthclientid");
    if (StringUtil.isNullOrEmpty(clientId)) {
      throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.OAUTH, 327683, 
        "'OAuthClientId' and 'OAuthClientSecret' are needed to initiate OAuth."));
    }
    // Scope comes from the connection property or the operation input, joined through coalesce.
    String scope = StringUtil.coalesce(connection.getProperty("scope"), context.getInput("scope"));
    // Under the OIDC flow, "openid" is ensured as a space-separated scope token: an empty scope
    // becomes "openid", and "profile" becomes "profile openid".
    if (useOidcFlow) {
      if (StringUtil.isNullOrEmpty(scope)) {
        scope = "openid";
      } else if (!StringUtil.contains(StringUtil.split(scope, " "), "openid", false)) {
        scope = scope + " openid";
      }
    }
    OidcDiscovery discovery = new OidcDiscovery(connection, realmUrl);
    String authorizeUrl;
    try
    {
      authorizeUrl = discovery.getConfiguration().authorizationEndpoint;
    }
    catch (RSBException e)
    {
      // Fall back to the standard Keycloak authorization endpoint under the realm URL.
      String baseUrl = realmUrl + (StringUtil.endsWith(realmUrl, "/", false) ? "" : "/");
      authorizeUrl = baseUrl + "protocol/openid-connect/auth";
    }
    OAuthToken settings = OAuthToken.fromContext(context);
    settings.setVersion("2.0");
    settings.setAuthorizeUrl(authorizeUrl);
    // CallbackUrl is used only when the context sets no browser-launch command.
    if (StringUtil.isNullOrEmpty(settings.getLaunchBrowserCmd())) {
      settings.setLaunchBrowserCmd(connection.getProperty("CallbackUrl"));
    }
    settings.setClientId(clientId);
    settings.setGrantType("code");
    if (!StringUtil.isNullOrEmpty(scope)) {
      // An empty scope adds no scope parameter to the URL.
      settings.getParams().put("scope", scope);
    }
    // The third argument to getAuthorizationUrl is true. pushItem then emits the output row.
    context.setOutput("URL", AuthSigner.getAuthorizationUrl(settings, context, true));
    
    context.pushItem();
  }
  
  @Override
  public String info()
  {
    return "";
  }
}
