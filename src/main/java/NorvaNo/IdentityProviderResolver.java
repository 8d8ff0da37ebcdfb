package NorvaNo;

import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Which identity provider (SSO) an AWS connection federates through, taken from its AuthScheme
 * (Okta, ADFS, AzureAD, PingFederate, with or without an "Aws" prefix), and the pieces the SAML
 * providers share: the SSO settings on the request item, and reading the SAMLResponse field and
 * the forms out of an identity provider's HTML pages.
 */
public final class IdentityProviderResolver {
    private IdentityProviderResolver() {
    }

    /** The identity provider of the connection's AuthScheme; NONE for any other scheme. */
    public static IdentityProvider resolve(ConnectionSettings settings) throws RSBException {
        // Lowercasing and dropping one leading "aws" make "AwsOkta", "okta" and "OKTA" the same.
        // The rest must match exactly, so "okta2" gives NONE.
        String scheme = StringUtil.defaultIfEmpty(settings.get("authscheme"), "").toLowerCase();
        if (scheme.startsWith("aws")) {
            scheme = scheme.substring(3);
        }
        switch (scheme) {
            case "okta":
                return IdentityProvider.OKTA;
            case "adfs":
                return IdentityProvider.ADFS;
            case "azuread":
                return IdentityProvider.AZURE_AD;
            case "pingfederate":
                return IdentityProvider.PING_FEDERATE;
            default:
                return IdentityProvider.NONE;
        }
    }

    /** The provider's name in messages. */
    public static String getDisplayName(IdentityProvider provider) {
        switch (provider) {
            case OKTA:
                return "Okta";
            case ADFS:
                return "ADFS";
            case AZURE_AD:
                return "Azure AD";
            case PING_FEDERATE:
                return "PingFederate";
            default:
                return "None";
        }
    }

    /**
     * Puts the SSO settings on the item where it has none: SSOLoginURL, SSOExchangeURL,
     * SSOProperties, and SSOUser/SSOPassword (the connection's User/Password when not set).
     */
    public static void applyDefaults(ConnectionSettings settings, RSBItem item) throws RSBException {
        fill(item, "SSOLoginURL", settings.get("SSOLoginURL"));
        fill(item, "SSOExchangeURL", settings.get("SSOExchangeURL"));
        fill(item, "SSOProperties", settings.get("SSOProperties"));
        fill(item, "SSOUser", StringUtil.defaultIfEmpty(settings.get("SSOUser"), settings.get("user")));
        fill(item, "SSOPassword", StringUtil.defaultIfEmpty(settings.get("SSOPassword"), settings.get("password")));
    }

    private static void fill(RSBItem item, String name, String value) throws RSBException {
        // A value already on the item wins; an empty setting is never written.
        if (StringUtil.isNullOrEmpty(item.getAttr(name)) && !StringUtil.isNullOrEmpty(value)) {
            item.setAttr(name, value);
        }
    }

    /** The SSO user: SSOUser, else User; throws when neither is set. */
    static String ssoUser(ConnectionSettings settings) throws RSBException {
        String user = StringUtil.defaultIfEmpty(settings.get("SSOUser"), settings.get("user"));
        if (StringUtil.isNullOrEmpty(user)) {
            throw ExceptionHelper.create("The SSOUser (or User) must be specified to authenticate with the identity provider.");
        }
        return user;
    }

    /** The SSO password: SSOPassword, else Password. */
    static String ssoPassword(ConnectionSettings settings) throws RSBException {
        // Never null: an empty string when neither setting is set.
        return StringUtil.defaultIfEmpty(StringUtil.defaultIfEmpty(settings.get("SSOPassword"), settings.get("password")), "");
    }

    /** The SSO login URL; throws when it is not set. */
    static String ssoLoginUrl(ConnectionSettings settings) throws RSBException {
        String url = settings.get("SSOLoginURL");
        if (StringUtil.isNullOrEmpty(url)) {
            throw ExceptionHelper.create("The SSOLoginURL must be specified to authenticate with the identity provider.");
        }
        return url;
    }

    /**
     * Sends a request with the connection's proxy, firewall and timeout settings and returns the
     * response text; the cookies the response sets are added to the jar, whose cookies go with
     * the request.
     */
    static String send(ConnectionSettings settings, String method, String url, String contentType, String body,
            Hashtable<String, String> cookieJar) throws RSBException {
        HttpRequestSettings request = ConfigParser.createRequestSettings(settings.getConnection());
        request.setUrl(url);
        // Redirects are followed, up to 10.
        request.setMaxRedirects(10);
        if (!StringUtil.isNullOrEmpty(contentType)) {
            request.setContentType(contentType);
        }
        if (cookieJar != null) {
            for (Map.Entry<String, String> c : cookieJar.entrySet()) {
                request.addFormField(c.getKey(), c.getValue());
            }
        }
        HttpExchange exchange = new HttpExchange(request, true);
        try {
            if (body != null) {
                exchange.setBody(body);
            }
            String text = new HttpExecutor().execute(exchange, method);
            if (cookieJar != null) {
                // The jar is updated only after a successful exchange; a cookie with the same name
                // replaces the earlier one.
                cookieJar.putAll(exchange.getCookies());
            }
            return text;
        } finally {
            // The exchange is closed even when execute throws.
            exchange.close();
        }
    }

    private static final Pattern INPUT = Pattern.compile("<input\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 3 holds a double-quoted value, group 4 a single-quoted one and group 5 an unquoted
     * one, so name="a", name='a' and name=a all read as a.
     */
    private static final Pattern ATTR = Pattern.compile("([A-Za-z_:.-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    private static final Pattern FORM = Pattern.compile("<form\\b[^>]*>", Pattern.CASE_INSENSITIVE);

    /** The value of the SAMLResponse field of an HTML page, or null when the page has none. */
    static String findSamlResponse(String html) {
        Hashtable<String, String> fields = formFields(html);
        // The lookup is case-sensitive: a field named "samlresponse" is not found.
        return fields.get("SAMLResponse");
    }

    /** The named input fields of the page's forms with their (HTML-decoded) values. */
    static Hashtable<String, String> formFields(String html) {
        Hashtable<String, String> fields = new Hashtable<String, String>();
        if (html == null) {
            return fields;
        }
        Matcher m = INPUT.matcher(html);
        while (m.find()) {
            Hashtable<String, String> attrs = attributes(m.group());
            String name = attrs.get("name");
            if (name != null) {
                // A field without a value gives ""; a later field with the same name replaces the
                // earlier one.
                fields.put(name, htmlDecode(StringUtil.defaultIfEmpty(attrs.get("value"), "")));
            }
        }
        return fields;
    }

    /** The action of the first form of the page, resolved against the page URL; null when none. */
    static String formAction(String html, String pageUrl) {
        if (html == null) {
            return null;
        }
        Matcher m = FORM.matcher(html);
        if (!m.find()) {
            return null;
        }
        String action = attributes(m.group()).get("action");
        if (StringUtil.isNullOrEmpty(action)) {
            // A form without an action posts back to the page URL.
            return pageUrl;
        }
        try {
            return java.net.URI.create(pageUrl).resolve(htmlDecode(action)).toString();
        } catch (IllegalArgumentException ex) {
            // When the page URL cannot be parsed, the decoded action is returned unresolved.
            return htmlDecode(action);
        }
    }

    private static Hashtable<String, String> attributes(String tag) {
        Hashtable<String, String> attrs = new Hashtable<String, String>();
        Matcher a = ATTR.matcher(tag);
        while (a.find()) {
            String value = a.group(3) != null ? a.group(3) : a.group(4) != null ? a.group(4) : a.group(5);
            // Attribute names are lowercased, so NAME= and name= both match; values keep their
            // case. Of duplicate attributes, the last wins.
            attrs.put(a.group(1).toLowerCase(), value);
        }
        return attrs;
    }

    private static String htmlDecode(String s) {
        // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<". Only the entities
        // listed here are decoded.
        return s.replace("&#x2b;", "+").replace("&#43;", "+").replace("&#x3d;", "=").replace("&#61;", "=")
                .replace("&#x2f;", "/").replace("&#47;", "/").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** The form body of the fields (name=value pairs, URL-encoded). */
    static String formBody(Map<String, String> fields) {
        // Pairs come out in the map's iteration order, which for a Hashtable is unspecified.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(StringUtil.urlEncode(f.getKey(), true)).append('=').append(StringUtil.urlEncode(f.getValue(), true));
        }
        return sb.toString();
    }
}
