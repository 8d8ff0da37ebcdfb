/*
 * Turns connection settings and a request item into an OAuth token form, posts it and reports the
 * token. execute and executeFeed both go through requestToken. It resolves the client, the
 * endpoint version and the token URL, then fills the body by grant, client authentication, scope
 * or resource and extra param values before handing it to post. post reads the answer through
 * jsonFields and tokenError.
 */
package NorvaNo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * A token request to Azure AD (Microsoft Entra ID) for a resource, by the grant of the request
 * item (GrantType): CLIENT (client credentials, with the client secret or a certificate-signed
 * client assertion), PASSWORD, SAML_1 (a WS-Trust assertion in the verifier), REFRESH, or CODE
 * (the verifier is the authorization code; without one the refresh token is used).
 *
 * <p>The token endpoint is OAuthAccessTokenURL when set, else the one of AzureEnvironment and
 * AzureTenant (see {@link AzureEndpoints}); version 2 (OAuthEndpointVersion=2.0) asks for the
 * resource's ".default" scope, version 1 for the resource. A refused request fails with Azure
 * AD's error and description.
 */
public class AzureOAuthRequest {
    /** The connection property that names the tenant. */
    public static final String TENANT_PROPERTY = "AzureTenant";

    /** The client id used when neither the request nor the connection names one. */
    public String defaultClientId;
    /** The client secret that goes with the default client id. */
    public String defaultClientSecret;
    /** Whether the redirect URI is the product's own callback rather than CallbackURL. */
    public boolean useCallback;

    private final String resource;
    private final RSBItem args;
    /**
     * Resolved from the context on first use and cached, so configure has to come before execute
     * or executeFeed to take effect.
     */
    private ConnectionSettings settings;

    public AzureOAuthRequest(String resource, RSBItem args) {
        this.resource = resource;
        this.args = args;
    }

    /** The connection settings the request reads (the context's connection when not set). */
    public void configure(ConnectionSettings settings) {
        this.settings = settings;
    }

    /** Gets the token and pushes it as the context's output (OAuthAccessToken, OAuthRefreshToken, ExpiresIn). */
    public void execute(RSBContext context, RSBItem input) throws RSBException {
        // A null input falls back to the constructor's item. OAuthRefreshToken is set only when
        // the answer has one, and ExpiresIn is -1 when it has none.
        Map<String, String> token = requestToken(context, input == null ? args : input);
        context.setOutput("OAuthAccessToken", token.get("access_token"));
        if (!StringUtil.isNullOrEmpty(token.get("refresh_token"))) {
            context.setOutput("OAuthRefreshToken", token.get("refresh_token"));
        }
        context.setOutput("ExpiresIn", StringUtil.defaultIfEmpty(token.get("expires_in"), "-1"));
        context.pushItem();
    }

    /** Gets the token and returns it as one item (OAuthAccessToken, OAuthRefreshToken, ExpiresIn). */
    public RSBItem[] executeFeed(RSBContext context, RSBItem input) throws RSBException {
        // Resolves the token the same way as execute, but returns it in a new item instead of
        // pushing output.
        Map<String, String> token = requestToken(context, input == null ? args : input);
        RSBItem item = context.createItem();
        item.setAttr("OAuthAccessToken", token.get("access_token"));
        if (!StringUtil.isNullOrEmpty(token.get("refresh_token"))) {
            item.setAttr("OAuthRefreshToken", token.get("refresh_token"));
        }
        item.setAttr("ExpiresIn", StringUtil.defaultIfEmpty(token.get("expires_in"), "-1"));
        return new RSBItem[] { item };
    }

    private ConnectionSettings settingsOf(RSBContext context) throws RSBException {
        if (settings == null) {
            Connection2 conn = (Connection2) context.getObject("connection");
            // A connection that is already a ConnectionSettings is used as it is; any other is
            // wrapped.
            settings = conn instanceof ConnectionSettings ? (ConnectionSettings) conn : new ConnectionSettings(conn);
        }
        return settings;
    }

    private Map<String, String> requestToken(RSBContext context, RSBItem in) throws RSBException {
        ConnectionSettings s = settingsOf(context);
        // Each value is taken from the request item, then the connection, then the default field;
        // first skips null and empty values alike.
        String clientId = first(in.getAttr("oauthclientid"), s.get("OAuthClientId"), defaultClientId);
        String clientSecret = first(in.getAttr("oauthclientsecret"), s.get("OAuthClientSecret"), defaultClientSecret);
        if (StringUtil.isNullOrEmpty(clientId)) {
            throw ExceptionHelper.newException(new ErrorDetail.Builder()
                    .message("The OAuthClientId must be specified to authenticate with Azure AD.")
                    .category(ErrorCategory.OAUTH).code(196611).build());
        }
        // Only "2.0", case ignored, selects version 2; any other value, "2" included, means
        // version 1.
        boolean v2 = StringUtil.equalsIgnoreCase(first(in.getAttr("OAuthEndpointVersion"), s.get("OAuthEndpointVersion")), "2.0");
        String tokenUrl = first(s.get("OAuthAccessTokenURL"),
                AzureEndpoints.getTokenUrl(first(s.get("AzureEnvironment"), "GLOBAL"), s.get(TENANT_PROPERTY), v2 ? 2 : 1));

        // Keeps insertion order, so grant_type comes first.
        LinkedHashMap<String, String> body = new LinkedHashMap<String, String>();
        // A missing grant, and any unrecognized one, reaches the default (code) case.
        String grant = StringUtil.defaultIfEmpty(first(in.getAttr("GrantType"), s.get("OAuthGrantType")), "CODE").toUpperCase();
        // Read from the input item only, never from the connection.
        boolean assertion = !StringUtil.isNullOrEmpty(in.getAttr("jwt_assertion_name"));
        switch (grant) {
            case "CLIENT":
            case "CLIENT_CREDENTIALS":
                body.put("grant_type", "client_credentials");
                break;
            case "PASSWORD":
                body.put("grant_type", "password");
                body.put("username", StringUtil.defaultIfEmpty(in.getAttr("user"), s.get("user")));
                body.put("password", StringUtil.defaultIfEmpty(in.getAttr("password"), s.get("password")));
                break;
            case "SAML_1": {
                body.put("grant_type", "urn:ietf:params:oauth:grant-type:saml1_1-bearer");
                String saml = StringUtil.decodeValue(in.getAttr("verifier"));
                body.put("assertion", StringUtil.encodeBase64(saml.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
                break;
            }
            case "REFRESH":
            case "REFRESH_TOKEN":
                body.put("grant_type", "refresh_token");
                body.put("refresh_token", requireValue(first(in.getAttr("OAuthRefreshToken"), s.get("OAuthRefreshToken")), "OAuthRefreshToken"));
                break;
            default: {
                // An authorization code takes precedence over a refresh token. redirect_uri is
                // sent only with a code, and only when CallbackURL is set.
                String code = first(in.getAttr("verifier"), s.get("OAuthVerifier"));
                String refresh = first(in.getAttr("OAuthRefreshToken"), s.get("OAuthRefreshToken"));
                if (!StringUtil.isNullOrEmpty(code)) {
                    body.put("grant_type", "authorization_code");
                    body.put("code", code);
                    String redirect = first(in.getAttr("CallbackURL"), s.get("CallbackURL"));
                    if (!StringUtil.isNullOrEmpty(redirect)) {
                        body.put("redirect_uri", redirect);
                    }
                } else if (!StringUtil.isNullOrEmpty(refresh)) {
                    body.put("grant_type", "refresh_token");
                    body.put("refresh_token", refresh);
                } else {
                    throw ExceptionHelper.newException(new ErrorDetail.Builder()
                            .message("The OAuthVerifier (the authorization code) is required to get the Azure AD access token. "
                                    + "Call GetOAuthAuthorizationURL, open the URL, and pass the code the callback receives as OAuthVerifier.")
                            .category(ErrorCategory.OAUTH).code(196612).build());
                }
            }
        }
        body.put("client_id", clientId);
        // With jwt_assertion_name set, the signed assertion replaces the secret, and client_secret
        // is not sent even when one is known.
        if (assertion) {
            body.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
            body.put("client_assertion", clientAssertion(in, s));
        } else if (!StringUtil.isNullOrEmpty(clientSecret)) {
            body.put("client_secret", clientSecret);
        }
        String scope = first(in.getAttr("Scope"), s.get("Scope"));
        if (v2) {
            if (StringUtil.isNullOrEmpty(scope)) {
                String r = StringUtil.defaultIfEmpty(resource, "https://management.azure.com/");
                scope = (r.endsWith("/") ? r : r + "/") + ".default";
            }
            body.put("scope", scope);
        } else if (!StringUtil.isNullOrEmpty(resource)) {
            body.put("resource", resource);
        }
        // Extra request parameters (param:name); prompt belongs to the authorization URL.
        Hashtable params = StringUtil.collectAttrs(in, "param:*");
        for (Enumeration e = params.keys(); e.hasMoreElements();) {
            String k = String.valueOf(e.nextElement());
            // A key equal to prompt is skipped. A key already in the body is not overridden, so
            // these values cannot replace grant_type or client_id.
            if (!k.equalsIgnoreCase("prompt") && !body.containsKey(k)) {
                body.put(k, String.valueOf(params.get(k)));
            }
        }
        return post(s, tokenUrl, body);
    }

    /** The client assertion: a JWT signed with the OAuthJWTCert certificate, by the jwt_* inputs. */
    private static String clientAssertion(RSBItem in, ConnectionSettings s) throws RSBException {
        OAuthToken token = OAuthToken.fromItem(in);
        token.setJwtCertStore(s.get("OAuthJWTCert"));
        // OAuthJWTCertType defaults to "99" before conversion, and a negative result is raised to
        // 0. OAuthJWTValidityTime is 3600 when unset.
        token.setJwtCertType(Math.max(0, StringUtil.certStoreTypeCode(StringUtil.defaultIfEmpty(s.get("OAuthJWTCertType"), "99"))));
        token.setJwtCertStorePassword(s.get("OAuthJWTCertPassword"));
        token.setJwtValidityTime(s.getInt("OAuthJWTValidityTime", 3600));
        return JwtAssertionBuilder.build(token);
    }

    /** Posts the form and returns the fields of the JSON answer. */
    static Map<String, String> post(ConnectionSettings s, String url, Map<String, String> form) throws RSBException {
        HttpRequestSettings request = ConfigParser.createRequestSettings(s.getConnection());
        request.setUrl(url);
        request.setContentType("application/x-www-form-urlencoded");
        request.setAccept("application/json");
        request.setSensitiveResponseAttributes("access_token,refresh_token");
        HttpExchange exchange = new HttpExchange(request, true);
        HttpExecutor executor = new HttpExecutor();
        String answer;
        try {
            // The body is set inside the try, so an RSBException from encoding it also goes
            // through tokenError.
            exchange.setBody(IdentityProviderResolver.formBody(form));
            answer = executor.execute(exchange, "POST");
        } catch (RSBException ex) {
            throw tokenError(executor.readErrorBody(), ex);
        } finally {
            exchange.close();
        }
        Map<String, String> fields = jsonFields(answer);
        // An answer without access_token is reported from the answer itself.
        if (StringUtil.isNullOrEmpty(fields.get("access_token"))) {
            throw tokenError(answer, null);
        }
        return fields;
    }

    /** The top-level string and number fields of a JSON object. */
    static Map<String, String> jsonFields(String json) throws RSBException {
        LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
        // Null or empty text, and text that fails even lenient parsing, give an empty map rather
        // than an error.
        if (StringUtil.isNullOrEmpty(json)) {
            return fields;
        }
        JsonPath p = new JsonPath();
        p.setLenient(true);
        p.setBody(json);
        try {
            p.parse();
        } catch (RSBException ex) {
            return fields;
        }
        // Only these eight names are looked up; absent ones stay out of the map, so get returns
        // null for them.
        for (String name : new String[] { "access_token", "refresh_token", "expires_in", "expires_on", "token_type",
                "error", "error_description", "resource" }) {
            if (p.exists("/json/" + name)) {
                p.select("/json/" + name);
                fields.put(name, p.getText());
            }
        }
        return fields;
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw tokenError(...). An
     * error field wins. Without one, a given cause is returned unchanged, and only with no cause
     * is the no-access_token message built.
     */
    private static RSBException tokenError(String body, RSBException cause) throws RSBException {
        Map<String, String> fields = jsonFields(body);
        String error = fields.get("error");
        String desc = fields.get("error_description");
        String message;
        if (!StringUtil.isNullOrEmpty(error)) {
            message = "Failed to get the Azure AD access token: " + error + (StringUtil.isNullOrEmpty(desc) ? "" : " : " + desc);
        } else if (cause != null) {
            return cause;
        } else {
            message = "Failed to get the Azure AD access token: the answer holds no access_token.";
        }
        return ExceptionHelper.newException(new ErrorDetail.Builder().message(message).category(ErrorCategory.OAUTH).code(196612).build());
    }

    /**
     * Used only by the explicit REFRESH grant; the message fills {0} with the property name.
     */
    private static String requireValue(String value, String name) throws RSBException {
        if (StringUtil.isNullOrEmpty(value)) {
            throw ExceptionHelper.create("The {0} must be specified.", name);
        }
        return value;
    }

    /**
     * Returns null when every value is null or empty.
     */
    private static String first(String... values) {
        for (String v : values) {
            if (!StringUtil.isNullOrEmpty(v)) {
                return v;
            }
        }
        return null;
    }
}
