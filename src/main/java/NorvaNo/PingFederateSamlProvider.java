package NorvaNo;

import java.util.Hashtable;
import java.util.LinkedHashMap;

import rssbus.RSBException;

/**
 * Gets a SAML assertion from PingFederate through IdP-initiated SSO: the start page (SSOLoginURL,
 * for example /idp/startSSO.ping?PartnerSpId=urn:amazon:webservices) gives the login form, the
 * user name and password are posted to it (pf.username, pf.pass), and the answer holds the
 * SAMLResponse. The exchange URL (SSOExchangeURL), when set, is the target resource of the SSO.
 */
public class PingFederateSamlProvider {
    private final ConnectionSettings settings;
    private final String exchangeUrl;

    public PingFederateSamlProvider(ConnectionSettings settings, String exchangeUrl) {
        this.settings = settings;
        this.exchangeUrl = exchangeUrl;
    }

    /** The base64 SAMLResponse; the argument is not used. */
    public String fetchSamlResponse(String unused) throws RSBException {
        String loginUrl = IdentityProviderResolver.ssoLoginUrl(settings);
        // Checked ignoring case, so a PartnerSpId already in the URL is kept. Otherwise the
        // default is added with ':' percent-encoded.
        if (loginUrl.toLowerCase().indexOf("partnerspid=") < 0) {
            loginUrl += (loginUrl.indexOf('?') >= 0 ? "&" : "?") + "PartnerSpId=urn%3Aamazon%3Awebservices";
        }
        // The exchange URL is where the service provider takes the assertion.
        if (!StringUtil.isNullOrEmpty(exchangeUrl) && loginUrl.toLowerCase().indexOf("targetresource=") < 0) {
            loginUrl += "&TargetResource=" + StringUtil.urlEncode(exchangeUrl, true);
        }
        // The same cookie table is passed to the GET and the POST.
        Hashtable<String, String> cookies = new Hashtable<String, String>();
        String page = IdentityProviderResolver.send(settings, "GET", loginUrl, null, null, cookies);
        String saml = IdentityProviderResolver.findSamlResponse(page);
        // When the first page already holds a SAMLResponse, no credentials are posted.
        if (!StringUtil.isNullOrEmpty(saml)) {
            return saml;
        }
        // Fields read from the page are kept; put overwrites any of them with the same name.
        LinkedHashMap<String, String> form = new LinkedHashMap<String, String>(IdentityProviderResolver.formFields(page));
        form.put("pf.username", IdentityProviderResolver.ssoUser(settings));
        form.put("pf.pass", IdentityProviderResolver.ssoPassword(settings));
        form.put("pf.ok", "clicked");
        // Without a form action, the form is posted back to the login URL.
        String action = StringUtil.defaultIfEmpty(IdentityProviderResolver.formAction(page, loginUrl), loginUrl);
        page = IdentityProviderResolver.send(settings, "POST", action, "application/x-www-form-urlencoded",
                IdentityProviderResolver.formBody(form), cookies);
        return IdentityProviderResolver.findSamlResponse(page);
    }
}
