package NorvaNo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Opens local files (a path or a file: URI) as {@link Stream}s.
 */
public final class StreamFactory
{
    private StreamFactory()
    {
    }

    /**
     * Opens the file for reading, or for writing at its end (the file and its folders are made
     * when missing).
     *
     * @throws IOException when the file cannot be opened (for reading: when it does not exist).
     */
    public static Stream open(String uri, boolean write) throws IOException
    {
        if (uri == null || uri.isEmpty())
        {
            throw new IOException("No file was given.");
        }
        // Only local paths or file: URIs pass; the prefix is stripped before the File is made.
        if (!StringUtil.isLocalPath(uri))
        {
            throw new IOException("Only local files can be opened as streams: " + uri);
        }
        File file = new File(StringUtil.stripFilePrefix(uri));
        if (write)
        {
            // The absolute form gives a bare file name a parent folder to check and make.
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs())
            {
                throw new IOException("Could not make the folder " + parent + ".");
            }
            // "rw" makes a missing file, and seeking to its length makes writes append.
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            raf.seek(raf.length());
            return new FileStream(raf, true);
        }
        // isFile also rejects folders, so the error says the file does not exist.
        if (!file.isFile())
        {
            throw new IOException("The file " + uri + " does not exist.");
        }
        return new FileStream(new RandomAccessFile(file, "r"), false);
    }

    /**
     * The data of an input item: the local file its URI (or file) attribute names, opened to
     * read or to write at its end; null when it names none.
     *
     * @param scanBufferSize how much of the data a reader may look at before reading it (the
     *     local file can be read again from its start, so all of it)
     */
    public static Stream create(rssbus.RSBItem input, boolean write, int scanBufferSize) throws rssbus.RSBException
    {
        // URI wins over file when it is set. An empty URI returns null without looking at file.
        String uri = input == null ? null : (input.getAttr("URI") != null ? input.getAttr("URI") : input.getAttr("file"));
        if (uri == null || uri.isEmpty())
        {
            return null;
        }
        try
        {
            // IOExceptions turn into RSBException, the only checked type this method declares.
            return open(uri, write);
        }
        catch (IOException e)
        {
            throw ExceptionHelper.asRsbExceptionDefault(e);
        }
    }

    /** A local file as a seekable stream. */
    static final class FileStream implements Stream
    {
        private final RandomAccessFile file;
        private final boolean writable;

        FileStream(RandomAccessFile file, boolean writable)
        {
            this.file = file;
            this.writable = writable;
        }

        @Override
        public boolean canSeek()
        {
            // Always true: a RandomAccessFile can be positioned anywhere.
            return true;
        }

        @Override
        public void seek(long offset, DataContext origin) throws IOException
        {
            // Any other origin, null included, seeks from the start. A negative result fails in
            // RandomAccessFile.seek.
            long base = origin == DataContext.CURRENT ? file.getFilePointer()
                : origin == DataContext.END ? file.length() : 0;
            file.seek(base + offset);
        }

        @Override
        public int read(byte[] buffer) throws IOException
        {
            return file.read(buffer);
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException
        {
            return file.read(buffer, offset, count);
        }

        @Override
        public void write(byte[] data) throws IOException
        {
            write(data, 0, data.length);
        }

        @Override
        public void write(byte[] data, int offset, int count) throws IOException
        {
            // Files opened for reading refuse writes with this message.
            if (!writable)
            {
                throw new IOException("The file was opened for reading.");
            }
            file.write(data, offset, count);
        }

        @Override
        public void close() throws IOException
        {
            file.close();
        }

        @Override
        public void flush() throws IOException
        {
            // RandomAccessFile has no buffer of its own: written bytes are already in the file.
        }
    }
}
