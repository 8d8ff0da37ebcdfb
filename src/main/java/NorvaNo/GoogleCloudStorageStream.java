/*
 * Reads Google Cloud Storage objects for the Result2 file interface through plain HTTP calls.
 * base() builds the URL of the bucket's object collection, open() makes a RestSession for one
 * request, and listPage() fetches one delimited listing, which getItemType and listChildren read.
 * Each open() replaces the session field, so cancel() and close() reach only the most recent
 * request. Writing is refused.
 */
package NorvaNo;

import java.io.InputStream;

import rssbus.RSBException;

/**
 * Google Cloud Storage (gs://bucket/key) as a {@link Result2}, through its JSON API (objects
 * list with prefix and "/" delimiter, paged by nextPageToken; media download) at
 * https://storage.googleapis.com unless StorageBaseURL names another endpoint. The OAuth token of
 * the request (or the connection's Google credentials) authorizes it.
 */
public class GoogleCloudStorageStream implements Result2 {
    /**
     * Default endpoint; the StorageBaseURL attribute replaces it when set.
     */
    static final String API = "https://storage.googleapis.com";

    private final QueryExecutor2 context;
    private final ExecuteRequest request;
    private final String bucket;
    /**
     * The session of the latest open(); it stays null until the first request.
     */
    private RestSession session;

    public GoogleCloudStorageStream(QueryExecutor2 context, ExecuteRequest request) {
        this.context = context;
        this.request = request;
        this.bucket = context.getProperty("bucket");
    }

    private String base() throws RSBException {
        String base = StringUtil.firstNonEmpty(context.getAttr("StorageBaseURL"), API);
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + "/storage/v1/b/" + CloudUriHelper.query(bucket) + "/o";
    }

    private RestSession open(String url) throws RSBException {
        HttpRequestSettings settings = new HttpRequestSettings(context.getItem(), context.getSettings());
        settings.setUrl(url);
        settings.setAccept("application/json");
        String token = context.getAttr("token");
        // The token becomes a Bearer header only when the settings carry no Authorization of their
        // own, so a configured credential wins over the request's token.
        if (!StringUtil.isNullOrEmpty(token) && StringUtil.isNullOrEmpty(settings.getAuthorization())) {
            settings.setAuthorization("Bearer " + token);
        }
        session = new RestSession(settings);
        return session;
    }

    private String where(String key) {
        return "gs://" + bucket + "/" + key;
    }

    /** One page of the listing of the prefix. */
    private JsonPath.Node listPage(String prefix, String token) throws RSBException {
        // The delimiter is "/" URL-encoded, so the listing puts objects directly under the prefix
        // in items and folds deeper levels into prefixes; pageToken is added only for later pages.
        String url = base() + "?delimiter=%2F&prefix=" + CloudUriHelper.query(prefix) + (token == null ? "" : "&pageToken=" + CloudUriHelper.query(token));
        HttpExecutor client = new HttpExecutor();
        try {
            client.execute(open(url), "GET");
        } catch (RequestFailedException e) {
            if ("404".equals(ExceptionHelper.getErrorCode(e))) {
                throw ExceptionHelper.notFound(where(prefix), e);
            }
            throw e;
        }
        JsonPath doc = new JsonPath();
        // The body is parsed leniently; callers read items, prefixes and nextPageToken from the
        // returned root.
        doc.setLenient(true);
        doc.setInput(client.getBody());
        doc.parse();
        return doc.getRoot();
    }

    private static String member(JsonPath.Node node, String name) {
        // Null when the node or the member is missing, so callers need no separate check for
        // absent fields such as size.
        JsonPath.Node c = node == null ? null : node.child(name);
        return c == null ? null : c.text;
    }

    @Override
    public EntryInfo getItemType(FileEntry entry) throws RSBException {
        String key = CloudUriHelper.trimPath(entry.getPath());
        // An empty key is the bucket root, a directory, and needs no request.
        if (key.isEmpty()) {
            return new EntryInfo(EntryInfo.EntryKind.DIRECTORY, null);
        }
        // Lists with the key itself as prefix and reads the first page. An object named exactly as
        // the key means a file, e.g. key "docs/a.txt" matching item "docs/a.txt". A prefix equal
        // to the key plus "/", e.g. "docs/" for key "docs", means a directory. If neither matches,
        // the result is not found.
        JsonPath.Node page = listPage(key, null);
        JsonPath.Node items = page.child("items");
        if (items != null) {
            for (JsonPath.Node item : items.children) {
                if (key.equals(member(item, "name"))) {
                    return new EntryInfo(EntryInfo.EntryKind.FILE, null);
                }
            }
        }
        JsonPath.Node prefixes = page.child("prefixes");
        if (prefixes != null) {
            for (JsonPath.Node p : prefixes.children) {
                if ((key + "/").equals(p.text)) {
                    return new EntryInfo(EntryInfo.EntryKind.DIRECTORY, null);
                }
            }
        }
        throw ExceptionHelper.notFound(where(key), null);
    }

    @Override
    public void download(FileEntry entry) throws RSBException {
        String key = CloudUriHelper.trimPath(entry.getPath());
        // The encoded key goes into the object URL, and alt=media asks for the object's bytes
        // rather than its JSON metadata; the session is given the request before it runs.
        RestSession s = open(base() + "/" + CloudUriHelper.query(key) + "?alt=media");
        s.setRequest(request);
        try {
            s.execute("GET");
        } catch (RequestFailedException e) {
            if ("404".equals(ExceptionHelper.getErrorCode(e))) {
                throw ExceptionHelper.notFound(where(key), e);
            }
            throw e;
        }
    }

    @Override
    public EntryCollector listChildren(FileEntry parent) throws RSBException {
        String dir = CloudUriHelper.trimPath(parent.getPath());
        // The root lists with an empty prefix; folder "docs" lists "docs/", so a sibling such as
        // "docsX" is not included.
        String prefix = dir.isEmpty() ? "" : dir + "/";
        EntryCollector result = new EntryCollector();
        String token = null;
        do {
            JsonPath.Node page = listPage(prefix, token);
            JsonPath.Node items = page.child("items");
            if (items != null) {
                for (JsonPath.Node item : items.children) {
                    String name = member(item, "name");
                    // Skips the object whose name is the prefix itself, the folder's own
                    // placeholder, which would otherwise list the folder as its own child.
                    if (prefix.equals(name)) {
                        continue;
                    }
                    // Items become file entries carrying the full object name, the size and the
                    // update time.
                    result.add(new FileEntry(parent.getFileSystem(), name, null, true,
                            CloudUriHelper.number(member(item, "size")), CloudUriHelper.time(member(item, "updated"))));
                }
            }
            JsonPath.Node prefixes = page.child("prefixes");
            if (prefixes != null) {
                for (JsonPath.Node p : prefixes.children) {
                    // Each common prefix becomes a directory entry.
                    result.add(new FileEntry(parent.getFileSystem(), CloudUriHelper.trimPath(p.text), false));
                }
            }
            token = member(page, "nextPageToken");
        } while (!StringUtil.isNullOrEmpty(token));
        return result;
    }

    @Override
    public void upload(FileEntry entry, InputStream input) throws RSBException {
        throw ExceptionHelper.create("Writing files to Google Cloud Storage is not supported by this driver.");
    }

    @Override
    public void cancel() {
        // Cancels the request first, then the latest session if any request has been opened.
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
