package NorvaNo;

/**
 * The flag bits of a query plan node (see {@link QueryNode#getFlags}).
 */
public final class FlagSet {
    /**
     * The bits are kept as given; none are checked or masked.
     */
    private final int bits;

    public FlagSet(int bits) {
        this.bits = bits;
    }
}
