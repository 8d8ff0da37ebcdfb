/*
 * Decodes LZMA symbols from a range decoder into a sliding window, one literal or match per step,
 * until the window reaches its limit. An isMatch bit chooses between a literal and a match, and an
 * isRep bit chooses between a new distance and one of the four remembered distances. The coder
 * state, the reps and all probabilities inherited from LzmaCoder persist across decode calls until
 * reset is called again.
 */
package NorvaNo;

import java.io.IOException;

/**
 * Decodes the LZMA symbols of compressed chunks into a SlidingWindow, up to the window's read
 * limit; its state and probabilities carry over from chunk to chunk until reset.
 */
final class LzmaChunkDecoder extends LzmaCoder {

    private final SlidingWindow window;
    private final RangeDecoder rc;
    private final LiteralDecoder literalDecoder;
    private final LengthDecoder matchLenDecoder = new LengthDecoder();
    private final LengthDecoder repLenDecoder = new LengthDecoder();

    /**
     * lc and lp give 2^(lc+lp) literal subcoders, and pb gives posMask; reset runs here so every
     * probability starts initialised.
     */
    LzmaChunkDecoder(SlidingWindow window, RangeDecoder rc, int lc, int lp, int pb) {
        super(pb);
        this.window = window;
        this.rc = rc;
        this.literalDecoder = new LiteralDecoder(lc, lp);
        reset();
    }

    @Override
    public void reset() {
        super.reset();
        literalDecoder.reset();
        matchLenDecoder.reset();
        repLenDecoder.reset();
    }

    /** Decodes until the window's read limit; a match cut by the limit goes on next time. */
    void decode() throws IOException {
        // Must run before the loop, or new symbols would be written ahead of the unfinished tail
        // of the previous match.
        window.continueCopy();

        while (window.hasRemaining()) {
            // The low pb bits of the position; for pb=2, posMask is 3 and position 10 gives
            // posState 2.
            int posState = window.getPosition() & posMask;

            if (rc.decodeBit(isMatch[state.get()], posState) == 0) {
                literalDecoder.decode();
            } else {
                int len = rc.decodeBit(isRep, state.get()) == 0
                        ? decodeMatch(posState)
                        : decodeRepMatch(posState);
                window.copyMatch(reps[0], len);
            }
        }

        rc.normalize();
    }

    private int decodeMatch(int posState) throws IOException {
        state.updateMatch();

        // A new distance pushes the history back and drops the oldest of the four.
        reps[3] = reps[2];
        reps[2] = reps[1];
        reps[1] = reps[0];

        int len = matchLenDecoder.decode(posState);
        // getDistState picks the slot model: length 2 uses model 0, length 4 uses model 2, and
        // lengths of 5 or more share model 3.
        int distSlot = rc.decodeBitTree(distSlots[getDistState(len)]);

        if (distSlot < DIST_MODEL_START) {
            reps[0] = distSlot;
        } else {
            // Slot 9 gives limit 3 and a base of (2|1)<<3 = 24; the 3-bit reverse tree
            // distSpecial[5] then adds 0 to 7, for a distance from 24 to 31.
            int limit = (distSlot >> 1) - 1;
            reps[0] = (2 | (distSlot & 1)) << limit;

            if (distSlot < DIST_MODEL_END) {
                reps[0] |= rc.decodeReverseBitTree(distSpecial[distSlot - DIST_MODEL_START]);
            } else {
                // Slot 20 gives limit 9 and a base of 2<<9 = 1024; 5 direct bits fill bits 4 to 8,
                // and the 4 align bits fill the bottom.
                reps[0] |= rc.decodeDirectBits(limit - ALIGN_BITS) << ALIGN_BITS;
                reps[0] |= rc.decodeReverseBitTree(distAlign);
            }
        }

        return len;
    }

    private int decodeRepMatch(int posState) throws IOException {
        if (rc.decodeBit(isRep0, state.get()) == 0) {
            if (rc.decodeBit(isRep0Long[state.get()], posState) == 0) {
                state.updateShortRep();
                return 1;
            }
        } else {
            int tmp;

            // The chosen distance moves to the front and the ones before it shift back; choosing
            // rep2 turns [r0,r1,r2,r3] into [r2,r0,r1,r3].
            if (rc.decodeBit(isRep1, state.get()) == 0) {
                tmp = reps[1];
            } else {
                if (rc.decodeBit(isRep2, state.get()) == 0) {
                    tmp = reps[2];
                } else {
                    tmp = reps[3];
                    reps[3] = reps[2];
                }

                reps[2] = reps[1];
            }

            reps[1] = reps[0];
            reps[0] = tmp;
        }

        state.updateLongRep();

        return repLenDecoder.decode(posState);
    }

    private final class LiteralDecoder extends LiteralCoder {
        private final Subcoder[] subdecoders;

        LiteralDecoder(int lc, int lp) {
            super(lc, lp);

            // One probability set per context; lc=3 and lp=0 give 8 subcoders.
            subdecoders = new Subcoder[1 << (lc + lp)];
            for (int i = 0; i < subdecoders.length; ++i)
                subdecoders[i] = new Subcoder();
        }

        void reset() {
            for (int i = 0; i < subdecoders.length; ++i)
                subdecoders[i].reset();
        }

        void decode() throws IOException {
            int i = getSubcoderIndex(window.getByteBack(0), window.getPosition());
            short[] probs = subdecoders[i].probs;
            // Starts at 1 as a marker bit; after 8 decoded bits it lies in 0x100 to 0x1FF, and the
            // cast to byte drops the marker.
            int symbol = 1;

            if (state.isLiteral()) {
                do {
                    symbol = (symbol << 1) | rc.decodeBit(probs, symbol);
                } while (symbol < 0x100);
            } else {
                // Decoded against the byte at the last match distance until a bit differs.
                int matchByte = window.getByteBack(reps[0]);
                int offset = 0x100;
                int matchBit;
                int bit;

                do {
                    matchByte <<= 1;
                    matchBit = matchByte & offset;
                    bit = rc.decodeBit(probs, offset + matchBit + symbol);
                    symbol = (symbol << 1) | bit;
                    // offset stays 0x100 while each bit equals its match bit and drops to 0 at the
                    // first difference, after which the plain literal probabilities are used.
                    offset &= (0 - bit) ^ ~matchBit;
                } while (symbol < 0x100);
            }

            window.writeByte((byte) symbol);
            state.updateLiteral();
        }
    }

    private final class LengthDecoder extends LengthCoder {
        int decode(int posState) throws IOException {
            // The choice bits split lengths into three ranges: low starts at MATCH_LEN_MIN, mid
            // after LOW_SYMBOLS more, and high after MID_SYMBOLS more.
            if (rc.decodeBit(choice, 0) == 0)
                return rc.decodeBitTree(low[posState]) + MATCH_LEN_MIN;

            if (rc.decodeBit(choice, 1) == 0)
                return rc.decodeBitTree(mid[posState]) + MATCH_LEN_MIN + LOW_SYMBOLS;

            return rc.decodeBitTree(high) + MATCH_LEN_MIN + LOW_SYMBOLS + MID_SYMBOLS;
        }
    }
}
