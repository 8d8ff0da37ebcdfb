/*
 * Signs a SharePoint request in to SharePoint Online by a WS-Trust exchange and serves the
 * resulting cookies through the request's configuration reads. readConfig intercepts the two
 * security settings: a cookie value set beforehand is returned as stored, and otherwise login
 * runs. login posts a SOAP issue request to the token service and takes the binary token and an
 * optional expiry from its answer. It then posts the token to the site's sign-in form to collect
 * cookies. The cookies field doubles as the signed-in mark and is set only after both steps
 * succeed, so later reads reuse it and a failed sign-in is tried again on the next read.
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * The SharePoint Online sign-in (SPOnlineAuth): the user's name and password (or, with
 * SPOnlineSSO, the SAML assertion of the user's federation server) go to the security token
 * service (SPOnlineSTS, else extSTS.srf of the AzureEnvironment login endpoint) for a security
 * token for the site, which the site's /_forms/default.aspx?wa=wsignin1.0 turns into the FedAuth
 * and rtFa cookies. Reading SPOnlineSecurityCookies signs in (once) and gives the cookies as a
 * Cookie header value; SPOnlineSecurityExpires gives when the token expires. Cookies set through
 * SPOnlineSecurityCookies are used as they are.
 */
public class SharePointAuthRequest extends SharePointRequest {
    private final SpOperation owner;
    /**
     * Null until login succeeds; it then holds the Cookie header built from the sign-in answer.
     */
    private String cookies;
    /**
     * Stays null when the token answer carries no Lifetime/Expires.
     */
    private String expires;

    public SharePointAuthRequest(SpOperation owner) {
        this.owner = owner;
    }

    /** The operation the request runs for. */
    public SpOperation getOwner() {
        return owner;
    }

    @Override
    protected String readConfig(String name) throws RSBException {
        if (name.equalsIgnoreCase("SPOnlineSecurityCookies")) {
            // Stored cookies are returned only while no sign-in has happened; once login has
            // filled the field, its cookies win.
            if (cookies == null && !StringUtil.isNullOrEmpty(getConfig(name))) {
                return getConfig(name);
            }
            login();
            return cookies;
        } else if (name.equalsIgnoreCase("SPOnlineSecurityExpires")) {
            // With stored cookies, the expiry also comes from the stored SPOnlineSecurityExpires
            // setting, which may be empty.
            if (cookies == null && !StringUtil.isNullOrEmpty(getConfig("SPOnlineSecurityCookies"))) {
                return getConfig(name);
            }
            login();
            return expires;
        } else if (name.equalsIgnoreCase("RecordToString")) {
            // RecordToString reads as empty here instead of going to the base.
            return "";
        }
        return super.readConfig(name);
    }

    private void login() throws RSBException {
        if (cookies != null) {
            return;
        }
        String server = getServer();
        if (StringUtil.isNullOrEmpty(server)) {
            throw ExceptionHelper.invalidArgument("The site URL cannot be empty.");
        }
        Connection2 connection = getContext() == null ? null : (Connection2) getContext().getObject("connection");
        // The connection's transport is copied in only when the request has none, so a transport
        // set on the request is kept.
        if (getConnectionSettings().getTransport() == null && connection != null) {
            getConnectionSettings().setTransport(connection.getTransport());
        }
        String sts = getConfig("SPOnlineSTS");
        // An explicit SPOnlineSTS takes precedence; otherwise the login host for the connection's
        // AzureEnvironment is used, with null passed when there is no connection.
        if (StringUtil.isNullOrEmpty(sts)) {
            sts = AzureEndpoints.getLoginUrl(connection == null ? null : connection.getProperty("AzureEnvironment")) + "/extSTS.srf";
        }

        // The user name and password are XML-escaped so that characters such as < or & cannot
        // break the envelope.
        String security = "<o:UsernameToken><o:Username>" + StringUtil.escapeXml(getUser()) + "</o:Username><o:Password>"
                + StringUtil.escapeXml(getPassword()) + "</o:Password></o:UsernameToken>";
        // With SPOnlineSSO and a connection, a federated assertion replaces the username token; a
        // null or empty result keeps the password token.
        if (StringUtil.toBoolean(getConfig("SPOnlineSSO"), false) && connection != null) {
            String assertion = federatedAssertion(connection);
            if (!StringUtil.isNullOrEmpty(assertion)) {
                security = assertion;
            }
        }
        String envelope = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\""
                + " xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><s:Header>"
                + "<a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>"
                + "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>"
                + "<a:To s:mustUnderstand=\"1\">" + StringUtil.escapeXml(sts) + "</a:To>"
                + "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                + security + "</o:Security></s:Header><s:Body>"
                + "<t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">"
                + "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\"><a:EndpointReference><a:Address>"
                + StringUtil.escapeXml(server + "/") + "</a:Address></a:EndpointReference></wsp:AppliesTo>"
                + "<t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>"
                + "<t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>"
                + "<t:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</t:TokenType>"
                + "</t:RequestSecurityToken></s:Body></s:Envelope>";

        // send keeps the body of a refused request, so a SOAP fault still reaches the checks below
        // instead of failing as a bare HTTP error.
        Response answer = send("POST", sts, "application/soap+xml; charset=utf-8", envelope);
        XmlDocument xd = parse(answer.text, "The security token service");
        if (xd.exists("/Envelope/Body/Fault")) {
            throw AdfsAuthenticator.fault(xd, "SharePoint Online sign-in failed");
        }
        String rstr = "/Envelope/Body/RequestSecurityTokenResponse";
        if (!xd.exists(rstr + "/RequestedSecurityToken/BinarySecurityToken")) {
            // The HTTP status goes into the message when no token comes back.
            throw ExceptionHelper.create("SharePoint Online sign-in failed: the security token service returned no token (HTTP {0}).", answer.status);
        }
        xd.select(rstr + "/RequestedSecurityToken/BinarySecurityToken");
        String token = xd.text();
        if (xd.exists(rstr + "/Lifetime/Expires")) {
            xd.select(rstr + "/Lifetime/Expires");
            expires = xd.text();
        }

        // The raw token text is the form body; redirects are not followed, so cookies set on a
        // redirect answer are still collected.
        Response signIn = send("POST", server + "/_forms/default.aspx?wa=wsignin1.0", "application/x-www-form-urlencoded", token);
        // Fails when the site answers with an error status or sets no cookies; cookies then stay
        // null, so the next read tries again.
        if (signIn.status >= 400 || signIn.cookies.isEmpty()) {
            throw ExceptionHelper.create("SharePoint Online sign-in failed: the site did not accept the security token (HTTP {0}).", signIn.status);
        }
        cookies = signIn.cookieHeader();
    }

    /**
     * The SAML assertion of the user's federation server (GetUserRealm tells whether the user's
     * domain is federated), or null when it is not federated.
     */
    private String federatedAssertion(Connection2 connection) throws RSBException {
        // A connection that is not already a ConnectionSettings is wrapped in one.
        ConnectionSettings cs = connection instanceof ConnectionSettings ? (ConnectionSettings) connection : new ConnectionSettings(connection);
        RSBItem props = ItemFactory.create();
        props.setAttr("user", getUser());
        props.setAttr("password", getPassword());
        // The same item is passed as both arguments; when authenticateFederated answers false, the
        // null return tells login to keep the username token.
        if (!WsTrustClient.authenticateFederated(props, props, cs)) {
            return null;
        }
        return WsTrustClient.issueToken(props, props, cs);
    }

    /**
     * Turns a load failure into an RSBException that names who answered and carries the parser's
     * message.
     */
    static XmlDocument parse(String text, String who) throws RSBException {
        try {
            XmlDocument xd = new XmlDocument();
            xd.load(text);
            return xd;
        } catch (RestRuntimeException ex) {
            throw ExceptionHelper.create("{0} returned an answer that is not XML: {1}", who, ex.getMessage());
        }
    }
}
