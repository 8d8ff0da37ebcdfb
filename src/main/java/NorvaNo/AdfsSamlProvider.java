package NorvaNo;

import java.util.Hashtable;
import java.util.LinkedHashMap;

import rssbus.RSBException;

/**
 * Gets a SAML assertion from ADFS through its IdP-initiated sign-on page with forms
 * authentication: the sign-on page (SSOLoginURL, else /adfs/ls/IdpInitiatedSignOn.aspx on its
 * host) is asked for the relying party, the user name and password are posted to its form, and
 * the answer holds the SAMLResponse.
 */
public class AdfsSamlProvider {
    private final ConnectionSettings settings;
    private final String relyingParty;

    public AdfsSamlProvider(ConnectionSettings settings, String relyingParty) {
        this.settings = settings;
        this.relyingParty = relyingParty;
    }

    /** The base64 SAMLResponse; the argument is not used. */
    public String fetchSamlResponse(String unused) throws RSBException {
        String loginUrl = IdentityProviderResolver.ssoLoginUrl(settings);
        // A URL that is not a sign-on page is replaced by the host's default page, and its path
        // and query are dropped.
        if (loginUrl.toLowerCase().indexOf("idpinitiatedsignon") < 0) {
            java.net.URI uri = java.net.URI.create(loginUrl);
            loginUrl = uri.getScheme() + "://" + uri.getRawAuthority() + "/adfs/ls/IdpInitiatedSignOn.aspx";
        }
        if (loginUrl.toLowerCase().indexOf("logintorp=") < 0) {
            // loginToRp is added only when missing, after & when the URL already has a query.
            loginUrl += (loginUrl.indexOf('?') >= 0 ? "&" : "?") + "loginToRp=" + StringUtil.urlEncode(relyingParty, true);
        }
        // The same cookie table is passed to both the GET and the POST, so cookies from the first
        // request reach the second.
        Hashtable<String, String> cookies = new Hashtable<String, String>();
        String page = IdentityProviderResolver.send(settings, "GET", loginUrl, null, null, cookies);
        String saml = IdentityProviderResolver.findSamlResponse(page);
        // When the sign-on page already holds a SAMLResponse, the form is not posted.
        if (!StringUtil.isNullOrEmpty(saml)) {
            return saml;
        }
        // The page's form fields are kept in order, and the credentials below replace fields of
        // the same name.
        LinkedHashMap<String, String> form = new LinkedHashMap<String, String>(IdentityProviderResolver.formFields(page));
        form.put("UserName", IdentityProviderResolver.ssoUser(settings));
        form.put("Password", IdentityProviderResolver.ssoPassword(settings));
        form.put("AuthMethod", "FormsAuthentication");
        // With no form action on the page, the form is posted back to the login URL.
        String action = StringUtil.defaultIfEmpty(IdentityProviderResolver.formAction(page, loginUrl), loginUrl);
        page = IdentityProviderResolver.send(settings, "POST", action, "application/x-www-form-urlencoded",
                IdentityProviderResolver.formBody(form), cookies);
        return IdentityProviderResolver.findSamlResponse(page);
    }
}
