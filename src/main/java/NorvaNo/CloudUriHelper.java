/*
 * Splits object store URIs into bucket and key properties, and reads an S3-compatible bucket over
 * REST. createReader wraps an S3Source, which builds the bucket URL either from StorageBaseURL or
 * from the driver's regional host. The source signs a GET when credentials apply and pages through
 * ListObjectsV2 XML to classify entries and list children; download sends one object GET through a
 * session that is given the request. S3Source keeps the last opened session in a field, so cancel
 * and close reach the most recent request. The static helpers trim and encode keys, parse listing
 * XML, and read numbers and times, returning -1 when a value is missing or unreadable.
 */
package NorvaNo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * URIs of object stores ("s3://bucket/dir/file", "wasabi://...", "gs://...": the bucket, then
 * the key) and the S3 API source of Amazon S3 and Wasabi.
 */
public final class CloudUriHelper {
    /**
     * Callers use only the static members; the private constructor stops them from making
     * instances.
     */
    private CloudUriHelper() {
    }

    /**
     * The properties of an object store URI: scheme, bucket (also as host), path (the key) and
     * cdata_internal_absolute_path (the key, the path of the source's entries).
     */
    public static HashMap<String, String> parseUri(String uri, String prefix) throws RSBException {
        HashMap<String, String> props = new HashMap<String, String>();
        // A null URI becomes empty, and the bucket check below then rejects it.
        String rest = uri == null ? "" : uri.trim();
        if (prefix != null && rest.regionMatches(true, 0, prefix, 0, prefix.length())) {
            rest = rest.substring(prefix.length());
        }
        int slash = rest.indexOf('/');
        String bucket = slash < 0 ? rest : rest.substring(0, slash);
        String key = slash < 0 ? "" : rest.substring(slash + 1);
        if (StringUtil.isNullOrEmpty(bucket)) {
            throw ExceptionHelper.create("The URI {0} does not name a bucket.", uri);
        }
        props.put("scheme", prefix == null ? "" : prefix.replace("://", ""));
        props.put("bucket", bucket);
        props.put("host", bucket);
        props.put("path", key);
        props.put("cdata_internal_absolute_path", key);
        return props;
    }

    /** The S3 API source of the request (Amazon S3, Wasabi), wrapped as requests use it. */
    public static Result2 createReader(QueryExecutor2 context, ExecuteRequest request) throws RSBException {
        return new ConfiguredStream(new S3Source(context, request), context);
    }

    // ------------------------------------------------------------------------------------------
    // Helpers of the REST sources

    /** The key path with its trailing "/" dropped. */
    static String trimPath(String path) {
        // Slashes are removed repeatedly from both ends, so "//a/b//" becomes "a/b" and null gives
        // "".
        String p = path == null ? "" : path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /** Each "/" separated part of the key URL-encoded. */
    static String encodePath(String key) {
        StringBuilder sb = new StringBuilder();
        // The limit -1 keeps empty parts, so "a//b/" splits into "a", "", "b", "" and every slash
        // comes back. A leading "/" gives an empty first part, which still gets its slash.
        for (String part : key.split("/", -1)) {
            if (sb.length() > 0 || key.startsWith("/")) {
                sb.append('/');
            }
            sb.append(StringUtil.urlEncode(part, true));
        }
        return sb.toString();
    }

    /**
     * A null value is encoded as the empty string.
     */
    static String query(String value) {
        return StringUtil.urlEncode(value == null ? "" : value, true);
    }

    static Document parseXml(String text) throws RSBException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            // Any DOCTYPE makes parsing fail, and that failure is reported below as a data source
            // error.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw ExceptionHelper.wrapException(e, new ErrorDetail(ErrorCategory.DATA_SOURCE, "The listing is not valid XML: " + StringUtil.getErrorMessage(e)));
        }
    }

    /** The text of the first descendant element of the name, or null. */
    static String text(Element parent, String name) {
        // getElementsByTagName searches all descendants, not only direct children, and the first
        // match in document order wins.
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    /** The direct child elements of the name. */
    static java.util.List<Element> children(Element parent, String name) {
        java.util.ArrayList<Element> result = new java.util.ArrayList<Element>();
        // Only direct children are walked here, unlike text, which searches the whole subtree.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /**
     * Empty text, or text that Clock.parse rejects, gives -1.
     */
    static long time(String value) {
        if (StringUtil.isNullOrEmpty(value)) {
            return -1;
        }
        try {
            return Clock.parse(value).getTimeInMillis();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static long number(String value) {
        try {
            // Surrounding spaces are trimmed first, so " 42 " gives 42; null or non-numeric text
            // gives -1.
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The S3 API (ListObjectsV2 and GetObject) of the endpoint StorageBaseURL names, else of
     * Amazon S3 (or Wasabi) in the region (AWSRegion, Region); virtual-hosted URLs with
     * UseVirtualHosting. Requests are signed (AWS Signature Version 4) with the connection's AWS
     * credentials when it has any.
     */
    static final class S3Source implements Result2 {
        private final QueryExecutor2 context;
        private final ExecuteRequest request;
        private final String bucket;
        private RestSession session;

        S3Source(QueryExecutor2 context, ExecuteRequest request) {
            this.context = context;
            this.request = request;
            this.bucket = context.getProperty("bucket");
        }

        private String region() throws RSBException {
            // The first non-empty of these wins: the AWSRegion attribute, then the AWSRegion
            // connection setting, then the Region attribute.
            return RegionUtils.resolve(StringUtil.firstNonEmpty(context.getAttr("AWSRegion"),
                    StringUtil.firstNonEmpty(context.getConnectionSetting("AWSRegion"), context.getAttr("Region"))));
        }

        private String bucketUrl() throws RSBException {
            String base = context.getAttr("StorageBaseURL");
            if (!StringUtil.isNullOrEmpty(base)) {
                return (base.endsWith("/") ? base : base + "/") + bucket;
            }
            String host = context.getDriverType() == DriverTypes.WASABI ? "s3." + region() + ".wasabisys.com"
                    : "s3." + region() + ".amazonaws.com";
            if (StringUtil.toBoolean(context.getAttr("UseVirtualHosting"), false)) {
                return "https://" + bucket + "." + host;
            }
            return "https://" + host + "/" + bucket;
        }

        private RestSession open(String url) throws RSBException {
            HttpRequestSettings settings = new HttpRequestSettings(context.getItem(), context.getSettings());
            settings.setUrl(url);
            // Signing happens before the session is built from the settings. Each call replaces
            // the session field, so cancel and close reach only the newest session.
            sign(settings, "GET", url);
            session = new RestSession(settings);
            return session;
        }

        private void sign(HttpRequestSettings settings, String verb, String url) throws RSBException {
            Connection2 connection = context.getConnection();
            String scheme = StringUtil.defaultIfEmpty(connection.getProperty("AuthScheme"), "");
            // Signing is skipped when there is no AWSAccessKey and AuthScheme does not begin with
            // "aws" in any case.
            if (StringUtil.isNullOrEmpty(connection.getProperty("AWSAccessKey")) && !scheme.toLowerCase(Locale.ROOT).startsWith("aws")) {
                return;
            }
            RSBItem keys = CloudCredentials.awsCredentials(context.getSettings(), connection);
            Clock now = Clock.now().toUtc();
            String amzDate = now.format("yyyyMMdd'T'HHmmss'Z'");
            // The payload hash is the SHA-256 of an empty body, because only body-less GETs are
            // signed here.
            String payloadHash = RegionUtils.hex(RegionUtils.sha256(new byte[0]));
            // These entries are the headers covered by the signature. Each one except host is also
            // set on the request, so both sides match.
            Hashtable<String, String> signed = new Hashtable<String, String>();
            signed.put("host", RegionUtils.hostOf(url));
            signed.put("x-amz-date", amzDate);
            signed.put("x-amz-content-sha256", payloadHash);
            String token = keys.getAttr("SecurityToken");
            if (!StringUtil.isNullOrEmpty(token)) {
                signed.put("x-amz-security-token", token);
                settings.setHeader("x-amz-security-token", token);
            }
            // A region carried by the credentials overrides the configured one.
            String region = StringUtil.firstNonEmpty(keys.getAttr("Region"), region());
            settings.setHeader("x-amz-date", amzDate);
            settings.setHeader("x-amz-content-sha256", payloadHash);
            settings.setAuthorization(RegionUtils.authorizationForHash("s3", keys.getAttr("AccessKey"), keys.getAttr("SecretKey"),
                    now, region, verb, url, payloadHash, signed));
        }

        private String fail(RequestFailedException e, String path) throws RSBException {
            if ("404".equals(ExceptionHelper.getErrorCode(e))) {
                throw ExceptionHelper.notFound(context.getDriverType().getPrefix() + bucket + "/" + path, e);
            }
            throw e;
        }

        /** One page of the listing of the prefix: the element of the result. */
        private Element listPage(String prefix, String token) throws RSBException {
            // The "/" delimiter folds deeper keys into CommonPrefixes, so one listing shows a
            // single level below the prefix.
            String url = bucketUrl() + "?list-type=2&delimiter=%2F&prefix=" + query(prefix)
                    + (token == null ? "" : "&continuation-token=" + query(token));
            HttpExecutor client = new HttpExecutor();
            try {
                client.execute(open(url), "GET");
            } catch (RequestFailedException e) {
                // Because fail always throws, the body is read only after a successful request.
                fail(e, prefix);
            }
            return parseXml(client.getBody()).getDocumentElement();
        }

        @Override
        public EntryInfo getItemType(FileEntry entry) throws RSBException {
            String key = trimPath(entry.getPath());
            // The bucket root is a directory without any request.
            if (key.isEmpty()) {
                return new EntryInfo(EntryInfo.EntryKind.DIRECTORY, null);
            }
            // Only the first page is checked. For key "docs", a Contents Key "docs" means a file,
            // and a CommonPrefixes Prefix "docs/" means a directory.
            Element page = listPage(key, null);
            for (Element c : children(page, "Contents")) {
                if (key.equals(text(c, "Key"))) {
                    return new EntryInfo(EntryInfo.EntryKind.FILE, null);
                }
            }
            for (Element p : children(page, "CommonPrefixes")) {
                if ((key + "/").equals(text(p, "Prefix"))) {
                    return new EntryInfo(EntryInfo.EntryKind.DIRECTORY, null);
                }
            }
            throw ExceptionHelper.notFound(context.getDriverType().getPrefix() + bucket + "/" + key, null);
        }

        @Override
        public void download(FileEntry entry) throws RSBException {
            String key = trimPath(entry.getPath());
            // The object URL is the bucket URL plus "/" plus the key with each segment encoded.
            RestSession s = open(bucketUrl() + "/" + encodePath(key));
            s.setRequest(request);
            try {
                s.execute("GET");
            } catch (RequestFailedException e) {
                fail(e, key);
            }
        }

        @Override
        public EntryCollector listChildren(FileEntry parent) throws RSBException {
            String dir = trimPath(parent.getPath());
            // Child keys start with "dir/", or with nothing at the root.
            String prefix = dir.isEmpty() ? "" : dir + "/";
            EntryCollector result = new EntryCollector();
            String token = null;
            do {
                Element page = listPage(prefix, token);
                for (Element c : children(page, "Contents")) {
                    String key = text(c, "Key");
                    // An object named exactly like the prefix, such as "dir/", is the folder
                    // itself and is not listed as a child.
                    if (prefix.equals(key)) {
                        continue;
                    }
                    // The size and last modified time are -1 when they are missing or unreadable.
                    result.add(new FileEntry(parent.getFileSystem(), key, null, true, number(text(c, "Size")), time(text(c, "LastModified"))));
                }
                for (Element p : children(page, "CommonPrefixes")) {
                    // A common prefix such as "dir/sub/" is trimmed to "dir/sub" and added as a
                    // directory entry.
                    result.add(new FileEntry(parent.getFileSystem(), trimPath(text(p, "Prefix")), false));
                }
                // The loop continues only while IsTruncated is "true" and a non-empty
                // NextContinuationToken is given.
                token = "true".equalsIgnoreCase(text(page, "IsTruncated")) ? text(page, "NextContinuationToken") : null;
            } while (!StringUtil.isNullOrEmpty(token));
            return result;
        }

        @Override
        public void upload(FileEntry entry, InputStream input) throws RSBException {
            // The source is read-only, so every upload fails.
            throw ExceptionHelper.create("Writing files to {0} is not supported by this driver.", context.getDriverType().getName());
        }

        @Override
        public void cancel() {
            // The request is cancelled first, then the session, if one has been opened.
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
}
