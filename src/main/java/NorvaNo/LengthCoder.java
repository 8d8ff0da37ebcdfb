package NorvaNo;

/**
 * Match length coding of LZMA: lengths 2-9 (low) and 10-17 (mid) have trees per position state,
 * 18-273 (high) share one tree; two choice bits pick the range.
 */
abstract class LengthCoder {

    /**
     * Low and mid have 8 symbols each, for lengths 2-9 and 10-17. High has 256 symbols, for
     * lengths 18-273.
     */
    static final int LOW_SYMBOLS = 1 << 3;
    static final int MID_SYMBOLS = 1 << 3;
    static final int HIGH_SYMBOLS = 1 << 8;

    final short[] choice = new short[2];
    final short[][] low = new short[LzmaCoder.POS_STATES_MAX][LOW_SYMBOLS];
    final short[][] mid = new short[LzmaCoder.POS_STATES_MAX][MID_SYMBOLS];
    final short[] high = new short[HIGH_SYMBOLS];

    /**
     * Every probability returns to its start value. This must run before the tables are used for a
     * new stream.
     */
    void reset() {
        RangeDecoder.initBitModels(choice);

        for (int i = 0; i < low.length; ++i)
            RangeDecoder.initBitModels(low[i]);

        for (int i = 0; i < mid.length; ++i)
            RangeDecoder.initBitModels(mid[i]);

        RangeDecoder.initBitModels(high);
    }
}
