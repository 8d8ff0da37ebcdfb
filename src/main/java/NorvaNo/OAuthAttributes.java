package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Moves OAuth settings onto a request item under the input names the OAuth operations read
 * ({@link OAuthToken#fromContext}): client_id, client_secret, access_token_url, authorize_url,
 * callback_url, verifier, grant_type, refresh_token, jwt_*, param:* and the others.
 */
public class OAuthAttributes {

  /**
   * Pairs of (property or procedure input name, operation input name). The first non-empty source
   * fills an operation input the item leaves empty.
   */
  private static final String[][] NAMES = {
    { "OAuthClientId", "client_id" },
    { "OAuthClientSecret", "client_secret" },
    { "OAuthAccessTokenURL", "access_token_url" },
    { "OAuthAuthorizationURL", "authorize_url" },
    { "OAuthRequestTokenURL", "request_token_url" },
    { "OAuthVersion", "version" },
    { "AuthToken", "token" },
    { "OAuthAccessToken", "token" },
    { "AuthKey", "token_secret" },
    { "AuthSecret", "token_secret" },
    { "OAuthAccessTokenSecret", "token_secret" },
    { "OAuthRefreshToken", "refresh_token" },
    { "CallbackURL", "callback_url" },
    { "Verifier", "verifier" },
    { "OAuthVerifier", "verifier" },
    { "GrantType", "grant_type" },
    { "Scope", "scope" },
    { "State", "state" },
    { "Sign_Method", "sign_method" },
    { "Post_Data", "post_data" },
    { "Other_Options", "other_options" },
    { "otheroptions", "other_options" },
    { "IncludeCallbackURL", "include_callback_url" },
    { "OAuthIncludeCallbackURL", "include_callback_url" },
    { "OAuthLaunchBrowserCmd", "launch_browser_cmd" },
    { "OAuthJWTIssuer", "jwt_issuer" },
    { "OAuthJWTSubject", "jwt_subject" },
    { "OAuthJWTAudience", "jwt_audience" },
    { "OAuthJWTValidityTime", "jwt_validity_time" },
    { "OAuthJWTCert", "jwt_cert_store" },
    { "OAuthJWTCertType", "jwt_cert_store_type" },
    { "OAuthJWTCertPassword", "jwt_cert_store_password" },
    { "OAuthJWTCertSubject", "jwt_cert_subject" },
    { "OAuthJWTEncryption", "jwt_signature_algorithm" },
    { "OAuthJWTEncryptionKey", "jwt_signature_key" },
    { "Logfile", "logfile" },
    { "Verbosity", "verbosity" },
  };

  /**
   * Fills the operation inputs from the property-named attributes of the item (see NAMES), turns
   * every "OAuthParam:x" into "param:x", and sets oauth_use_jwt for the OAuthJWT scheme.
   */
  public static void normalizeOAuthAttrs(RSBItem item) throws RSBException {
    // Only empty targets are filled, so where two sources share a target the earlier pair in NAMES
    // wins. With AuthToken and OAuthAccessToken both set, token takes AuthToken.
    for (String[] pair : NAMES) {
      String value = item.getAttr(pair[0]);
      if (!StringUtil.isNullOrEmpty(value) && StringUtil.isNullOrEmpty(item.getAttr(pair[1]))) {
        item.setAttr(pair[1], value);
      }
    }
    for (String name : item.listAttrs()) {
      // The name must have text after the prefix; a bare "OAuthParam:" is skipped. An existing
      // param:x is kept.
      if (StringUtil.startsWith(name, "OAuthParam:", true) && name.length() > "OAuthParam:".length()) {
        String param = "param:" + name.substring("OAuthParam:".length());
        if (StringUtil.isNullOrEmpty(item.getAttr(param))) {
          item.setAttr(param, item.getAttr(name));
        }
      }
    }
    // An oauth_use_jwt the item already carries is left as it is.
    if (StringUtil.equalsIgnoreCase(item.getAttr("AuthScheme"), "OAuthJWT") && StringUtil.isNullOrEmpty(item.getAttr("oauth_use_jwt"))) {
      item.setAttr("oauth_use_jwt", "true");
    }
  }

  /**
   * Puts the connection's OAuth 2.0 settings on the item as operation inputs: version 2.0, the
   * connection's client id and secret (else the given application defaults, passed on as they
   * are), the token and authorization URLs, the callback, the stored tokens and the scope (else
   * the given default scope, when not null).
   */
  public static void applyOAuthV2Params(ConnectionBase connection, RSBItem item, String defaultClientId, String defaultClientSecret,
      String defaultScope) throws RSBException {
    String[] names = { "OAuthClientId", "OAuthClientSecret", "OAuthAccessTokenURL", "OAuthAuthorizationURL", "OAuthAccessToken",
        "OAuthRefreshToken", "CallbackURL", "Scope" };
    for (String name : names) {
      String value = connection.getProperty(name);
      // An attribute already on the item wins over the connection property.
      if (StringUtil.isNullOrEmpty(item.getAttr(name)) && !StringUtil.isNullOrEmpty(value)) {
        item.setAttr(name, value);
      }
    }
    // The defaults come in only when both id and secret are missing. A lone id or secret is never
    // mixed with a default.
    if (StringUtil.isNullOrEmpty(item.getAttr("OAuthClientId")) && StringUtil.isNullOrEmpty(item.getAttr("OAuthClientSecret"))) {
      item.setAttr("OAuthClientId", defaultClientId);
      item.setAttr("OAuthClientSecret", defaultClientSecret);
    }
    if (StringUtil.isNullOrEmpty(item.getAttr("Scope")) && defaultScope != null) {
      item.setAttr("Scope", defaultScope);
    }
    // Set before normalizing, so version is never empty there and an OAuthVersion attribute does
    // not override 2.0.
    item.setAttr("version", "2.0");
    // This runs last so the property names set above become operation inputs.
    normalizeOAuthAttrs(item);
  }

  /**
   * The connection's OAuth settings on the item, as {@link #applyOAuthV2Params} without a default
   * scope (the AWS SAML sign-in through Azure AD reads the OAuthAccessToken it brings).
   */
  public static void applyOAuthContextDefaults(ConnectionBase connection, RSBItem item, String defaultClientId,
      String defaultClientSecret) throws RSBException {
    applyOAuthV2Params(connection, item, defaultClientId, defaultClientSecret, null);
  }
}
