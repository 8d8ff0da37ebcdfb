package NorvaNo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.WeakHashMap;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

/**
 * The transaction of the rows a connection writes to text files (see {@link FileWriteOperation}).
 * The Verb input says what to do: BEGIN starts one (a new writer and file state), COMMIT
 * finishes the writer and ends it, INTERNAL_COMMIT finishes the writer of one batch and keeps
 * the transaction for the next file, ROLLBACK cuts the output file back to the size it had at
 * the start (removing it when it was new) and ends the transaction.
 */
public class FileTransactionOperation implements RSBOperation
{
    /**
     * Weak keys drop a state once its connection is no longer referenced elsewhere, even without
     * COMMIT or ROLLBACK. WeakHashMap is not synchronized, so every access holds its lock.
     */
    private static final Map<Connection2, FileState> STATES = new WeakHashMap<Connection2, FileState>();

    /** What a connection's transaction knows about the file it writes. */
    public static class FileState
    {
        /** Whether the caller began the transaction itself. */
        public boolean started;
        /** The size of the output file before the first write, -1 until known. */
        public long initialSize = -1;
        public String outputUri;
        public String insertMode;
        /** The file the writer writes now. */
        public String currentPath;
        /** The row writer, kept for all the batches of the transaction. */
        public final CsvWriteOperation writer = new CsvWriteOperation();
    }

    /** The transaction of the connection, or null when none was begun. */
    public static FileState getState(Connection2 connection)
    {
        synchronized (STATES)
        {
            return STATES.get(connection);
        }
    }

    @Override
    public String info()
    {
        return null;
    }

    @Override
    public void exec(RSBContext context) throws RSBException
    {
        Connection2 connection = (Connection2) context.getObject("connection");
        // A null verb becomes "" and fails as unknown below; case and surrounding spaces do not
        // matter.
        String verb = StringUtil.valueOrDefault(context.getInput("Verb"), "").trim().toUpperCase();
        FileState state = getState(connection);
        switch (verb)
        {
            case "BEGIN":
                synchronized (STATES)
                {
                    // BEGIN replaces any state the connection already had, without finishing that
                    // state's writer.
                    FileState fresh = new FileState();
                    fresh.started = StringUtil.toBoolean(context.getInput("Explicit"), false);
                    STATES.put(connection, fresh);
                }
                break;
            case "INTERNAL_COMMIT":
                // COMMIT, INTERNAL_COMMIT or ROLLBACK with no transaction do nothing but still
                // report Success.
                if (state != null)
                {
                    state.writer.finish(context);
                    // Cleared so the size of the next batch's file is taken afresh.
                    state.initialSize = -1;
                    state.currentPath = null;
                }
                break;
            case "COMMIT":
                if (state != null)
                {
                    try
                    {
                        state.writer.finish(context);
                    }
                    finally
                    {
                        // The transaction ends even when finish throws; the error still
                        // propagates.
                        end(connection);
                    }
                }
                break;
            case "ROLLBACK":
                if (state != null)
                {
                    try
                    {
                        restore(state);
                    }
                    finally
                    {
                        // The transaction ends even when the rollback fails.
                        end(connection);
                    }
                }
                break;
            default:
                throw new RSBException("filetransaction", "Unknown transaction verb: " + verb + ". Use BEGIN, COMMIT, INTERNAL_COMMIT or ROLLBACK.");
        }
        context.setOutput("Verb", verb);
        context.setOutput("Success", "true");
        context.pushItem();
    }

    private static void end(Connection2 connection)
    {
        synchronized (STATES)
        {
            STATES.remove(connection);
        }
    }

    /** Cuts the output back to its first size; a file that did not exist is removed. */
    private static void restore(FileState state) throws RSBException
    {
        // Nothing to undo when the size was never recorded or the output is not a local file.
        if (StringUtil.isNullOrEmpty(state.outputUri) || state.initialSize < 0 || !StringUtil.isLocalPath(state.outputUri))
        {
            return;
        }
        File f = new File(StringUtil.stripFilePrefix(state.outputUri));
        if (!f.exists())
        {
            return;
        }
        // A first size of 0 stands for a file that was new (or empty), so it is removed rather
        // than cut to zero bytes.
        if (state.initialSize == 0)
        {
            StringUtil.deleteFile(state.outputUri);
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw"))
        {
            // With a first size of 1200 bytes, everything written after byte 1200 is cut off.
            raf.setLength(state.initialSize);
        }
        catch (IOException e)
        {
            throw new RSBException("filetransaction", "Could not roll back " + state.outputUri + ": " + e.getMessage(), e);
        }
    }
}
