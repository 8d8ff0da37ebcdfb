package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * A request to a source for one URI: which source it is, the path within it, and the item with
 * the request's settings.
 */
public class StorageRequest {
    private final RSBContext context;
    private final RSBItem item;
    private final String uri;
    private final DriverType type;
    private final String path;

    public StorageRequest(RSBContext context, RSBItem item, String uri) throws RSBException {
        this.context = context;
        this.item = item;
        this.uri = uri;
        // Without a context, or when its "connection" is no ConnectionBase, the URI is resolved
        // with no connection.
        Object conn = context == null ? null : context.getObject("connection");
        this.type = UriParser.resolve(uri, conn instanceof ConnectionBase ? (ConnectionBase) conn : null);
        // Remote sources get the path relative to the source, FILE gets a local file path, and any
        // other type keeps the URI unchanged.
        this.path = type.isRemote() ? ItemHelper.getRelativePath(uri) : (type == DriverTypes.FILE ? StringUtil.toFilePath(uri) : uri);
    }

    public DriverType getStorageType() {
        return type;
    }

    /** The path within the source (without scheme and root for remote sources). */
    public String getPath() {
        return path;
    }

    public void setAttr(String name, String value) throws RSBException {
        item.setAttr(name, value);
    }

    public boolean getBoolean(String name, boolean defaultValue) throws RSBException {
        return StringUtil.toBooleanOr(item.getAttr(name), defaultValue);
    }

    public int getInt(String name, int defaultValue) throws RSBException {
        return StringUtil.parseInt(item.getAttr(name), defaultValue);
    }

    /** The source of the URI for listing its folders (see {@link QueryExecutor2#execute()}). */
    public Result2 openClient() throws RSBException {
        RSBContext ctx = context;
        // An RSBContextImpl is used as it is. Any other context is replaced by a new one that
        // holds only its "connection" object.
        if (!(ctx instanceof RSBContextImpl)) {
            // a detached context (as ItemHelper.normalizeUris makes): a script context with its connection
            ContextBuilder session = new ContextBuilder(null);
            session.setObject("connection", context.getObject("connection"));
            ctx = new RSBContextImpl(session);
        }
        return new QueryExecutor2(ctx, item, uri).execute();
    }
}
