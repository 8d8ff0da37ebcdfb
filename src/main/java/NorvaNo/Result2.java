package NorvaNo;

import java.io.InputStream;

import rssbus.RSBException;

/**
 * The files of a source (the local file system, a web server, a storage service) as one request
 * sees them: what a path is, its listing, its data. A download writes the data to the request
 * ({@link ExecuteRequest}) the source was made for; the request hands it on to the reader of the
 * query. The results of {@link QueryExecutor2#execute()} are wrapped sources (see
 * {@link ConfiguredStream}) that also read into archives and filter listings.
 */
public interface Result2 {
    /** Whether the path names a file or a folder; a path that is not there is an error naming it. */
    EntryInfo getItemType(FileEntry entry) throws RSBException;

    /** Writes the data of the file to the request. */
    void download(FileEntry entry) throws RSBException;

    /** The files and folders in the folder. */
    EntryCollector listChildren(FileEntry parent) throws RSBException;

    /** Stores the data as the file. */
    void upload(FileEntry entry, InputStream input) throws RSBException;

    /** Stops a transfer that is running (from another thread). */
    void cancel();

    /** Ends the use of the source; a transfer still running is dropped. */
    void close();
}
