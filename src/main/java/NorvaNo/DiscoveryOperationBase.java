package NorvaNo;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

/**
 * Base of the operations that test a connection by discovering what its URIs hold. Each URI (the
 * "uri" inputs, else the URI connection property split on URISeparator) is discovered first
 * ({@link #discoverUri(String)}: a local file or folder must exist, a resource that must be read
 * is read with the table discovery of the connection's format); the first one that fails ends
 * the operation with an error naming it. The URIs are then taken for the table discovery
 * ({@link #applyUri}) and the tables of the connection are discovered ({@link #discoverSchemas()},
 * or {@link #discoverMetadata()} for a test that needs only metadata). On success one item with
 * Success=true is pushed.
 */
public abstract class DiscoveryOperationBase implements RSBOperation {
    /** The context the operation runs in. */
    protected RSBContext operation;
    /** The connection under test. */
    protected ConnectionConfig config;

    private final List<String> appliedUris = new ArrayList<String>();

    @Override
    public String info() {
        return "";
    }

    @Override
    public void exec(RSBContext context) throws RSBException {
        operation = context;
        // If the "connection" object is not a ConnectionConfig, the cast throws.
        config = (ConnectionConfig) context.getObject("connection");

        List<String> uris = listUris();
        if (uris.isEmpty()) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683,
                    "A URI must be specified using the connection property or procedure parameter."));
        }
        // Every URI is checked before any is applied. When one fails, none is applied and no table
        // discovery runs.
        for (String uri : uris) {
            DiscoveryOperationResult result = discoverUri(uri);
            if (!result.isSuccess()) {
                RSBException e = result.getError();
                // The message names the URI along with the reader's own message.
                throw ExceptionHelper.wrapException(e, new ErrorDetail(ErrorCategory.DATA_SOURCE,
                        "Unable to connect to '" + uri + "': " + StringUtil.getMessage(e)));
            }
        }
        // Clearing keeps URIs from an earlier run of the same object from adding up with this
        // run's.
        appliedUris.clear();
        for (String uri : uris) {
            applyUri(config, uri);
        }

        if (isMetadataOnly(config)) {
            discoverMetadata();
        } else {
            discoverSchemas();
        }

        // Success is pushed only when every step above returned without throwing.
        context.setOutput("Success", "true");
        context.pushItem();
    }

    /** True when the test needs only the tables (metadata), not a read of the data. */
    protected boolean isMetadataOnly(ConnectionConfig currConfig) throws RSBException {
        return false;
    }

    /**
     * True when each URI must be read while it is discovered; otherwise a local file or folder
     * only has to exist (it is read when the tables are discovered).
     */
    protected boolean isDataRequired(ConnectionConfig currConfig) throws RSBException {
        return true;
    }

    /** Takes the URI for the table discovery of {@link #discoverSchemas()}. */
    protected void applyUri(ConnectionConfig currConfig, String uri) throws RSBException {
        appliedUris.add(uri);
    }

    /**
     * Discovers one URI: a local folder gives its entries, a local file pattern the files that
     * match it, a local file its name (it must exist); a resource that must be read (any non-local
     * one, or a local file when {@link #isDataRequired} holds) gives the tables its content holds.
     */
    protected DiscoveryOperationResult discoverUri(String uri) throws RSBException {
        boolean local = StringUtil.isLocalPath(uri);
        if (local) {
            // A relative local path is resolved against the connection's location.
            String path = StringUtil.resolvePath(config.getLocation(), StringUtil.toFilePath(uri));
            File file = new File(path);
            // A wildcard anywhere in the path makes it a pattern, so the path itself is not
            // checked for existence.
            if (path.indexOf('*') >= 0 || path.indexOf('?') >= 0) {
                return discoverPattern(uri, file);
            }
            if (!file.exists()) {
                return DiscoveryOperationResult.failure(uri, ExceptionHelper.newException(new ErrorDetail(
                        ErrorCategory.DATA_SOURCE, "The file or folder '" + path + "' does not exist.")));
            }
            if (file.isDirectory()) {
                List<String> names = new ArrayList<String>();
                // A null listing (an I/O error) gives no names but still counts as success, as an
                // empty folder does.
                String[] entries = file.list();
                if (entries != null) {
                    for (String e : entries) {
                        names.add(e);
                    }
                }
                return DiscoveryOperationResult.success(uri, names);
            }
            // Here the file only has to exist; table discovery reads it later.
            if (!isDataRequired(config)) {
                List<String> names = new ArrayList<String>();
                names.add(file.getName());
                return DiscoveryOperationResult.success(uri, names);
            }
        }

        // This point is reached for any non-local URI, and for a local file that must be read.
        RSBItem item = operation.createItem();
        StringUtil.copyAttributes(operation.getInputItem(), item, false);
        // The copied inputs may hold several URIs, so they are cleared so that only this one is
        // discovered.
        item.clearAttrs("uri");
        item.setAttr("uri", uri);
        DiscoveryCallback callback = new DiscoveryCallback();
        try {
            operation.call(callback, item, null);
            // CSV's table discovery names a remote file without reading it: its first row is read
            if (!local && "CSV".equalsIgnoreCase(config.get("Format"))) {
                item.setAttr("limit", "1");
                operation.call(new CsvV3ReadOperation(), item, callback);
            }
        } catch (RSBException e) {
            return DiscoveryOperationResult.failure(uri, e);
        }
        return DiscoveryOperationResult.success(uri, callback.getTables());
    }

    /**
     * Discovers the tables of the connection with the URIs taken by {@link #applyUri} (the inputs
     * and the connection properties give the rest).
     */
    protected void discoverSchemas() throws RSBException {
        RSBItem item = operation.createItem();
        StringUtil.copyAttributes(operation.getInputItem(), item, false);
        item.clearAttrs("uri");
        // Each taken URI gets its own indexed "uri" value, in the order taken.
        for (int i = 0; i < appliedUris.size(); i++) {
            item.setAttr("uri", appliedUris.get(i), i);
        }
        ConnectionAttributeApplier.applyConnectionDefaults(operation, item);
        DiscoveryCallback callback = new DiscoveryCallback();
        operation.call(callback, item, null);
    }

    /** Discovers only the metadata of the connection: its tables. */
    protected void discoverMetadata() throws RSBException {
        discoverSchemas();
    }

    /** The "uri" inputs, else the URI connection property split on its separator. */
    private List<String> listUris() throws RSBException {
        List<String> uris = new ArrayList<String>();
        int count = operation.getInputCount("uri");
        for (int i = 0; i < count; i++) {
            // Inputs are trimmed, and blank ones are dropped.
            addUri(uris, operation.getInput("uri", i));
        }
        // The URI property is used only when no non-blank "uri" input was given.
        if (uris.isEmpty()) {
            // With no URISeparator set, a comma splits the property into several URIs.
            String separator = StringUtil.orDefault(config.get("URISeparator"), ",");
            String configured = config.get("URI");
            if (!StringUtil.isNullOrEmpty(configured)) {
                for (String uri : StringUtil.split(configured, separator)) {
                    addUri(uris, uri);
                }
            }
        }
        return uris;
    }

    private static void addUri(List<String> uris, String uri) {
        if (uri != null && uri.trim().length() > 0) {
            uris.add(uri.trim());
        }
    }

    /** A local file pattern ("*.json"): its folder must hold at least one file that matches. */
    private DiscoveryOperationResult discoverPattern(String uri, File pattern) throws RSBException {
        File folder = pattern.getParentFile();
        String name = pattern.getName();
        // A wildcard in the folder part is not supported and counts as a missing folder.
        if (folder == null || !folder.isDirectory() || folder.getPath().indexOf('*') >= 0) {
            return DiscoveryOperationResult.failure(uri, ExceptionHelper.newException(new ErrorDetail(
                    ErrorCategory.DATA_SOURCE, "The folder of '" + pattern.getPath() + "' does not exist.")));
        }
        // The glob is matched against the file name only, so "*.json" matches "a.json" but not
        // "a.json.bak".
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + name);
        List<String> names = new ArrayList<String>();
        String[] entries = folder.list();
        if (entries != null) {
            for (String e : entries) {
                // Subfolders whose names match are not counted.
                if (matcher.matches(Paths.get(e)) && new File(folder, e).isFile()) {
                    names.add(e);
                }
            }
        }
        // A pattern that matches no file fails, just as a missing file does.
        if (names.isEmpty()) {
            return DiscoveryOperationResult.failure(uri, ExceptionHelper.newException(new ErrorDetail(
                    ErrorCategory.DATA_SOURCE, "No file matches '" + pattern.getPath() + "'.")));
        }
        return DiscoveryOperationResult.success(uri, names);
    }
}
