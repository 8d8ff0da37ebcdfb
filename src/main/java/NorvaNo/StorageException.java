package NorvaNo;

/**
 * A failure of a storage listing, with a code that tells its kind: NOT_FOUND (the directory is
 * not there) or UNSUPPORTED (the storage cannot be listed by this driver).
 */
public class StorageException extends RuntimeException {
    /**
     * Compare getCode() with these constants. The constructor keeps any code it is given.
     */
    public static final int NOT_FOUND = 524290;
    public static final int UNSUPPORTED = 524545;

    private final int code;

    public StorageException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
