package NorvaNo;

/**
 * Holds a synchronization object and pending errors that are rethrown under that object's lock.
 */
class SynchronizedBase
{
    /**
     * These are shared byte arrays for CR, LF, CRLF and a double CRLF; since arrays are mutable,
     * callers must not write to them.
     */
    public static final byte[] CR_BYTES = new byte[1];
    public static final byte[] LF_BYTES = new byte[1];
    public static final byte[] CRLF_BYTES = new byte[2];
    public static final byte[] DOUBLE_CRLF_BYTES = new byte[4];

    static {
        CR_BYTES[0] = '\r';
        LF_BYTES[0] = '\n';
        CRLF_BYTES[0] = '\r';
        CRLF_BYTES[1] = '\n';
        DOUBLE_CRLF_BYTES[0] = '\r';
        DOUBLE_CRLF_BYTES[1] = '\n';
        DOUBLE_CRLF_BYTES[2] = '\r';
        DOUBLE_CRLF_BYTES[3] = '\n';
    }

    /** The pending read error, if any. */
    protected ZlibFormatException pendingReadError = null;

    /** The pending write error, if any. */
    protected ZlibFormatException pendingWriteError = null;

    /** The object used to synchronize. */
    protected Object lock = null;

    /**
     * Creates a new instance of the <code>SynchronizedBase</code> class.
     *
     * @param lock The object that is used to lock.
     */
    protected SynchronizedBase(Object lock)
    {
        setLock(lock);
    }

    /**
     * Sets the lock object.
     *
     * @param newValue The new lock.
     */
    public void setLock(Object newValue)
    {
        // A null lock is refused so the synchronized blocks below can always lock on it.
        if (newValue == null) {
            throw new ZlibFormatException(202, "Synchronization object cannot be null.");
        }

        this.lock = newValue;
    }

    /**
     * Checks for pending errors.
     *
     * @throws ZlibFormatException If a pending error exists, the error is thrown and cleared.
     */
    protected void throwPendingErrors() throws ZlibFormatException
    {
        // A read error is thrown before a write error; the write error stays pending until the
        // next call.
        synchronized (this.lock) {
            // if (there is a read error) throw the read error
            if (null != this.pendingReadError) {
                try {
                    // The finally block clears the error even while it is being thrown, so each
                    // pending error is raised only once.
                    throw (this.pendingReadError);
                } finally {
                    this.pendingReadError = null;
                }
            }

            // if (there is a write error) throw the write error
            if (null != this.pendingWriteError) {
                try {
                    throw (this.pendingWriteError);
                } finally {
                    this.pendingWriteError = null;
                }
            }
        }
    }

    /**
     * Called when an event occurs.  Does nothing by default.
     *
     * @param eventType Type of the event that is occurring.
     * @param message The message associated with the event, if any.
     */
    public void onEvent(int eventType, String message)
    {
    }
}
