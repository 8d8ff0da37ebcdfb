package NorvaNo;

import java.io.IOException;

/**
 * Compressed input that cannot be decoded: a bad chunk header or properties, a match distance
 * outside the decoded history, or coded data that ends too early.
 */
public class CorruptedDataException extends IOException {

    public CorruptedDataException() {
        // Every cause shares this one message; the kind of corruption is not told.
        super("Compressed data is corrupt");
    }
}
