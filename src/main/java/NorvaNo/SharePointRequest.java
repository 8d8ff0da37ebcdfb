package NorvaNo;

import java.util.Hashtable;
import java.util.Locale;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * A request to a SharePoint site: the site URL, the credentials and auth scheme, the timeout, the
 * HTTP settings it is sent with, and "Name=Value" settings given through {@link #config(String)}
 * (a name alone reads a setting back).
 */
public class SharePointRequest {
    private RSBContext context;
    private String connectionPoolKey;
    private final Hashtable<String, String> configs = new Hashtable<String, String>();
    private HttpRequestSettings connectionSettings = new HttpRequestSettings();
    private String url;
    private String siteUrl;
    /**
     * In seconds.
     */
    private int timeout = 60;
    private String user;
    private String password;
    /**
     * 3 is "none" in the list at setAuthScheme.
     */
    private int authScheme = 3;

    public RSBContext getContext() {
        return context;
    }

    public void setContext(RSBContext context) {
        this.context = context;
    }

    public void setConnectionPoolKey(String key) {
        this.connectionPoolKey = key;
    }

    public String getConnectionPoolKey() {
        return connectionPoolKey;
    }

    /**
     * "Name=Value" stores a setting and returns ""; a name alone returns the setting's value ("" when
     * it has none). Names ignore case.
     */
    public String config(String setting) throws RSBException {
        if (setting == null) {
            return "";
        }
        int eq = setting.indexOf('=');
        if (eq > 0) {
            // The name is trimmed and lowercased with Locale.ROOT, but the value is stored exactly
            // as given. "Timeout= 30" stores " 30" under "timeout". With eq > 0, a string that
            // starts with '=' is read back as a name instead of being stored.
            configs.put(setting.substring(0, eq).trim().toLowerCase(Locale.ROOT), setting.substring(eq + 1));
            return "";
        }
        // readConfig can be overridden, so subclasses can answer names that were never stored.
        return readConfig(setting.trim());
    }

    /** The value of a setting read through config; "" when it is not set. */
    protected String readConfig(String name) throws RSBException {
        return getConfig(name);
    }

    /** A stored setting's value, or "". */
    protected String getConfig(String name) {
        // Lowercasing here matches the way config stores names, so a lookup with any case finds
        // the setting.
        String v = configs.get(name.toLowerCase(Locale.ROOT));
        return v == null ? "" : v;
    }

    /** The HTTP settings the request is sent with (proxy, firewall, server). */
    public HttpRequestSettings getConnectionSettings() {
        return connectionSettings;
    }

    public void setConnectionSettings(HttpRequestSettings settings) {
        // A null is replaced with empty settings, so send never reads from a null base.
        this.connectionSettings = settings == null ? new HttpRequestSettings() : settings;
    }

    /** The scheme and host of the site URL, for example https://contoso.sharepoint.com; "" when unknown. */
    public String getServer() {
        // The site URL wins over the plain URL, as in getUrl.
        String u = StringUtil.isNullOrEmpty(siteUrl) ? url : siteUrl;
        if (StringUtil.isNullOrEmpty(u)) {
            return "";
        }
        try {
            java.net.URI uri = java.net.URI.create(u.trim());
            return uri.getScheme() == null || uri.getRawAuthority() == null ? "" : uri.getScheme() + "://" + uri.getRawAuthority();
        } catch (IllegalArgumentException ex) {
            return "";
        }
    }

    /** Whether the request goes to a subsite of the site URL (the _subsite input); site requests do not. */
    public boolean usesSubsite() {
        return false;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return StringUtil.isNullOrEmpty(siteUrl) ? url : siteUrl;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void setTimeout(int seconds) {
        this.timeout = seconds;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /** 0 Basic, 1 Digest, 2 proprietary, 3 none, 4 NTLM, 5 Negotiate, 7 SharePoint Online. */
    public void setAuthScheme(int scheme) {
        this.authScheme = scheme;
    }

    public int getAuthScheme() {
        return authScheme;
    }

    /**
     * Sends a request with the request's HTTP settings (its proxy and firewall, the timeout) and
     * returns the answer; a redirect is not followed, so the cookies it sets are kept.
     */
    Response send(String method, String target, String contentType, String body) throws RSBException {
        return send(connectionSettings, timeout, method, target, contentType, body);
    }

    static Response send(HttpRequestSettings base, int timeout, String method, String target, String contentType, String body)
            throws RSBException {
        // A fresh copy is built because the URL, timeout, redirect limit and content type set
        // below are per request; the caller's settings are only read.
        HttpRequestSettings s = new HttpRequestSettings();
        s.setTransport(base.getTransport());
        s.setProxyServer(base.getProxyServer());
        s.setProxyPort(base.getProxyPort());
        s.setProxyUser(base.getProxyUser());
        s.setProxyPassword(base.getProxyPassword());
        s.setFirewallType(base.getFirewallType());
        s.setFirewallServer(base.getFirewallServer());
        s.setFirewallPort(base.getFirewallPort());
        s.setFirewallUser(base.getFirewallUser());
        s.setFirewallPassword(base.getFirewallPassword());
        s.setSslCert(base.getSslCert());
        // A timeout of zero or less falls back to 60 seconds.
        s.setTimeout(timeout > 0 ? timeout : 60);
        s.setUrl(target);
        // With no redirects allowed, the status of a redirect is its 3xx code.
        s.setMaxRedirects(0);
        if (!StringUtil.isNullOrEmpty(contentType)) {
            s.setContentType(contentType);
        }
        HttpExchange exchange = new HttpExchange(s, true);
        HttpExecutor executor = new HttpExecutor();
        Response r = new Response();
        try {
            if (body != null) {
                exchange.setBody(body);
            }
            r.text = executor.execute(exchange, method);
        } catch (RSBException ex) {
            // A redirect is an answer here, and a refusal keeps its body (a SOAP fault) for the
            // caller; only a request that got no answer fails here.
            if (exchange.getStatusCode() == 0) {
                throw ex;
            }
            // An answer did arrive (the status is not 0), so the error body becomes the text, or
            // "" when there is none.
            r.text = StringUtil.defaultIfEmpty(executor.readErrorBody(), "");
        } finally {
            // The exchange is closed on every path, including the rethrow above.
            exchange.close();
        }
        r.status = exchange.getStatusCode();
        // The cookies are copied into a table of the response's own.
        r.cookies = new Hashtable<String, String>(exchange.getCookies());
        return r;
    }

    /** An answer: its status, text and the cookies it set. */
    static class Response {
        int status;
        String text;
        Hashtable<String, String> cookies;

        /** The cookies as a Cookie header value ("a=1; b=2"). */
        String cookieHeader() {
            StringBuilder sb = new StringBuilder();
            // Hashtable order is not defined, so the cookies can appear in any order. No cookies
            // give "".
            for (java.util.Map.Entry<String, String> c : cookies.entrySet()) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(c.getKey()).append('=').append(c.getValue());
            }
            return sb.toString();
        }
    }
}
