/*
 * Widens a folder listing when the request asks for IncludeSubdirectories: listChildren walks the
 * subfolders depth first through the inner stream and returns one flat list, each folder before
 * its contents. Folders whose name is recognized as an archive are listed but not entered.
 */
package NorvaNo;

import rssbus.RSBException;

/**
 * Lists the subfolders of a folder as well when the request says IncludeSubdirectories, down to
 * DirectoryRetrievalDepth levels below it (-1, the default, for all).
 */
public class FilteredStream extends DelegatingStream {
    public FilteredStream(Result2 inner, QueryExecutor2 context) {
        super(inner, context);
    }

    @Override
    public EntryCollector listChildren(FileEntry parent) throws RSBException {
        EntryCollector entries = inner.listChildren(parent);
        boolean recursive = StringUtil.toBoolean(context.getAttr("IncludeSubdirectories"), false);
        int maxDepth = StringUtil.toInt(context.getAttr("DirectoryRetrievalDepth"), -1);
        // A DirectoryRetrievalDepth of 0 means the folder itself only, so it is handled like a
        // plain listing.
        if (!recursive || maxDepth == 0) {
            return entries;
        }
        EntryCollector all = new EntryCollector();
        collect(entries, all, 1, maxDepth);
        return all;
    }

    /**
     * Depth is the level of the entries passed in. With a maximum of 2, the top entries (depth 1)
     * are opened, and their children (depth 2) are listed but not opened.
     */
    private void collect(EntryCollector entries, EntryCollector all, int depth, int maxDepth) throws RSBException {
        for (FileEntry entry : entries) {
            all.add(entry);
            if (entry.isDirectory() && ArchiveListing.detectType(entry.getName()) == ArchiveType.UNKNOWN
                    && (maxDepth < 0 || depth < maxDepth)) {
                collect(inner.listChildren(entry), all, depth + 1, maxDepth);
            }
        }
    }
}
