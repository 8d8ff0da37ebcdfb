package NorvaNo;

import java.io.File;
import java.util.ArrayList;

/**
 * Small helpers for paths and listings of sources.
 */
public final class StorageUtil {
    private StorageUtil() {
    }

    /** Whether the source is not the local file system. */
    public static boolean isRemote(DriverType type) {
        // A null type counts as local.
        return type != null && type.isRemote();
    }

    /** A "/" path in the form of the local file system (its separator, %20 as a space). */
    public static String toLocalPath(String path) {
        if (path == null) {
            return null;
        }
        // Only %20 is decoded; other escapes stay. With "\" as separator, "a/b%20c" gives "a\b c".
        String p = path.replace("%20", " ");
        return File.separatorChar == '/' ? p : p.replace('/', File.separatorChar);
    }

    /** A listing without entries. */
    public static ArrayList<FileEntry> emptyListing() {
        return new ArrayList<FileEntry>();
    }
}
