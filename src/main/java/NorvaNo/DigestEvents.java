package NorvaNo;

/**
 * Events of a hash computation: a status message with its code, and the progress (bytes hashed
 * so far and the percentage done when the total is known).
 */
public interface DigestEvents {

    /**
     * Flags carries the status code, for example 101 for an unsupported algorithm.
     */
    void onStatus(int flags, String message);

    void onProgress(long bytesDone, int percent);
}
