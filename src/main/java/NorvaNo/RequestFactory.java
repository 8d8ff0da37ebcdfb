package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * The requests of the Google Drive API (v3): the URL is the API base and the query
 * ("/files?..."), with the request item's settings and its OAuth token as a Bearer authorization.
 * The base is https://www.googleapis.com/drive/v3 unless StorageBaseURL names another.
 */
public final class RequestFactory {
    static final String DRIVE_API = "https://www.googleapis.com/drive/v3";

    private RequestFactory() {
    }

    /** The API base: StorageBaseURL (without its trailing "/") or the Drive API. */
    public static String baseUrl(RSBItem item) throws RSBException {
        String base = item == null ? null : item.getAttr("StorageBaseURL");
        if (StringUtil.isNullOrEmpty(base)) {
            return DRIVE_API;
        }
        // Only one trailing "/" is dropped, so the query, which starts with "/", does not double
        // it.
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    public static HttpRequestSettings create(ConnectionConfig connection, String query, RSBItem item) throws RSBException {
        HttpRequestSettings settings = new HttpRequestSettings(item, connection.getTransport());
        settings.setUrl(baseUrl(item) + query);
        settings.setAccept("application/json");
        // The item's token attribute comes before the connection's OAuthAccessToken.
        String token = StringUtil.firstNonEmpty(item.getAttr("token"), connection.getProperty("OAuthAccessToken"));
        // An Authorization already set on the settings is kept. The Bearer header is added only
        // when none is set.
        if (!StringUtil.isNullOrEmpty(token) && StringUtil.isNullOrEmpty(settings.getAuthorization())) {
            settings.setAuthorization("Bearer " + token);
        }
        return settings;
    }
}
