/*
 * Maps slash paths onto Google Drive for the Result2 interface. Each path is resolved to its node
 * through GoogleDriveResources, which also performs the folder listings and downloads. The root
 * path needs no lookup, and writing is refused.
 */
package NorvaNo;

import java.io.InputStream;

import rssbus.RSBException;

/**
 * Google Drive (gdrive:// URIs) as a {@link Result2}: paths are folder names from the root folder
 * (or FolderId) down; listings and downloads go through {@link GoogleDriveResources}.
 */
public class GoogleDriveSource implements Result2 {
    private final QueryExecutor2 context;
    private final ExecuteRequest request;
    private final GoogleDriveResources resources;

    public GoogleDriveSource(QueryExecutor2 context, ExecuteRequest request) {
        this.context = context;
        this.request = request;
        this.resources = new GoogleDriveResources(context);
    }

    /**
     * Strips every leading and trailing slash, so "/a/b/" gives "a/b"; null gives "".
     */
    private static String trim(String path) {
        String p = path == null ? "" : path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    @Override
    public EntryInfo getItemType(FileEntry entry) throws RSBException {
        String path = trim(entry.getPath());
        // An empty path is the root folder: a directory with no properties, answered without a
        // request.
        if (path.isEmpty()) {
            return new EntryInfo(EntryInfo.EntryKind.DIRECTORY, null);
        }
        FileEntry node = find(path);
        // Both the kind and the properties come from the resolved node.
        return new EntryInfo(node.isFile() ? EntryInfo.EntryKind.FILE : EntryInfo.EntryKind.DIRECTORY, node.getProperties());
    }

    @Override
    public void download(FileEntry entry) throws RSBException {
        String path = trim(entry.getPath());
        FileEntry node = find(path);
        // Folders are refused before any download starts.
        if (!node.isFile()) {
            throw ExceptionHelper.create("{0} is a folder of Google Drive, not a file.", path);
        }
        // The download finds the file by the node's GoogleDriveInternalId property, not by its
        // path.
        resources.downloadFile(path, node.getProperty("GoogleDriveInternalId"), request, context.getConnection());
    }

    // The entry of the path; a path that is not there is an error naming its URI.
    private FileEntry find(String path) throws RSBException {
        try {
            // ensureNodeInfo resolves the entry. A 404 becomes a not-found error whose URI is the
            // driver prefix plus the trimmed path; other failures pass through.
            return resources.ensureNodeInfo(new FileEntry(context.getDriverType(), path), false);
        } catch (RequestFailedException e) {
            if ("404".equals(ExceptionHelper.getErrorCode(e))) {
                throw ExceptionHelper.notFound(context.getDriverType().getPrefix() + path, e);
            }
            throw e;
        }
    }

    @Override
    public EntryCollector listChildren(FileEntry parent) throws RSBException {
        return resources.listFolder(trim(parent.getPath()), 0);
    }

    @Override
    public void upload(FileEntry entry, InputStream input) throws RSBException {
        throw ExceptionHelper.create("Writing files to Google Drive is not supported by this driver.");
    }

    @Override
    public void cancel() {
        request.cancel();
        resources.resume();
    }

    @Override
    public void close() {
    }
}
