package NorvaNo;

/**
 * The probability model that the LZMA encoder and the chunk decoder share: the coder state, the
 * four most recent match distances (reps) and the probabilities of the match, rep and distance
 * decisions.
 */
abstract class LzmaCoder {

    static final int POS_STATES_MAX = 1 << 4;
    static final int MATCH_LEN_MIN = 2;
    /** 2 + 8 low + 8 mid + 256 high lengths - 1. */
    static final int MATCH_LEN_MAX = 273;
    static final int DIST_STATES = 4;
    static final int DIST_SLOTS = 1 << 6;
    static final int DIST_MODEL_START = 4;
    static final int DIST_MODEL_END = 14;
    static final int ALIGN_BITS = 4;
    static final int ALIGN_SIZE = 1 << ALIGN_BITS;
    static final int ALIGN_MASK = ALIGN_SIZE - 1;
    static final int REPS = 4;

    final int posMask;

    final int[] reps = new int[REPS];
    final LzmaState state = new LzmaState();

    final short[][] isMatch = new short[LzmaState.STATES][POS_STATES_MAX];
    final short[] isRep = new short[LzmaState.STATES];
    final short[] isRep0 = new short[LzmaState.STATES];
    final short[] isRep1 = new short[LzmaState.STATES];
    final short[] isRep2 = new short[LzmaState.STATES];
    final short[][] isRep0Long = new short[LzmaState.STATES][POS_STATES_MAX];
    final short[][] distSlots = new short[DIST_STATES][DIST_SLOTS];
    /** Reverse bit trees of the low bits of distance slots 4 to 13. */
    final short[][] distSpecial = {
        new short[2], new short[2], new short[4], new short[4], new short[8],
        new short[8], new short[16], new short[16], new short[32], new short[32] };
    final short[] distAlign = new short[ALIGN_SIZE];

    /** The distance model of a match length: 2, 3, 4 have their own, longer ones share one. */
    static int getDistState(int len) {
        // Worked: len 2, 3 and 4 give 0, 1 and 2; len 5 and above give 3.
        return len < DIST_STATES + MATCH_LEN_MIN ? len - MATCH_LEN_MIN : DIST_STATES - 1;
    }

    LzmaCoder(int pb) {
        // Worked: pb 2 gives mask 3; pb above 4 would index past the 16 columns of isMatch and
        // isRep0Long.
        posMask = (1 << pb) - 1;
    }

    /**
     * Zeroes the reps and sets every probability back to its start value, as at the start of a
     * stream.
     */
    public void reset() {
        reps[0] = 0;
        reps[1] = 0;
        reps[2] = 0;
        reps[3] = 0;
        state.reset();

        for (int i = 0; i < isMatch.length; ++i)
            RangeDecoder.initBitModels(isMatch[i]);

        RangeDecoder.initBitModels(isRep);
        RangeDecoder.initBitModels(isRep0);
        RangeDecoder.initBitModels(isRep1);
        RangeDecoder.initBitModels(isRep2);

        for (int i = 0; i < isRep0Long.length; ++i)
            RangeDecoder.initBitModels(isRep0Long[i]);

        for (int i = 0; i < distSlots.length; ++i)
            RangeDecoder.initBitModels(distSlots[i]);

        for (int i = 0; i < distSpecial.length; ++i)
            RangeDecoder.initBitModels(distSpecial[i]);

        RangeDecoder.initBitModels(distAlign);
    }
}
