package NorvaNo;

/**
 * Where the connection's documents are kept, as the ConnectionType property names it: files on
 * this machine ("Local"), files of a storage service or file server (Amazon S3, Azure, Box,
 * Dropbox, FTP, Google Drive, HDFS, OneDrive, SFTP, SharePoint, ...), or resources of a web
 * server ("HTTP", "HTTPS").
 */
public enum ConnectionKind {
    LOCAL_FILES,
    REMOTE_FILES,
    HTTP;

    /**
     * The kind a ConnectionType value names (letter case and spaces do not matter); null when the
     * property is not set, so that the URI decides.
     */
    public static ConnectionKind parse(String connectionType) {
        // "Auto" counts as unset, leaving the choice to the URI.
        if (connectionType == null || connectionType.trim().isEmpty()
                || connectionType.trim().equalsIgnoreCase("Auto")) {
            return null;
        }
        // Spaces are removed and the letters upper-cased, so "Amazon S3" becomes "AMAZONS3".
        String type = connectionType.trim().replace(" ", "").toUpperCase();
        if (type.equals("LOCAL")) {
            return LOCAL_FILES;
        }
        if (type.equals("HTTP") || type.equals("HTTPS")) {
            return HTTP;
        }
        // Every other value is taken as remote files, including names not in the list above.
        return REMOTE_FILES;
    }
}
