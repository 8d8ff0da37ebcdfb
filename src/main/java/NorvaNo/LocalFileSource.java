package NorvaNo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rssbus.RSBException;

/**
 * The local file system (plain paths and file:// URIs) as a {@link Result2}: paths are file
 * system paths; a path that is not there is an error naming it.
 */
public class LocalFileSource implements Result2 {
    private final QueryExecutor2 context;
    private final ExecuteRequest request;
    private volatile boolean cancelled;

    public LocalFileSource(QueryExecutor2 context, ExecuteRequest request) {
        this.context = context;
        this.request = request;
    }

    private File file(FileEntry entry) {
        String path = entry.getPath() == null ? "" : entry.getPath();
        if (path.regionMatches(true, 0, "file:", 0, 5)) {
            path = StringUtil.toFilePath(path);
        }
        return new File(StorageUtil.toLocalPath(path));
    }

    private static StorageException notFound(File f) {
        return new StorageException(StorageException.NOT_FOUND, "The file or folder " + f.getPath() + " does not exist.");
    }

    @Override
    public EntryInfo getItemType(FileEntry entry) throws RSBException {
        File f = file(entry);
        if (f.isDirectory()) {
            return new EntryInfo(EntryInfo.EntryKind.DIRECTORY, null);
        }
        if (f.isFile()) {
            return new EntryInfo(EntryInfo.EntryKind.FILE, null);
        }
        throw notFound(f);
    }

    @Override
    public void download(FileEntry entry) throws RSBException {
        File f = file(entry);
        if (!f.isFile()) {
            throw notFound(f);
        }
        byte[] buffer = new byte[65536];
        try (InputStream in = new FileInputStream(f)) {
            int n;
            while (!cancelled && (n = in.read(buffer)) > 0) {
                request.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw ExceptionHelper.asRsbExceptionDefault(e);
        }
    }

    @Override
    public EntryCollector listChildren(FileEntry parent) throws RSBException {
        File dir = file(parent);
        File[] children = dir.listFiles();
        if (children == null) {
            throw notFound(dir);
        }
        EntryCollector result = new EntryCollector();
        for (File c : children) {
            result.add(new FileEntry(parent.getFileSystem(), c.getPath(), c.getName(), c.isFile(), c.isFile() ? c.length() : -1, c.lastModified()));
        }
        return result;
    }

    @Override
    public void upload(FileEntry entry, InputStream input) throws RSBException {
        File f = file(entry);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(f)) {
            input.transferTo(out);
        } catch (IOException e) {
            throw ExceptionHelper.asRsbExceptionDefault(e);
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void close() {
    }
}
