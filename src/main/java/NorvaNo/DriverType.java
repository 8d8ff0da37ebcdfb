package NorvaNo;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * A kind of source a URI points at: the local file system, http/https, an input stream, or a
 * storage service (Amazon S3, Azure, Google Drive, SFTP ...), recognised by the scheme of its URI
 * (see {@link DriverTypes} and {@link UriParser}). It says whether its paths are remote ("/"
 * separated), whether it only holds files, and which properties a URI of it carries.
 */
public class DriverType {
    private final String name;
    private final String[] prefixes;
    private final boolean remote;
    private final boolean fileOnly;
    private final boolean streamed;
    private final boolean command;
    private final boolean objectStore;

    DriverType(String name, boolean remote, boolean fileOnly, boolean streamed, String... prefixes) {
        this.name = name;
        this.remote = remote;
        this.fileOnly = fileOnly;
        this.streamed = streamed;
        this.command = false;
        this.objectStore = false;
        // A null array becomes an empty one, so getPrefix gives "" and matches never succeeds for
        // this type.
        this.prefixes = prefixes == null ? new String[0] : prefixes;
    }

    /** A storage service reached by URIs starting with one of the prefixes ("s3://"). */
    protected DriverType(String name, String... prefixes) {
        this(name, true, false, false, prefixes);
    }

    /**
     * A source with its URI prefix: whether it is on the local file system, whether its data
     * comes from a stream, whether its URIs start with a bucket ("gs://bucket/..."), and whether
     * its requests are commands.
     */
    protected DriverType(String name, String prefix, boolean local, boolean streamed, boolean objectStore, boolean command) {
        this.name = name;
        this.remote = !local;
        this.fileOnly = false;
        this.streamed = streamed;
        this.command = command;
        this.objectStore = objectStore;
        this.prefixes = new String[] {prefix};
    }

    /** The name of the source, as the ConnectionType property names it ("Amazon S3"). */
    public String getName() {
        return name;
    }

    /** The URI prefix of the source ("s3://"), "" for local paths. */
    public String getPrefix() {
        return prefixes.length == 0 ? "" : prefixes[0];
    }

    /** Same as {@link #getPrefix()}. */
    public String getUriPrefix() {
        return getPrefix();
    }

    /** Whether the source is not the local file system (its paths are "/" separated). */
    public boolean isRemote() {
        return remote;
    }

    /** Whether the source holds single resources only, never directories. */
    public boolean isFileOnly() {
        return fileOnly;
    }

    /** Whether the data comes from an input stream given to the connection. */
    public boolean isStreamed() {
        return streamed;
    }

    /** Whether requests of the source are commands rather than transfers. */
    public boolean isCommand() {
        return command;
    }

    /** Whether the source's URIs start with a bucket name. */
    public boolean isObjectStore() {
        return objectStore;
    }

    boolean matches(String uri) {
        String lower = uri.toLowerCase(Locale.ROOT);
        for (String p : prefixes) {
            if (lower.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    /** Same as {@link #parseUri(String)}. */
    public HashMap<String, String> parse(String uri) throws RSBException {
        return parseUri(uri);
    }

    /**
     * The properties a URI carries: for local paths the absolute path
     * (cdata_internal_absolute_path); otherwise the scheme, the host (the bucket, container or
     * server) and the path below it.
     */
    public HashMap<String, String> parseUri(String uri) throws RSBException {
        return parseGeneric(this, uri);
    }

    /** The properties of a URI of the type as the base class reads them (no per-type rules). */
    static HashMap<String, String> parseGeneric(DriverType type, String uri) {
        boolean remote = type.remote;
        HashMap<String, String> props = new HashMap<String, String>();
        if (uri == null) {
            return props;
        }
        // Local and file types give only the absolute path; a relative path is resolved against
        // the process's working directory.
        if (!remote) {
            String path = StringUtil.toFilePath(uri);
            props.put("cdata_internal_absolute_path", new File(path).getAbsolutePath());
            return props;
        }
        // Without "://" the whole URI is the path, and no scheme or host is set.
        int s = uri.indexOf("://");
        if (s < 0) {
            props.put("path", uri);
            return props;
        }
        props.put("scheme", uri.substring(0, s).toLowerCase(Locale.ROOT));
        String rest = uri.substring(s + 3);
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash + 1);
        int at = host.indexOf('@');
        if (at >= 0) {
            props.put("container", host.substring(0, at));
            host = host.substring(at + 1);
        }
        props.put("host", host);
        props.put("path", path);
        props.put("cdata_internal_absolute_path", ItemHelper.getRelativePath(uri));
        return props;
    }

    /**
     * Runs the request: the source of the type for it (see {@link #createStream}); the request is
     * kept in the executor's context for the layers that read into archives.
     */
    public Result2 execute(QueryExecutor2 context, ExecuteRequest request) throws RSBException {
        // The request is stored before createStream runs, and it stays stored when createStream
        // throws.
        context.getContext().setObject(EnvelopeStream.REQUEST, request);
        return createStream(context, request);
    }

    /**
     * The source of the type for the request, wrapped as requests use it ({@link ConfiguredStream}):
     * local files and web URLs here; the storage services override it. A type that has no
     * source in this driver is an error naming it.
     */
    protected Result2 createStream(QueryExecutor2 context, ExecuteRequest request) throws RSBException {
        // Every type that is neither remote nor streamed reads local files here, UNRESOLVED
        // included. STREAM falls through to the error.
        if (!remote && !streamed) {
            return new ConfiguredStream(new LocalFileSource(context, request), context);
        }
        // This compares identity, so only the shared HTTP and HTTPS instances get the web source.
        if (this == DriverTypes.HTTP || this == DriverTypes.HTTPS) {
            return new ConfiguredStream(new HttpFileSource(context, request), context);
        }
        // The list of services is message text only. Nothing checks it against the types that
        // override this method.
        throw new StorageException(StorageException.UNSUPPORTED, "Reading files from " + name
                + " is not supported by this driver; supported are local files, http/https URLs, Amazon S3, Wasabi, Azure Files, Google Cloud Storage, Google Drive, OneDrive, SharePoint and SFTP.");
    }

    /** Sets up a request item for the source; the built-in sources need nothing more. */
    public void configure(ConnectionBase connection, RSBContext context, RSBItem item) throws RSBException {
    }

    @Override
    public String toString() {
        return name;
    }
}
