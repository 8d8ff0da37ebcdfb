package NorvaNo;

/**
 * The LZMA coder state, one of 12 values that remember the kinds of the last symbols (literal,
 * match, long rep, short rep). States below 7 follow a literal. The static methods work on a
 * plain int state; an instance holds one for the encoder.
 */
final class LzmaState {

    static final int STATES = 12;

    private static final int LIT_STATES = 7;

    private int state;

    LzmaState() {
    }

    void reset() {
        state = stateInit();
    }

    int get() {
        return state;
    }

    void set(LzmaState other) {
        state = other.state;
    }

    void updateLiteral() {
        state = stateUpdateChar(state);
    }

    void updateMatch() {
        state = stateUpdateMatch(state);
    }

    void updateLongRep() {
        state = stateUpdateRep(state);
    }

    void updateShortRep() {
        state = stateUpdateShortRep(state);
    }

    boolean isLiteral() {
        return stateIsCharState(state);
    }

    static int stateInit() {
        return 0;
    }

    /** After a literal: states 0-3 go to 0, 4-9 drop by 3, 10-11 drop by 6. */
    static int stateUpdateChar(int state) {
        // Worked: after a match (7) a literal gives 4; after a short rep that followed a literal
        // (9) it gives 6.
        if (state < 4)
            return 0;
        if (state < 10)
            return state - 3;
        return state - 6;
    }

    static int stateUpdateMatch(int state) {
        // Only whether the previous state was a literal state matters: 7 after one, else 10.
        return state < LIT_STATES ? 7 : 10;
    }

    static int stateUpdateRep(int state) {
        return state < LIT_STATES ? 8 : 11;
    }

    static int stateUpdateShortRep(int state) {
        return state < LIT_STATES ? 9 : 11;
    }

    static boolean stateIsCharState(int state) {
        return state < LIT_STATES;
    }

    /** The distance model of a match length: lengths 2-4 have their own, longer ones share 3. */
    static int getLenToPosState(int len) {
        len -= 2;
        // Worked: len 2 gives 0, len 5 and above give 3; same rule as LzmaCoder.getDistState.
        return len < 4 ? len : 3;
    }
}
