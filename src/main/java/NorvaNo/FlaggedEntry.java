package NorvaNo;

/**
 * Combines a key-value pair with a flag.
 */
class FlaggedEntry
extends BasicPair {
    /**
     * The flag starts false and is public, so callers toggle it directly.
     */
    public boolean active = false;

    public FlaggedEntry(Object key, Object val) {
        super(key, val);
    }
}
