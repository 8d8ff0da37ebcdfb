/*
 * Reads Azure Files shares for the driver's file operations. listChildren and getItemType both
 * page through directory listings via list, download sends the file into the query's request, and
 * upload always fails. Every HTTP call goes through open, which builds new request settings for
 * the URL, picks one authorization and stores the session it made. cancel and close therefore
 * reach only the most recent session. base supplies the endpoint that every URL starts from.
 */
package NorvaNo;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Element;

import rssbus.RSBException;

/**
 * Azure Files (azurefile://share/dir/file) as a {@link Result2}, through the File service REST
 * API (directory listings paged by NextMarker, file download) of the account's endpoint
 * (https://account.file.core.windows.net, by AzureStorageAccount and AzureEnvironment) or the one
 * StorageBaseURL names. Requests carry the shared access signature (AzureSharedAccessSignature),
 * or are signed with the account key (AzureAccessKey, Shared Key), or carry the connection's
 * Azure AD token.
 */
public class AzureFileStream implements Result2 {
    /**
     * Sent as x-ms-version on every request and also written into the Shared Key string, so the
     * header and the signature change together.
     */
    static final String VERSION = "2020-10-02";

    private final QueryExecutor2 context;
    private final ExecuteRequest request;
    private RestSession session;

    public AzureFileStream(QueryExecutor2 context, ExecuteRequest request) {
        this.context = context;
        this.request = request;
    }

    /**
     * Request attribute first, connection setting second. The result serves both the default
     * endpoint and the account name in the SharedKey header and signed resource.
     */
    private String account() throws RSBException {
        return StringUtil.firstNonEmpty(context.getAttr("AzureStorageAccount"), context.getConnectionSetting("AzureStorageAccount"));
    }

    private String base() throws RSBException {
        String base = context.getAttr("StorageBaseURL");
        if (StringUtil.isNullOrEmpty(base)) {
            String account = account();
            if (StringUtil.isNullOrEmpty(account)) {
                throw ExceptionHelper.create("The AzureStorageAccount connection property is required for connecting to Azure Files.");
            }
            base = "https://" + account + ".file." + AzureDomains.suffixFor(context.getConnectionSetting("AzureEnvironment"));
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * The three authorizations are checked in order and never combined. A non-empty SAS goes on
     * the query (its leading "?" stripped, "&" used when a query exists) and no Authorization is
     * set. Only without a SAS does the account key give a SharedKey header, and only without both
     * are the cloud credential headers added.
     */
    private RestSession open(String url) throws RSBException {
        String sas = StringUtil.firstNonEmpty(context.getAttr("AzureSharedAccessSignature"), context.getConnectionSetting("AzureSharedAccessSignature"));
        if (!StringUtil.isNullOrEmpty(sas)) {
            url = url + (url.contains("?") ? "&" : "?") + (sas.startsWith("?") ? sas.substring(1) : sas);
        }
        HttpRequestSettings settings = new HttpRequestSettings(context.getItem(), context.getSettings());
        settings.setUrl(url);
        // Formatted once and passed to sharedKey so that the header and the signed string hold the
        // same value.
        String date = java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC));
        settings.setHeader("x-ms-date", date);
        settings.setHeader("x-ms-version", VERSION);
        String key = StringUtil.firstNonEmpty(context.getAttr("AzureAccessKey"), context.getConnectionSetting("AzureAccessKey"));
        if (StringUtil.isNullOrEmpty(sas) && !StringUtil.isNullOrEmpty(key)) {
            settings.setAuthorization("SharedKey " + account() + ":" + sharedKey(key, url, date));
        } else if (StringUtil.isNullOrEmpty(sas)) {
            for (Map.Entry<String, String> h : CloudCredentials.requestHeaders(context.getSettings(), "GET", url, null).entrySet()) {
                settings.setHeader(h.getKey(), h.getValue());
            }
        }
        session = new RestSession(settings);
        return session;
    }

    // Shared Key: HMAC-SHA256 of the verb, the empty standard headers, the x-ms headers and the
    // account's resource with its query parameters.
    private String sharedKey(String key, String url, String date) throws RSBException {
        // Query names are decoded, lowercased and sorted by the TreeMap, and a repeated name has
        // its values joined with commas. For account acct and
        // ".../share/dir?restype=directory&comp=list", the resource is "/acct/share/dir", then
        // "\ncomp:list", then "\nrestype:directory".
        URI uri = URI.create(url);
        StringBuilder resource = new StringBuilder("/").append(account()).append(uri.getRawPath());
        TreeMap<String, String> params = new TreeMap<String, String>();
        if (uri.getRawQuery() != null) {
            for (String p : uri.getRawQuery().split("&")) {
                int eq = p.indexOf('=');
                String name = java.net.URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8).toLowerCase();
                String value = eq < 0 ? "" : java.net.URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8);
                params.merge(name, value, (a, b) -> a + "," + b);
            }
        }
        for (Map.Entry<String, String> p : params.entrySet()) {
            resource.append('\n').append(p.getKey()).append(':').append(p.getValue());
        }
        // GET is followed by twelve newlines: one ends the verb and eleven stand for empty
        // standard header fields. The two x-ms headers follow in name order, then the resource.
        String toSign = "GET\n\n\n\n\n\n\n\n\n\n\n\n" + "x-ms-date:" + date + "\nx-ms-version:" + VERSION + "\n" + resource;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is Base64-decoded first; a malformed key is caught below and reported as a
            // DATA_SOURCE error.
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(key), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw ExceptionHelper.wrapException(e, new ErrorDetail(ErrorCategory.DATA_SOURCE, "Unable to sign the request with the AzureAccessKey: " + StringUtil.getErrorMessage(e)));
        }
    }

    private String where(String path) {
        return "azurefile://" + path;
    }

    private String get(String url, String path) throws RSBException {
        HttpExecutor client = new HttpExecutor();
        try {
            client.execute(open(url), "GET");
        } catch (RequestFailedException e) {
            if ("404".equals(ExceptionHelper.getErrorCode(e))) {
                throw ExceptionHelper.notFound(where(path), e);
            }
            throw e;
        }
        return client.getBody();
    }

    @Override
    public EntryInfo getItemType(FileEntry entry) throws RSBException {
        // A trimmed path without a slash is a share and is answered without a request.
        String path = CloudUriHelper.trimPath(entry.getPath());
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            // the share itself
            return new EntryInfo(EntryInfo.EntryKind.DIRECTORY, null);
        }
        String name = path.substring(slash + 1);
        // The type is found by listing the parent and matching the last segment exactly, case
        // included; "share/dir/a.txt" lists "share/dir" and looks for "a.txt".
        for (FileEntry e : list(path.substring(0, slash), entry.getFileSystem())) {
            if (e.getName().equals(name)) {
                return new EntryInfo(e.isFile() ? EntryInfo.EntryKind.FILE : EntryInfo.EntryKind.DIRECTORY, null);
            }
        }
        throw ExceptionHelper.notFound(where(path), null);
    }

    @Override
    public void download(FileEntry entry) throws RSBException {
        String path = CloudUriHelper.trimPath(entry.getPath());
        RestSession s = open(base() + "/" + CloudUriHelper.encodePath(path));
        s.setRequest(request);
        try {
            s.execute("GET");
        } catch (RequestFailedException e) {
            if ("404".equals(ExceptionHelper.getErrorCode(e))) {
                throw ExceptionHelper.notFound(where(path), e);
            }
            throw e;
        }
    }

    @Override
    public EntryCollector listChildren(FileEntry parent) throws RSBException {
        return list(CloudUriHelper.trimPath(parent.getPath()), parent.getFileSystem());
    }

    /**
     * The do-while sends at least one request. Each NextMarker is sent back URL-encoded as marker,
     * and a missing or empty one ends the paging. Within each Entries element, files (sized by
     * Content-Length) are added before directories, and every child path is dir, "/", name.
     */
    private EntryCollector list(String dir, DriverType type) throws RSBException {
        EntryCollector result = new EntryCollector();
        String marker = null;
        do {
            String url = base() + "/" + CloudUriHelper.encodePath(dir) + "?restype=directory&comp=list"
                    + (marker == null ? "" : "&marker=" + CloudUriHelper.query(marker));
            Element root = CloudUriHelper.parseXml(get(url, dir)).getDocumentElement();
            for (Element entries : CloudUriHelper.children(root, "Entries")) {
                for (Element f : CloudUriHelper.children(entries, "File")) {
                    String name = CloudUriHelper.text(f, "Name");
                    result.add(new FileEntry(type, dir + "/" + name, name, true, CloudUriHelper.number(CloudUriHelper.text(f, "Content-Length"))));
                }
                for (Element d : CloudUriHelper.children(entries, "Directory")) {
                    String name = CloudUriHelper.text(d, "Name");
                    result.add(new FileEntry(type, dir + "/" + name, name, false));
                }
            }
            marker = CloudUriHelper.text(root, "NextMarker");
        } while (!StringUtil.isNullOrEmpty(marker));
        return result;
    }

    @Override
    public void upload(FileEntry entry, InputStream input) throws RSBException {
        throw ExceptionHelper.create("Writing files to Azure Files is not supported by this driver.");
    }

    @Override
    public void cancel() {
        // The request is cancelled even when no session has been opened yet.
        request.cancel();
        if (session != null) {
            session.cancel();
        }
    }

    @Override
    public void close() {
        if (session != null) {
            session.close();
        }
    }
}
