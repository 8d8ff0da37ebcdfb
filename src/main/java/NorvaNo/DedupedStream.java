package NorvaNo;

import java.util.HashSet;

import rssbus.RSBException;

/**
 * Keeps each path of a listing once. Object stores list a folder both as a prefix and as the
 * empty object ("folder/") that consoles create for it, and a folder's own marker in its listing:
 * the markers are dropped unless keepMarkers is set.
 */
public class DedupedStream extends DelegatingStream {
    private final boolean keepMarkers;

    public DedupedStream(Result2 inner, QueryExecutor2 context, boolean keepMarkers) {
        super(inner, context);
        this.keepMarkers = keepMarkers;
    }

    @Override
    public EntryCollector listChildren(FileEntry parent) throws RSBException {
        EntryCollector entries = inner.listChildren(parent);
        String self = trim(parent.getPath());
        HashSet<String> seen = new HashSet<String>();
        EntryCollector result = new EntryCollector();
        for (FileEntry entry : entries) {
            String path = trim(entry.getPath());
            // A marker is the parent's own entry, or a non-directory whose raw path ends in a
            // slash.
            if (!keepMarkers && (path.equals(self) || !entry.isDirectory() && entry.getPath().endsWith("/"))) {
                continue;
            }
            // The key is the trimmed path plus "/" for a directory, so a file and a folder with
            // the same name are both kept, while a repeated entry is kept once.
            if (seen.add(path + (entry.isDirectory() ? "/" : ""))) {
                result.add(entry);
            }
        }
        return result;
    }

    private static String trim(String path) {
        // A null path trims to the empty string.
        String p = path == null ? "" : path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
