package NorvaNo;

import java.io.File;

import rssbus.RSBException;

/**
 * Lists a folder of a source together with the entries of the archives in it (zip, tar, gzip),
 * which count as subfolders: a path that goes through an archive ("data/a.zip/sub") lists inside
 * it. Archives of remote sources are first copied to a temporary file through the request; local
 * ones are read where they are. Subclasses say how deep to go.
 */
abstract class ArchiveListing {
    /** The folders and files of the source, archives given as folders. */
    protected final Source source;
    /** The root of the listing; its file system is the source's type. */
    protected final FileEntry fileSystem;
    /** Takes the data of an archive that is copied, see {@link Source#addEntry(FileEntry)}. */
    protected final ExecuteRequest archiveHandler;
    /** Whether archives are copied to temporary files (remote sources) to be read. */
    protected final boolean extractArchives;
    protected final QueryExecutor2 context;

    protected ArchiveListing(Result2 fileSystem, QueryExecutor2 context, ExecuteRequest request) throws RSBException {
        this.context = context;
        this.source = new Source(fileSystem);
        this.fileSystem = new FileEntry(context.getDriverType(), context.getCdataPath());
        this.archiveHandler = request;
        // Only remote driver types have their archives copied to local files.
        this.extractArchives = context.getDriverType().isRemote();
    }

    /** Lists the folder (or the folder inside an archive) the entry names. */
    public EntryCollector list(FileEntry folder) throws RSBException {
        // A null path lists the root of the source.
        String path = folder.getPath() == null ? "" : folder.getPath();
        String separator = folder.getSeparator();
        String[] segments = StringUtil.split(path, true, separator);
        int end = 0;
        for (int i = 0; i < segments.length; i++) {
            // The search for each segment starts at the end of the one before, so a repeated name
            // is matched at its own place. For "data/a.zip/sub", "a.zip" ends at 10, which gives
            // archivePath "data/a.zip".
            end = path.indexOf(segments[i], end) + segments[i].length();
            ArchiveType type = detectType(segments[i]);
            // Only the first archive in the path counts; the rest of the path is listed inside it.
            if (type == ArchiveType.UNKNOWN) {
                continue;
            }
            String archivePath = path.substring(0, end);
            FileEntry archive = new FileEntry(fileSystem.getFileSystem(), archivePath, segments[i], true);
            String targetPath = archivePath;
            try {
                // The reader needs a local path, so the archive of a remote source is copied to a
                // temporary file first.
                if (extractArchives) {
                    targetPath = copyToTemp(archive);
                }
                listNested(archive, type, targetPath, segments, i + 1, archivePath);
            } finally {
                // The temporary copy is deleted even when listing fails. A local archive, read
                // where it is, is never deleted.
                if (extractArchives && !targetPath.equals(archivePath)) {
                    StringUtil.deleteFile(targetPath);
                }
            }
            // The method returns after the first archive, so collectEntries runs only for paths
            // that go through no archive.
            return getEntries();
        }
        collectEntries(folder);
        return getEntries();
    }

    /** The entries found by the last {@link #list(FileEntry)}. */
    public abstract EntryCollector getEntries();

    /** Lists a folder of the source, descending into its archives. */
    protected abstract void collectEntries(FileEntry parent) throws RSBException;

    /**
     * Lists inside an archive: path[pathIdx..] is the path within it (nothing for its top),
     * parentPath the path of the archive in the source.
     */
    protected abstract void listNested(FileEntry parent, ArchiveType type, String targetPath, String[] path, int pathIdx, String parentPath) throws RSBException;

    /** The kind of archive a file name says ("a.zip", "a.tar", "a.tar.gz", "a.tgz", "a.gz"). */
    static ArchiveType detectType(String name) {
        if (name == null) {
            return ArchiveType.UNKNOWN;
        }
        String lower = name.toLowerCase();
        // A trailing separator, as on a folder path, is dropped before the suffix test.
        if (lower.endsWith("/") || lower.endsWith(File.separator)) {
            lower = lower.substring(0, lower.length() - 1);
        }
        // Names are compared in lower case, so "A.ZIP" counts as a zip.
        if (lower.endsWith(".zip")) {
            return ArchiveType.ZIP;
        }
        if (lower.endsWith(".tar")) {
            return ArchiveType.TAR;
        }
        // ".tar.gz" ends with ".gz" and lands here. ArchiveReader then names its single entry
        // "a.tar".
        if (lower.endsWith(".gz") || lower.endsWith(".tgz")) {
            return ArchiveType.GZIP;
        }
        return ArchiveType.UNKNOWN;
    }

    /** A reader of the archive file at the local path. */
    protected ArchiveReader detectArchive(String targetPath, ArchiveType type) {
        return new ArchiveReader(targetPath, type);
    }

    /** The path of an entry of the archive at parentPath ("data/a.zip" + "x.json"). */
    protected String joinEntry(String parentPath, String entryPath) {
        String sep = fileSystem.getSeparator();
        // A trailing separator on the parent is dropped so the joined path has exactly one. With
        // "/", "data/a.zip/" + "x.json" gives "data/a.zip/x.json".
        String parent = parentPath.endsWith(sep) ? parentPath.substring(0, parentPath.length() - sep.length()) : parentPath;
        return parent + sep + entryPath;
    }

    private String copyToTemp(FileEntry archive) throws RSBException {
        // A new id prefixes the name so that copies of archives with the same name do not collide
        // in the temp folder.
        String target = StringUtil.joinPath(StringUtil.tempDir(), StringUtil.newId() + "_" + archive.getName());
        Stream stream = null;
        try {
            stream = new FileDataSink(target, false);
            // The request is opened on the file stream before addEntry downloads the archive into
            // it.
            archiveHandler.open(stream);
            source.addEntry(archive);
        } catch (java.io.IOException e) {
            throw ExceptionHelper.asRsbExceptionDefault(e);
        } finally {
            if (stream != null) {
                try {
                    // The stream is closed in finally, so the file is released before the caller
                    // reads or deletes it.
                    stream.close();
                } catch (java.io.IOException ignored) {
                    // the copy was written
                }
            }
        }
        return target;
    }

    /** The source's listings, with archives given as folders, and the copying of archives. */
    protected class Source {
        private final Result2 files;

        Source(Result2 files) {
            this.files = files;
        }

        /** The entries of the folder; archive files among them are marked as folders. */
        public EntryCollector listEntries(FileEntry parent) throws RSBException {
            EntryCollector entries = files.listChildren(parent);
            for (FileEntry entry : entries) {
                // Only files with an archive suffix become folders; entries that are already
                // folders are left unchanged.
                if (entry.isFile() && detectType(entry.getName()) != ArchiveType.UNKNOWN) {
                    entry.setType(FileEntry.EntryType.DIRECTORY);
                }
            }
            return entries;
        }

        /** Copies the archive to the stream the request was opened on. */
        public void addEntry(FileEntry archive) throws RSBException {
            try {
                FileEntry file = new FileEntry(archive.getFileSystem(), archive.getPath(), archive.getName(), true);
                files.download(file);
            } finally {
                // endRedirect is always called, whether or not the download succeeds.
                archiveHandler.endRedirect();
            }
        }
    }
}
