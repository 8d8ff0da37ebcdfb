package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Tells which source ({@link DriverType}) a URI points at, by its scheme: a path without scheme
 * is LOCAL, file:// is FILE, http:// and https:// are HTTP and HTTPS, and the storage schemes
 * (s3://, azureblob://, gdrive://, sftp:// ...) name their services. An unknown scheme is
 * UNRESOLVED.
 */
public final class UriParser {
    private UriParser() {
    }

    /** The source of the URI; empty or null is UNRESOLVED. The connection is not needed yet. */
    public static DriverType resolve(String uri, ConnectionBase connection) {
        if (uri == null || uri.trim().length() == 0) {
            return DriverTypes.UNRESOLVED;
        }
        String u = uri.trim();
        // The first type in DriverTypes.ALL that matches wins, so that list's order decides
        // between overlapping schemes.
        for (DriverType t : DriverTypes.ALL) {
            if (t.matches(u)) {
                return t;
            }
        }
        int s = u.indexOf("://");
        // a scheme of one letter is a Windows drive ("C://data")
        if (s > 1 && u.substring(0, s).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            return DriverTypes.UNRESOLVED;
        }
        return DriverTypes.LOCAL;
    }

    /** Same as {@link #resolve(String, ConnectionBase)}. */
    public static DriverType parse(String uri, Connection2 connection) {
        return resolve(uri, connection);
    }

    /**
     * Checks a URI before an item is set up for it: a URI of a storage service must name its
     * bucket, container or server ("s3://bucket/path"). The item is left as it is.
     */
    public static void prepareItem(ConnectionBase connection, RSBItem item, String uri) throws RSBException {
        if (uri == null || uri.trim().length() == 0) {
            return;
        }
        DriverType type = resolve(uri, connection);
        // Only remote types that are not file-only are checked. Local paths and unknown schemes
        // pass unchecked.
        if (type == DriverTypes.UNRESOLVED || !type.isRemote() || type.isFileOnly()) {
            return;
        }
        // The trimmed URI is parsed, as in resolve.
        String host = type.parseUri(uri.trim()).get("host");
        // The listed services are exempt and may pass without a host.
        if (StringUtil.isNullOrEmpty(host) && type != DriverTypes.SHAREPOINT && type != DriverTypes.GOOGLE_DRIVE
                && type != DriverTypes.ONEDRIVE && type != DriverTypes.BOX && type != DriverTypes.DROPBOX) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683,
                    "The URI " + uri + " does not name the bucket, container or server of its " + type.getName() + " storage."));
        }
    }
}
