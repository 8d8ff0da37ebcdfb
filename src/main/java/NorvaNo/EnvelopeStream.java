/*
 * Routes a source's operations by the archives its paths pass through. A path is split into
 * segments, and the first archive segment with more path after it (or, for a download, a trailing
 * gzip of a plain file) decides whether the inner source handles the call directly or the archive
 * is opened and walked. Archives on a remote source are first copied to temporary files, and
 * nested archives are extracted to temporary folders; every temporary path is recorded and deleted
 * once the download ends, whether or not it succeeds.
 */
package NorvaNo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import rssbus.RSBException;

/**
 * The outer layer of a source as a request uses it. A download goes into archives when the path
 * passes through one ("data/a.zip/x.json", "data/b.tar.gz/y.json"; a "x.json.gz" is read
 * unpacked), and ends the request's data ({@link ExecuteRequest#finish()}). A listing of a file is
 * empty, of an archive its entries; a listing of a folder has the entries of its archives too
 * ({@link DirectoryListing}).
 */
public class EnvelopeStream extends DelegatingStream {
    static final String REQUEST = "storage:request";

    public EnvelopeStream(Result2 inner) {
        super(inner);
    }

    private ExecuteRequest request() throws RSBException {
        // A request stored in the context under REQUEST is reused, so the data goes where that
        // request already sends it; without one, a new request is made for this context.
        ExecuteRequest request = (ExecuteRequest) context.getContext().getObject(REQUEST);
        return request != null ? request : new ExecuteRequest(context);
    }

    private boolean remote() {
        return context.getDriverType().isRemote();
    }

    @Override
    public EntryInfo getItemType(FileEntry entry) throws RSBException {
        String[] segments = segments(entry);
        int archive = archiveIndex(segments, false);
        if (archive < 0) {
            return inner.getItemType(entry);
        }
        // A path inside an archive is not asked of the inner source: "a.zip/dir/" counts as a
        // folder because it ends with the separator, "a.zip/x.json" as a file.
        boolean folder = archive == segments.length - 1 || entry.getPath().endsWith(entry.getSeparator());
        return new EntryInfo(folder ? EntryInfo.EntryKind.DIRECTORY : EntryInfo.EntryKind.FILE, null);
    }

    @Override
    public void download(FileEntry entry) throws RSBException {
        ExecuteRequest request = request();
        String[] segments = segments(entry);
        // With file set, "data/y.json.gz" yields the index of its last segment, so the gzip is
        // read unpacked rather than handed over as is.
        int archive = archiveIndex(segments, true);
        if (archive < 0) {
            inner.download(entry);
            request.finish();
            return;
        }
        String path = entry.getPath();
        String archivePath = prefix(path, segments, archive);
        ArrayList<String> temps = new ArrayList<String>();
        try {
            String local = archivePath;
            // The archive reader opens a file path, so a remote archive is downloaded to a
            // temporary file first; a local one is read where it is.
            if (remote()) {
                local = copyToTemp(request, new FileEntry(entry.getFileSystem(), archivePath, segments[archive], true), temps);
            }
            readEntry(local, ArchiveListing.detectType(segments[archive]), segments, archive + 1, request.asOutputStream(), temps, path);
            request.finish();
        } catch (IOException e) {
            throw ExceptionHelper.wrapException(e, new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683,
                    "Unable to read " + path + ": " + StringUtil.getErrorMessage(e)));
        } finally {
            // extract records a file before its folder, so the file is deleted first and its
            // folder is then empty and can be deleted too.
            for (String t : temps) {
                new File(t).delete();
            }
        }
    }

    @Override
    public EntryCollector listChildren(FileEntry parent) throws RSBException {
        String[] segments = segments(parent);
        // an archive lists as the folder of its entries
        if (archiveIndex(segments, false) < 0 && segments.length > 0
                && ArchiveListing.detectType(segments[segments.length - 1]) == ArchiveType.UNKNOWN) {
            EntryInfo info = inner.getItemType(parent);
            if (!info.isDirectory()) {
                return new EntryCollector();
            }
        }
        DirectoryListing listing = new DirectoryListing(inner, context, request());
        return listing.list(parent);
    }

    private static String[] segments(FileEntry entry) {
        return StringUtil.split(entry.getPath() == null ? "" : entry.getPath(), true, entry.getSeparator());
    }

    // The first segment that is an archive with more path after it; with file set, a last
    // segment that is a gzip of a plain file counts too (it is read unpacked).
    private static int archiveIndex(String[] segments, boolean file) {
        for (int i = 0; i < segments.length; i++) {
            ArchiveType type = ArchiveListing.detectType(segments[i]);
            if (type == ArchiveType.UNKNOWN) {
                continue;
            }
            if (i < segments.length - 1) {
                return i;
            }
            if (file && type == ArchiveType.GZIP) {
                // The inner name is what the gzip unpacks to: "y.json.gz" gives "y.json", which is
                // no archive, so the index is returned; "b.tar.gz" gives "b.tar" and ".tgz" gives
                // "x.tar", both archives, so they are not read unpacked here.
                String inner = segments[i].toLowerCase().endsWith(".tgz") ? "x.tar" : segments[i].substring(0, segments[i].length() - 3);
                if (ArchiveListing.detectType(inner) == ArchiveType.UNKNOWN) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static String prefix(String path, String[] segments, int last) {
        int end = 0;
        for (int i = 0; i <= last; i++) {
            // Each segment is searched from where the last one ended, so the prefix keeps the
            // path's own separators: for "data/a.zip/x.json" and last 1 the result is
            // "data/a.zip".
            end = path.indexOf(segments[i], end) + segments[i].length();
        }
        return path.substring(0, end);
    }

    private String copyToTemp(ExecuteRequest request, FileEntry archive, ArrayList<String> temps) throws RSBException, IOException {
        // A fresh id in front keeps parallel copies apart, and the archive's own name stays at the
        // end.
        String target = StringUtil.joinPath(StringUtil.tempDir(), StringUtil.newId() + "_" + archive.getName());
        temps.add(target);
        FileDataSink sink = new FileDataSink(target, false);
        try {
            // The request sends the inner download into the file; endRedirect in finally restores
            // its output even when the download fails.
            request.open(sink);
            inner.download(archive);
        } finally {
            request.endRedirect();
            sink.close();
        }
        return target;
    }

    // Writes the entry at segments[from..] of the archive file; an archive inside is copied out
    // and read in turn.
    private void readEntry(String file, ArchiveType type, String[] segments, int from, OutputStream out, ArrayList<String> temps,
            String path) throws IOException, RSBException {
        ArchiveReader reader = new ArchiveReader(file, type);
        try {
            reader.open();
            // A gzip holds one entry; if that entry is itself an archive it is extracted and read
            // with the same remaining segments, otherwise it is the data only when no segments are
            // left.
            if (type == ArchiveType.GZIP) {
                String name = reader.entryName(0);
                ArchiveType innerType = ArchiveListing.detectType(name);
                if (innerType != ArchiveType.UNKNOWN) {
                    readEntry(extract(reader, name, temps), innerType, segments, from, out, temps, path);
                } else if (from >= segments.length) {
                    reader.read(name, out);
                } else {
                    throw ExceptionHelper.notFound(path, null);
                }
                return;
            }
            // Prefixes of the remaining segments are tried as nested archive entries, shortest
            // first: for [a.zip, sub, b.zip, y.json] from 1, "sub" is not an archive, "sub/b.zip"
            // is and exists, so reading goes on inside it from "y.json".
            for (int k = from; k < segments.length - 1; k++) {
                ArchiveType innerType = ArchiveListing.detectType(segments[k]);
                String name = StringUtil.join("/", segments, from, k + 1 - from);
                if (innerType != ArchiveType.UNKNOWN && hasEntry(reader, name)) {
                    readEntry(extract(reader, name, temps), innerType, segments, k + 1, out, temps, path);
                    return;
                }
            }
            // Without a nested archive, the whole remainder joined with "/" must be an entry of
            // this archive.
            String name = StringUtil.join("/", segments, from, segments.length - from);
            if (!hasEntry(reader, name)) {
                throw ExceptionHelper.notFound(path, null);
            }
            reader.read(name, out);
        } finally {
            reader.close();
        }
    }

    private static boolean hasEntry(ArchiveReader reader, String name) {
        for (int i = 0; i < reader.entryCount(); i++) {
            if (reader.entryName(i).equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String extract(ArchiveReader reader, String name, ArrayList<String> temps) throws IOException {
        String dir = StringUtil.joinPath(StringUtil.tempDir(), StringUtil.newId());
        // Each extraction gets its own folder, and the entry lands at its archive name under it.
        reader.setTarget(dir);
        reader.select(name);
        File file = new File(dir, name);
        temps.add(file.getPath());
        temps.add(dir);
        return file.getPath();
    }
}
