package NorvaNo;

/**
 * The directory settings a {@link BinaryColumnValue} renders its bytes with: whether GUID and
 * security id (Sid) columns are shown as text, how that text is encoded, and the protocol
 * version (3 and up exchange text as UTF-8).
 */
public interface Provider {
    /**
     * When false, GUID columns are not rendered as text.
     */
    boolean convertsGuids();

    boolean convertsSids();

    /** The text in the encoding of the directory. */
    byte[] encode(String text) throws Exception;

    int getVersion();
}
