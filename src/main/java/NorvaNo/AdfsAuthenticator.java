/*
 * Runs a two-step ADFS sign-in and gives back the site's cookies. authenticate posts a WS-Trust
 * Issue envelope carrying the user's password token to samlServerUrl, checks the SOAP reply for a
 * fault and then for a token, and keeps the token's Lifetime/Expires if there is one. It then
 * posts the whole token response as a WS-Federation wsignin1.0 form to the site's /_trust/
 * endpoint. The cookies that endpoint sets are returned together with that expiry. fault turns a
 * SOAP fault from either step's parsed reply into an HTTP-category error.
 */
package NorvaNo;

import java.util.UUID;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Signs in to an on-premise SharePoint site through ADFS: a WS-Trust 1.3 request with the user's
 * name and password (the usernamemixed endpoint, SSOLoginURL) gets a SAML token for the relying
 * party, and the site's /_trust/ endpoint (WS-Federation sign-in) turns it into the FedAuth
 * cookie.
 */
public final class AdfsAuthenticator {
    /**
     * The class has only static members, so it is never instantiated.
     */
    private AdfsAuthenticator() {
    }

    /**
     * @param input the request settings (proxy, firewall ...) of the call
     * @return the cookies (a Cookie header value) and the token's expiry time
     */
    public static String[] authenticate(String user, String password, String siteURL, RSBItem input, String samlServerUrl,
            String relyingParty, int timeoutSeconds) throws RSBException {
        HttpRequestSettings base = new HttpRequestSettings(input, null);
        // Expires is stamped ten minutes after a second Clock.now() call, so it lands at, or just
        // after, ten minutes past Created.
        Clock now = Clock.now().toUtc();
        String created = now.format("yyyy-MM-dd'T'HH:mm:ss.fff'Z'");
        Clock later = Clock.now().toUtc();
        later.addMinutes(10);
        String expiresAt = later.format("yyyy-MM-dd'T'HH:mm:ss.fff'Z'");
        // The user, password, URL and relying party go through escapeXml so markup characters in
        // them cannot break the envelope; MessageID and the token Id each get a fresh random UUID
        // on every call.
        String envelope = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\""
                + " xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><s:Header>"
                + "<a:Action s:mustUnderstand=\"1\">http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue</a:Action>"
                + "<a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID>"
                + "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>"
                + "<a:To s:mustUnderstand=\"1\">" + StringUtil.escapeXml(samlServerUrl) + "</a:To>"
                + "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                + "<u:Timestamp u:Id=\"_0\"><u:Created>" + created + "</u:Created><u:Expires>" + expiresAt + "</u:Expires></u:Timestamp>"
                + "<o:UsernameToken u:Id=\"uuid-" + UUID.randomUUID() + "\"><o:Username>" + StringUtil.escapeXml(user) + "</o:Username>"
                + "<o:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">"
                + StringUtil.escapeXml(password) + "</o:Password></o:UsernameToken></o:Security></s:Header><s:Body>"
                + "<trust:RequestSecurityToken xmlns:trust=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">"
                + "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\"><a:EndpointReference><a:Address>"
                + StringUtil.escapeXml(relyingParty) + "</a:Address></a:EndpointReference></wsp:AppliesTo>"
                + "<trust:KeyType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Bearer</trust:KeyType>"
                + "<trust:RequestType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue</trust:RequestType>"
                + "<trust:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</trust:TokenType>"
                + "</trust:RequestSecurityToken></s:Body></s:Envelope>";

        // The reply body is parsed whatever its HTTP status; the status only shows up in the
        // no-token error message.
        SharePointRequest.Response answer = SharePointRequest.send(base, timeoutSeconds, "POST", samlServerUrl,
                "application/soap+xml; charset=utf-8", envelope);
        XmlDocument xd = SharePointAuthRequest.parse(answer.text, "ADFS");
        // A fault is checked before the token so that its own reason is reported rather than the
        // generic no-token error.
        if (xd.exists("/Envelope/Body/Fault")) {
            throw fault(xd, "ADFS sign-in failed");
        }
        String rstr = "/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse";
        if (!xd.exists(rstr + "/RequestedSecurityToken")) {
            throw ExceptionHelper.create("ADFS sign-in failed: ADFS returned no token (HTTP {0}).", answer.status);
        }
        // Stays empty when the response carries no Lifetime/Expires, so the second returned value
        // can be an empty string.
        String expires = "";
        if (xd.exists(rstr + "/Lifetime/Expires")) {
            xd.select(rstr + "/Lifetime/Expires");
            expires = xd.text();
        }
        // wresult is the XML of the whole RequestSecurityTokenResponse element, not just the inner
        // token.
        xd.select(rstr);
        String wresult = xd.xml();

        String site = siteURL.endsWith("/") ? siteURL.substring(0, siteURL.length() - 1) : siteURL;
        java.net.URI siteUri = java.net.URI.create(site);
        String origin = siteUri.getScheme() + "://" + siteUri.getRawAuthority();
        String form = "wa=wsignin1.0&wctx=" + StringUtil.urlEncode(site + "/_layouts/Authenticate.aspx?Source=%2F", true)
                + "&wresult=" + StringUtil.urlEncode(wresult, true);
        SharePointRequest.Response signIn = SharePointRequest.send(base, timeoutSeconds, "POST", origin + "/_trust/",
                "application/x-www-form-urlencoded", form);
        // A reply with no cookies is treated as a failure even when its status is below 400.
        if (signIn.status >= 400 || signIn.cookies.isEmpty()) {
            throw ExceptionHelper.create("ADFS sign-in failed: the site did not accept the token (HTTP {0}).", signIn.status);
        }
        // Index 0 holds the Cookie header value and index 1 holds the token's expiry, or an empty
        // string.
        return new String[] { signIn.cookieHeader(), expires };
    }

    /** The error of a SOAP fault: its reason (else subcode) and the internal error text. */
    static RSBException fault(XmlDocument xd, String what) {
        // The reason prefers Reason/Text over Code/Subcode/Value; the internal error text, if
        // present, follows it after a space, for example "ADFS sign-in failed: X detail".
        String reason = "";
        if (xd.exists("/Envelope/Body/Fault/Reason/Text")) {
            xd.select("/Envelope/Body/Fault/Reason/Text");
            reason = xd.text();
        } else if (xd.exists("/Envelope/Body/Fault/Code/Subcode/Value")) {
            xd.select("/Envelope/Body/Fault/Code/Subcode/Value");
            reason = xd.text();
        }
        String detail = "";
        if (xd.exists("/Envelope/Body/Fault/Detail/error/internalerror/text")) {
            xd.select("/Envelope/Body/Fault/Detail/error/internalerror/text");
            detail = xd.text();
        }
        return ExceptionHelper.newException(new ErrorDetail.Builder()
                .message(what + ": " + reason + (StringUtil.isNullOrEmpty(detail) ? "" : " " + detail))
                .category(ErrorCategory.HTTP).build());
    }
}
