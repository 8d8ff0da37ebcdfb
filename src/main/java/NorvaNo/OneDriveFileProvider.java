/*
 * Browses and downloads files over the Graph drive REST API: it reports whether a path is a file
 * or folder, lists a folder by following paged responses, and streams file content into the
 * supplied ExecuteRequest; upload is rejected. Every request URL starts from getBaseUrl, which
 * resolves once per cache either the user's drive, a SharePoint site's default drive, or a named
 * drive of that site, and may switch customDrive on. Each caller calls getBaseUrl before building
 * a PathSplitter so the split uses the updated flag. JSON pages are handed to fetchPage, whose row
 * handlers collect sites, drives or folder entries.
 */
package NorvaNo;

import java.io.InputStream;
import java.net.URISyntaxException;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

public class OneDriveFileProvider implements Result2 {

    /**
     * The connection may be null in the constructor; the request methods all dereference it.
     */
    private final QueryExecutor2 connection;
    private final ExecuteRequest output;
    /**
     * Holds only the most recent session started by getItemType or download, which is what cancel
     * and close reach; fetchPage uses its own local session.
     */
    private RestSession session;
    private final String apiBaseUrl;
    /**
     * When true, the first path segment names a drive and only the rest is looked up inside it.
     */
    private boolean customDrive;


    public OneDriveFileProvider(QueryExecutor2 connection, ExecuteRequest output) throws RSBException {
        this.connection = connection;
        this.output = output;
        String env = null;
        if (this.connection != null) {
            // Load configuration attributes
            env = connection.getConnectionSetting("AzureEnvironment");
            // Set error message and code paths
            String[] messagePaths = {"/json/error/message"};
            String[] codePaths = {"/json/error/code"};
            // Tells the item where to find the message and code in JSON error bodies.
            StringUtil.applyErrorPaths(this.connection.getItem(), messagePaths, codePaths);
            // Fetch cached state
            customDrive = StringUtil.parseBoolean((String) ConfigParser.getConfig(this.connection.getConnection().getObjectStore(), "SharepointBaseUrlPointsToCustomDrive"), false);
        }
        // Initialize endpoints
        if (StringUtil.isEmpty(env)) {
            // A missing or empty AzureEnvironment falls back to the GLOBAL endpoints.
            env = "GLOBAL";
        }
        apiBaseUrl = EndpointResolver.resolve(env);
    }


    @Override
    public EntryInfo getItemType(FileEntry entry) throws RSBException {
        HttpExecutor client;
        HttpRequestSettings settings;
        // Configure request settings
        settings = new HttpRequestSettings(connection.getItem(), connection.getSettings());
        settings.setAuthorization("Bearer " + connection.getAttr("token"));
        // Resolve base URL
        String baseUrl = getBaseUrl(entry.getPath());
        // Parse path
        PathSplitter resolver = new PathSplitter(entry.getPath(), customDrive);
        resolver.split();
        String subPath = resolver.getSubPath();
        // An empty path is the root directory
        if (StringUtil.isEmpty(subPath)) {
            // With customDrive true, a path such as Reports has no sub path, so it is the drive
            // root and no request is sent.
            return new EntryInfo(EntryInfo.EntryKind.DIRECTORY, null);
        }
        // Build drive URL
        String url = toDrivePath(subPath);
        url = baseUrl + url;
        settings.setUrl(url);
        // Execute request to determine item type
        client = new HttpExecutor();
        session = new RestSession(settings);
        session.setClient(client);
        try {
            session.execute();
        } catch (RequestFailedException e) {
            // A 404 becomes a not-found error for the path; other failures are rethrown unchanged.
            throw translateNotFound(entry.getPath(), e);
        }
        // Analyze response
        JsonPath processor = ItemHelper.createParser(client.getBody());
        String path = "/json/folder";
        // Graph items carry a folder facet only when they are folders, so its absence is reported
        // as a file.
        if (processor.hasXPath(path)) {
            return new EntryInfo(EntryInfo.EntryKind.DIRECTORY, null);
        } else {
            return new EntryInfo(EntryInfo.EntryKind.FILE, null);
        }
    }


    @Override
    public void download(FileEntry entry) throws RSBException {
        HttpRequestSettings settings;
        String baseUrl;
        String url;
        // Initialize request settings
        settings = new HttpRequestSettings(connection.getItem(), connection.getSettings());
        session = new RestSession(settings);
        // Configure authorization
        settings.setAuthorization("Bearer " + getToken());
        // Configure transfer limits
        settings.setTransferDataLimit(10000000);
        final String contentType = "application/";
        settings.setContentType(contentType);
        // Resolve endpoint
        baseUrl = getBaseUrl(entry.getPath());
        PathSplitter resolver = new PathSplitter(entry.getPath(), customDrive);
        resolver.split();
        String subPath = resolver.getSubPath();
        // The :/content suffix addresses the item's bytes; for path Documents/a.txt this yields
        // baseUrl followed by root:/a.txt:/content.
        url = toDrivePath(subPath) + ":/content";
        url = baseUrl + url;
        settings.setUrl(url);
        // Configure output stream
        if (output != null) {
            // The output receives a GET builder from these settings, and setRequest below makes
            // the session run it, so the response body goes to output.
            output.setRequestBuilder(settings.createRequestBuilder("GET"));
        }
        // Execute download
        session.setRequest(output);
        try {
            session.execute();
        } catch (RequestFailedException e) {
            throw translateNotFound(entry.getPath(), e);
        }
    }


    @Override
    public EntryCollector listChildren(FileEntry parent) throws RSBException {
        return listFolder(parent.getPath());
    }


    @Override
    public void cancel() {
        if (output != null) {
            output.cancel();
        }
        // Only a session created by getItemType or download is stored here; listing requests in
        // progress are not cancelled by this.
        if (session != null) {
            session.cancel();
        }
    }


    @Override
    public void upload(FileEntry entry, InputStream input) throws RSBException {
        throw ExceptionHelper.unsupported();
    }


    @Override
    public void close() {
        if (output != null) {
            output.close();
        }
        if (session != null) {
            session.close();
        }
    }


    public EntryCollector listFolder(String folderPath) throws RSBException {
        ItemCollector collector;
        StringBuilder url;
        url = new StringBuilder();
        String baseUrl = getBaseUrl(folderPath);
        url.append(baseUrl);
        // Parse path
        PathSplitter parser = new PathSplitter(folderPath, customDrive);
        parser.split();
        String subPath = parser.getSubPath();
        // Determine target (root or subfolder)
        if (!StringUtil.isEmpty(subPath) && !isDocumentsRoot(subPath)) {
            subPath = toDrivePath(subPath) + ":/children";
            url.append(subPath);
        } else {
            url.append("root/children");
        }
        // Each folder's children are prefixed with folderPath, and results accumulate in one
        // collector across all pages.
        collector = new ItemCollector(folderPath, connection);
        // Follow the next links until no page is left
        String nextLink = url.toString();
        // fetchPage returns the next page's URL, or an empty value on the last page, which ends
        // the loop.
        while (!StringUtil.isEmpty(nextLink)) {
            try {
                // Fetch page of results
                nextLink = fetchPage(nextLink, "/json/value", collector);
            } catch (RequestFailedException e) {
                // Translate HTTP error to domain exception
                throw translateNotFound(folderPath, e);
            }
        }
        return collector.getResults();
    }


    private boolean isDocumentsRoot(String subPath) {
        String lastPart;
        // A sub path with exactly one segment that matches Documents is treated as the root;
        // deeper paths such as Documents/x are not.
        String[] parts = StringUtil.splitPath(subPath, true, "/", true);
        if (parts.length == 1) {
            lastPart = parts[0];
            if (StringUtil.matches(lastPart, "Documents")) {
                return true;
            }
        }
        return false;
    }


    /**
     * Builds a root-relative Graph path from a slash-separated path. Segments are lower-cased,
     * empty segments are dropped, and a first segment equal to documents is skipped; each
     * remaining segment goes through StringUtil.encode. For Documents/Reports/Q1 the result is
     * root: followed by /reports and /q1 in encoded form.
     */
    private String toDrivePath(String path) {
        StringBuilder builder;
        String escapedValue;
        String[] folderSegments;
        builder = new StringBuilder();
        builder.append("root:");
        String lowerPath = path.toLowerCase();
        folderSegments = StringUtil.split(lowerPath, "/");
        for (int i = 0; i < folderSegments.length; i++) {
            // Filter empty segments
            if (!StringUtil.isEmpty(folderSegments[i])) {
                // Skip "documents" as the first segment
                if (i == 0 && folderSegments[0].equals("documents")) {
                    continue;
                }
                // Encode the segment
                escapedValue = StringUtil.encode(folderSegments[i]);
                builder.append("/");
                builder.append(escapedValue);
            }
        }
        return builder.toString();
    }


    /**
     * Works out and caches the drive root URL, which always ends in a slash. With no
     * StorageBaseURL it is the signed-in user's drive. Otherwise the site id is looked up from the
     * storage URL's host and path, then the site's drives are searched for the drive named by the
     * first segment of path. The drive chosen by the first call is cached and reused for later
     * paths.
     */
    private String getBaseUrl(String path) throws RSBException {
        StateStore store = connection.getConnection().getObjectStore();
        // Fast path outside the lock: a non-empty cached value is returned without any request.
        String baseUrl = (String) CacheHelper.get(store, "base_sp_resource_url");
        if (!StringUtil.isEmpty(baseUrl)) {
            return baseUrl;
        }
        // Only one thread per object store builds the URL; the value is checked again inside the
        // lock before any request is made.
        synchronized (store) {
            baseUrl = (String) CacheHelper.get(connection.getContext(), "base_sp_resource_url");
            if (!StringUtil.isEmpty(baseUrl)) {
                return baseUrl;
            }
            // Check storage base URL for SharePoint site
            String resourceUrl = connection.getAttr("StorageBaseURL");
            if (!StringUtil.isEmpty(resourceUrl)) {
                // Format the url to get site info
                String getSiteInfoUriFormat = apiBaseUrl + "v1.0/sites/{0}:/{1}";
                String host = StringUtil.extractHost(resourceUrl, false);
                // Everything after the host is the site path; for host H and storage path /sites/T
                // this gives sites/T, and the lookup URL becomes apiBaseUrl plus
                // v1.0/sites/H:/sites/T.
                String sitePath = resourceUrl.substring(resourceUrl.indexOf(host) + host.length());
                if (sitePath.startsWith("/")) {
                    sitePath = sitePath.substring(1);
                }
                String getSiteInfoUrl = StringUtil.format(getSiteInfoUriFormat, new String[]{host, sitePath});
                // Fetch the site id
                SiteIdResolver siteIdResolver = new SiteIdResolver();
                // The item path /json/ hands the whole response body to the resolver as one row,
                // whose id is the site id.
                fetchPage(getSiteInfoUrl, "/json/", siteIdResolver);
                if (StringUtil.isEmpty(siteIdResolver.getSiteId())) {
                    throw ExceptionHelper.create("Internal error. Unable to find Site Id", new Object[0]);
                }
                // Get the drives
                String sitesUrl = apiBaseUrl + "v1.0/sites/" + siteIdResolver.getSiteId()
                        + "/drives/";
                // Always splits with a drive segment here, whatever customDrive is, because the
                // first segment is what names the drive.
                PathSplitter resolver = new PathSplitter(path, true);
                resolver.split();
                String drive = resolver.getDrive();
                DriveResolver driveResolver = new DriveResolver(drive);
                fetchPage(sitesUrl, "/json/value", driveResolver);
                if (!StringUtil.isEmpty(driveResolver.getDriveId())) {
                    baseUrl = sitesUrl + driveResolver.getDriveId() + "/";
                    customDrive = true;
                    // Stores the flag so that later providers read it in their constructors and
                    // split paths with a drive segment.
                    ConfigParser.setConfig(connection.getConnection().getObjectStore(), "SharepointBaseUrlPointsToCustomDrive", "true");
                } else {
                    // use default drive
                    baseUrl = apiBaseUrl + "v1.0/sites/" + siteIdResolver.getSiteId()
                            + "/drive/";
                }
            } else {
                baseUrl = apiBaseUrl + "v1.0/drive/";
            }
            // Cached under the same key that the fast path reads, so later calls skip all site and
            // drive requests.
            CacheHelper.put(connection.getContext(), "base_sp_resource_url", baseUrl);
            return baseUrl;
        }
    }


    private String getToken() throws RSBException {
        String token = connection.getAttr("token");
        if (StringUtil.isEmpty(token)) {
            // An empty token fails before any request is built.
            throw ExceptionHelper.missingToken();
        }
        return token;
    }


    /**
     * Sends a JSON GET with the bearer token and feeds the response to a JsonPageReader. Each
     * element found at itemPath is passed to rowCallback, and the value at odata.nextLink is
     * returned for paging. Request failures propagate to the caller as RequestFailedException.
     */
    private String fetchPage(String url, String itemPath, RowHandler rowCallback) throws RSBException {
        // Create request
        HttpRequestSettings settings = new HttpRequestSettings(connection.getItem(), connection.getSettings());
        settings.setUrl(url);
        settings.setAuthorization("Bearer " + getToken());
        settings.setAccept("application/json");
        settings.setContentType("application/json");
        HttpExecutor client = new HttpExecutor();
        RestSession session = new RestSession(settings);
        // Execute request
        String response = client.execute(session, "GET");
        // Read response to get nextLink field
        JsonPageReader reader = new JsonPageReader(connection.getContext());
        // Only used when pagination response
        reader.setNextLinkPath("/json/[@odata.nextLink]");
        reader.setRawMode(false);
        // A path within the pages that corresponds to items
        reader.setItemPath(itemPath);
        reader.setRowHandler(rowCallback);
        reader.setResponse(response);
        return reader.read();
    }


    private static RequestFailedException translateNotFound(String path, RequestFailedException e) {
        // Only the error code 404 is mapped; every other code keeps its original exception.
        if ("404".equals(ExceptionHelper.getErrorCode(e))) {
            return ExceptionHelper.notFound(path, e);
        }
        return e;
    }


    /**
     * Supplies the Microsoft Graph OAuth settings.
     */
    class GraphAuthConfig extends OAuthSettings {

        private final RSBItem item;


        public GraphAuthConfig(RSBItem item) {
            this.item = item;
        }


        @Override
        public RSBItem buildItem(RSBContext context) throws RSBException {
            RSBItem result = createItem(context, item);
            // The built item is a fresh copy of the stored input item with UseCDataCallback forced
            // to true.
            result.setAttr("UseCDataCallback", Boolean.toString(true));
            return result;
        }


        @Override
        public String getUrl() {
            return "https://graph.microsoft.com/";
        }


        @Override
        public String getClientId() {
            return "w4ser4Iv0so8ij2rLG8UnhkIgTMLpwK0g3la2xtykUlMVhzsCuYzjuUIlkkOi3eh";
        }


        @Override
        public String getClientSecret() {
            return "6XlSg7Vb5EOUp09GxgMLF/LArIpXHF+M4sRCU07HqK6qMRfVsG9X5tunq0uPofjU";
        }
    }


    /**
     * Runs the OAuth lookup operation with the Graph settings.
     */
    public class ItemLookupAction extends OAuthLookupOperation {
        @Override
        public void exec(RSBContext context) throws RSBException {
            // Copies the caller's input attributes into a new item so the Graph settings work on
            // their own copy.
            RSBItem in = context.createItem();
            StringUtil.copyItem(context.getInputItem(), in, false);
            runOAuth(context, new GraphAuthConfig(in));
        }
    }


    /**
     * Runs the OAuth create operation with the Graph settings.
     */
    public class ItemCreateAction extends OAuthCreateOperation {
        @Override
        public void exec(RSBContext context) throws RSBException {
            // Same copying as the lookup action, feeding the create operation instead.
            RSBItem in = context.createItem();
            StringUtil.copyItem(context.getInputItem(), in, false);
            runOAuth(context, new GraphAuthConfig(in));
        }
    }


    class PathSplitter {
        private String drive;
        private String subPath;
        private final String input;
        private final boolean hasSubPath;
        private char separator = '/';


        public PathSplitter(String input, boolean hasSubPath) {
            drive = "";
            subPath = "";
            this.input = input;
            this.hasSubPath = hasSubPath;
        }


        public String getDrive() {
            return drive;
        }


        public String getSubPath() {
            return subPath;
        }


        /**
         * With hasSubPath true, text before the first slash is the drive and the rest is the sub
         * path: Team Docs/a/b.txt gives drive Team Docs and sub path a/b.txt, while Team Docs
         * alone gives that drive and an empty sub path. With false, the whole input is the sub
         * path.
         */
        public PathSplitter split() {
            if (hasSubPath) {
                if (input.indexOf(separator) != -1) {
                    drive = input.substring(0, input.indexOf(separator));
                    subPath = input.substring(input.indexOf(separator) + 1);
                } else {
                    drive = input;
                }
            } else {
                subPath = input;
            }
            return this;
        }
    }


    class DriveResolver implements RowHandler {

        private String driveId;
        private final String driveName;


        public DriveResolver(String driveName) {
            this.driveName = driveName;
        }


        public String getDriveId() {
            return driveId;
        }


        @Override
        public void onRow(RSBContext context) throws RSBException {
            // The first matching drive wins; later rows are ignored.
            if (driveId != null) {
                return;
            }
            // A drive matches either by its name or, failing that, by the last segment of its
            // webUrl path, so a webUrl path ending in /sites/T/Reports matches driveName Reports.
            if (StringUtil.matches(context.getOutputItem().getAttr("name"), driveName)) {
                driveId = context.getOutputItem().getAttr("id");
            } else {
                String webUrl = context.getOutputItem().getAttr("webUrl");
                String urlPath;
                try {
                    urlPath = new UrlUtils(webUrl).getPath();
                } catch (URISyntaxException e) {
                    // Skip items whose web URL cannot be parsed
                    return;
                }
                // The last path segment is the drive name
                String[] parts = StringUtil.split(urlPath, "/");
                // Rows whose webUrl has no usable last segment are skipped rather than failing the
                // listing.
                if (parts == null || parts.length == 0) {
                    return;
                }
                String test = parts[parts.length - 1];
                if (StringUtil.isEmpty(test)) {
                    return;
                }
                // compare the names
                if (StringUtil.matches(test, driveName)) {
                    driveId = context.getOutputItem().getAttr("id");
                }
            }
        }
    }


    class ItemCollector implements RowHandler {

        private final DriverType config;
        private String path;
        private final EntryCollector consumer;


        public EntryCollector getResults() {
            return consumer;
        }


        public ItemCollector(String folderPath, QueryExecutor2 connection) throws RSBException {
            path = "";
            config = connection.getDriverType();
            consumer = PathNormalizer.create(connection);
            // A non-empty folderPath gets a trailing slash, so Docs and child a.txt give
            // Docs/a.txt; an empty folderPath leaves child paths as bare names.
            if (!StringUtil.isEmpty(folderPath)) {
                // Used as a prefix during item mapping
                this.path = folderPath;
                // trailing slash?
                if (!this.path.endsWith("/")) {
                    this.path = this.path + "/";
                }
            }
        }


        @Override
        public void onRow(RSBContext context) throws RSBException {
            RSBItem item = context.getOutputItem();
            String name = item.getAttr("name");
            String itemPath = path + name;
            // A missing size becomes -1 through the default passed to toLong.
            long size = StringUtil.toLong(item.getAttr("size"), -1);
            // Without a child count the item is a file
            boolean isFile = StringUtil.isEmpty(item.getAttr("folder.childCount"));
            long time = -1;
            String value = item.getAttr("lastmodifieddatetime");
            if (!StringUtil.isEmpty(value)) {
                // Converted to epoch milliseconds; the time stays -1 when the attribute is absent.
                time = Clock.parse(value).getTimeInMillis();
            }
            consumer.add(new FileEntry(config, itemPath, name, isFile, size, time));
        }
    }


    class SiteIdResolver implements RowHandler {
        private String siteId;


        private SiteIdResolver() {
        }


        public String getSiteId() {
            return siteId;
        }


        @Override
        public void onRow(RSBContext context) throws RSBException {
            // Overwritten on every row, so the last row's id is the one kept.
            siteId = context.getOutputItem().getAttr("id");
        }
    }
}
