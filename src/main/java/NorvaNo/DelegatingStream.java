package NorvaNo;

import java.io.InputStream;

import rssbus.RSBException;

/**
 * A source that hands every call to the source it wraps; the wrappers that shape listings and
 * reads ({@link FilteredStream}, {@link DedupedStream}, {@link EnvelopeStream}) extend it. It
 * knows the executor of the request when it or a source inside it was given one.
 */
public class DelegatingStream implements Result2 {
    protected final Result2 inner;
    /**
     * Null when no executor was given here or to a wrapped DelegatingStream.
     */
    protected QueryExecutor2 context;

    public DelegatingStream(Result2 inner) {
        this(inner, null);
    }

    protected DelegatingStream(Result2 inner, QueryExecutor2 context) {
        this.inner = inner;
        // Without an executor of its own it takes the one of a wrapped DelegatingStream, so an
        // executor given anywhere down a chain reaches every wrapper above it.
        this.context = context != null ? context : (inner instanceof DelegatingStream ? ((DelegatingStream) inner).context : null);
    }

    @Override
    public EntryInfo getItemType(FileEntry entry) throws RSBException {
        return inner.getItemType(entry);
    }

    @Override
    public void download(FileEntry entry) throws RSBException {
        inner.download(entry);
    }

    @Override
    public EntryCollector listChildren(FileEntry parent) throws RSBException {
        return inner.listChildren(parent);
    }

    @Override
    public void upload(FileEntry entry, InputStream input) throws RSBException {
        inner.upload(entry, input);
    }

    @Override
    public void cancel() {
        inner.cancel();
    }

    @Override
    public void close() {
        inner.close();
    }
}
