package NorvaNo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * A parsed URL, and the form URLs take in logs and errors (sanitizeUrl): without user
 * information, and with the values of parameters that carry secrets replaced by "********".
 */
public class UrlUtils {
    /**
     * Names must match whole, ignoring case: "Password" is masked, but "password2" and "mykey" are
     * not.
     */
    private static final String[] SENSITIVE = {"password", "passwd", "pwd", "secret", "client_secret", "token", "access_token",
            "refresh_token", "id_token", "apikey", "api_key", "key", "sig", "signature", "code", "authorization"};

    private final URI uri;

    public UrlUtils(String url) throws URISyntaxException {
        this.uri = new URI(url == null ? "" : url.trim());
    }

    /** The host name, or null for a URL without one. */
    /** The path of the URL ("/sites/team/Shared Documents"), decoded; "" for none. */
    public String getPath() {
        return uri.getPath() == null ? "" : uri.getPath();
    }

    public String getHost() {
        return uri.getHost();
    }

    /** The URL with its scheme and host in lower case, the default port dropped and "." and ".." parts resolved. */
    public String toNormalizedString() {
        URI n = uri.normalize();
        String scheme = n.getScheme() == null ? null : n.getScheme().toLowerCase(Locale.ROOT);
        String host = n.getHost() == null ? null : n.getHost().toLowerCase(Locale.ROOT);
        int port = n.getPort();
        if (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)) {
            port = -1;
        }
        StringBuilder sb = new StringBuilder();
        if (scheme != null) {
            sb.append(scheme).append("://");
        }
        // User information is kept here as written; sanitizeUrl is the form that drops it.
        if (n.getRawUserInfo() != null) {
            sb.append(n.getRawUserInfo()).append('@');
        }
        if (host != null) {
            sb.append(host);
        }
        if (port >= 0) {
            sb.append(':').append(port);
        }
        String path = n.getRawPath();
        sb.append(path == null || path.isEmpty() ? (host != null ? "/" : "") : path);
        if (n.getRawQuery() != null) {
            sb.append('?').append(n.getRawQuery());
        }
        if (n.getRawFragment() != null) {
            sb.append('#').append(n.getRawFragment());
        }
        return sb.toString();
    }

    /** The URL as it may be shown: user information dropped, secret parameter values masked. */
    public static String sanitizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String s = url;
        int scheme = s.indexOf("://");
        if (scheme > 0) {
            // Only an @ before the first /, ? or # after the scheme counts as user information. An
            // @ in the path or query is kept.
            int at = s.indexOf('@', scheme + 3);
            int hostEnd = scheme + 3;
            while (hostEnd < s.length() && "/?#".indexOf(s.charAt(hostEnd)) < 0) {
                hostEnd++;
            }
            if (at > 0 && at < hostEnd) {
                s = s.substring(0, scheme + 3) + s.substring(at + 1);
            }
        }
        int q = s.indexOf('?');
        if (q < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.substring(0, q + 1));
        // The -1 limit keeps empty trailing parts, so "a=1&" still ends with "&".
        String[] params = s.substring(q + 1).split("&", -1);
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                sb.append('&');
            }
            String p = params[i];
            int eq = p.indexOf('=');
            String name = eq < 0 ? p : p.substring(0, eq);
            // A parameter without "=" has no value to mask and is kept as written.
            if (eq >= 0 && isSensitive(name)) {
                // The name keeps its case; only the value is replaced.
                sb.append(name).append("=********");
            } else {
                sb.append(p);
            }
        }
        return sb.toString();
    }

    private static boolean isSensitive(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        for (String s : SENSITIVE) {
            if (n.equals(s)) {
                return true;
            }
        }
        return false;
    }
}
