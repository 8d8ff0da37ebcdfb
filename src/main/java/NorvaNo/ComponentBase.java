package NorvaNo;

/**
 * The base of the components that are configured through named properties
 * ({@link PropertyRequest}). It answers the property every component shares,
 * "UseFIPSCompliantAPI" (read: "true"/"false"; write: turns the process-wide
 * {@link Constants#fipsMode} on or off); a subclass answers its own properties first and hands
 * the rest on to this one. Any other name is an unknown property.
 */
public class ComponentBase {
    /** The buffer a component starts with: empty. */
    protected static final byte[] DEFAULT_BYTES = Constants.EMPTY_BYTES;

    /** The settings object the component was made with. */
    protected final Object config;

    /** Who the component reports to, or null. */
    protected ComponentOwner owner;

    /** 0 while idle; 2 while the component is busy (its settings then cannot change). */
    protected int state;

    /** The separator appended to directory paths. */
    protected final String separator = java.io.File.separator;

    /** The data to work on when it is given as text ({@link #setData}), or null. */
    protected String data;

    /** The stream to work on when it is given as one ({@link #setInputStream}), or null. */
    protected java.io.InputStream input;

    /** Where {@link #writeTo} writes, or null to write nowhere but to the owner. */
    protected java.io.OutputStream outputTarget;

    /** How {@link #writeTo} treats the target: 0 writes, 1 writes and flushes. */
    protected int outputMode;

    private boolean writeToProgressEvent;

    public ComponentBase(Object config) {
        this.config = config;
    }

    protected String getProperty(PropertyRequest request) throws ZlibFormatException {
        // Checked before the unknown-property error, so a subclass that passes on names it does
        // not know still answers this one.
        if (request.is("UseFIPSCompliantAPI")) {
            if (request.isGet()) {
                return String.valueOf(Constants.fipsMode);
            }
            // This writes a static field, so the setting changes for every component in the
            // process, not just this one.
            Constants.fipsMode = request.getBoolean();
            // A write answers ""; only a read returns a value.
            return "";
        }
        // Code 201 marks a name that neither a subclass nor this base knows.
        throw new ZlibFormatException(201, "Unknown property: " + request.getName());
    }

    /** Fails with the code and message. */
    protected void fail(int code, String message) throws ZlibFormatException {
        throw new ZlibFormatException(code, message);
    }

    /**
     * The path made absolute (against the working directory); a trailing '/' or '\\' is kept, and
     * an empty or null path stays empty.
     */
    protected String resolvePath(String path) throws ZlibFormatException {
        if (path == null || path.isEmpty()) {
            return "";
        }
        // Relative paths resolve against the working directory at the time of the call.
        String resolved = new java.io.File(path).getAbsolutePath();
        char last = path.charAt(path.length() - 1);
        // getAbsolutePath drops a trailing separator, so it is put back: "out/" still ends in a
        // separator after resolving.
        if ((last == '/' || last == '\\') && !resolved.endsWith(separator)) {
            resolved += separator;
        }
        return resolved;
    }

    /** Makes the text the data to work on, in place of a stream given before. */
    public void setData(String data) throws ZlibFormatException {
        this.data = data;
        // Text and stream exclude each other; the one set last is the data worked on.
        this.input = null;
    }

    /** Makes the stream the data to work on, in place of text given before. */
    public void setInputStream(java.io.InputStream input) {
        this.input = input;
        this.data = null;
    }

    /** Closes the stream the component has open on its source; the base keeps none. */
    protected void closeStream() {
    }

    public boolean isWriteToProgressEvent() {
        return writeToProgressEvent;
    }

    public void setWriteToProgressEvent(boolean writeToProgressEvent) {
        this.writeToProgressEvent = writeToProgressEvent;
    }

    /**
     * Writes the first length bytes of the data: to the owner when WriteToProgressEvent is on,
     * and to the target when there is one (flushed after the write in mode 1).
     */
    protected void writeTo(byte[] data, int length, java.io.OutputStream target, int mode) throws ZlibFormatException {
        // Null or empty data gives neither an owner call nor a target write.
        if (data == null || length <= 0) {
            return;
        }
        if (writeToProgressEvent && owner != null) {
            // The owner gets the bytes before the target does, even when the target write then
            // fails.
            owner.onProgress(data, length);
        }
        if (target != null) {
            try {
                target.write(data, 0, length);
                // Any mode other than 1 writes without flushing.
                if (mode == 1) {
                    target.flush();
                }
            } catch (java.io.IOException e) {
                // I/O failures come out as ZlibFormatException, so callers catch one exception
                // type.
                throw new ZlibFormatException(e);
            }
        }
    }
}
