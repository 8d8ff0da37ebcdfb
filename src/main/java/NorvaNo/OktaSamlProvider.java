package NorvaNo;

import java.util.Hashtable;

import rssbus.RSBException;

/**
 * Gets the SAML assertion of an Okta application: the user signs in through Okta's
 * authentication API (POST /api/v1/authn on the host of SSOLoginURL) for a session token, and the
 * application's embed link (SSOLoginURL) opened with that token answers with the page that holds
 * the SAMLResponse.
 */
public class OktaSamlProvider {
    private final ConnectionSettings settings;

    public OktaSamlProvider(ConnectionSettings settings) {
        this.settings = settings;
    }

    /** The base64 SAMLResponse; the argument is not used (the login URL comes from SSOLoginURL). */
    public String fetchSamlResponse(String unused) throws RSBException {
        String loginUrl = IdentityProviderResolver.ssoLoginUrl(settings);
        java.net.URI uri;
        try {
            uri = java.net.URI.create(loginUrl);
        } catch (IllegalArgumentException ex) {
            throw ExceptionHelper.create("The SSOLoginURL [{0}] is not valid.", loginUrl);
        }
        // The path and query of SSOLoginURL are dropped. The authn call goes to its scheme and
        // authority (host and any port) only.
        String authnUrl = uri.getScheme() + "://" + uri.getRawAuthority() + "/api/v1/authn";

        XPathBuilder body = new XPathBuilder();
        body.setPretty(false);
        body.addValue("/json/username", IdentityProviderResolver.ssoUser(settings), XmlConstants.TYPE_STRING);
        body.addValue("/json/password", IdentityProviderResolver.ssoPassword(settings), XmlConstants.TYPE_STRING);
        String answer = IdentityProviderResolver.send(settings, "POST", authnUrl, "application/json", body.toString(), null);

        JsonPath json = new JsonPath();
        json.setLenient(true);
        json.setBody(answer);
        json.parse();
        // A missing status becomes empty, so the error below reports an empty status instead of
        // failing on the select.
        String status = json.exists("/json/status") ? value(json, "/json/status") : "";
        // Any status other than SUCCESS, compared ignoring case, ends the login here, and so does
        // a missing sessionToken, even with SUCCESS.
        if (!StringUtil.equalsIgnoreCase(status, "SUCCESS") || !json.exists("/json/sessionToken")) {
            throw ExceptionHelper.create("Okta authentication did not succeed (status [{0}]). Multi-factor authentication is not supported by this login.", status);
        }
        String sessionToken = value(json, "/json/sessionToken");

        // The token is appended with "&" when the login URL already has a query, otherwise with
        // "?". The token is URL-encoded.
        String appUrl = loginUrl + (loginUrl.indexOf('?') >= 0 ? "&" : "?") + "onetimetoken=" + StringUtil.urlEncode(sessionToken, true);
        String page = IdentityProviderResolver.send(settings, "GET", appUrl, null, null, new Hashtable<String, String>());
        return IdentityProviderResolver.findSamlResponse(page);
    }

    private static String value(JsonPath json, String path) throws RSBException {
        json.select(path);
        return json.getText();
    }
}
