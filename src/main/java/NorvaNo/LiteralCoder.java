package NorvaNo;

/**
 * Literal coding of LZMA: one set of probabilities (a Subcoder) for each combination of the lc
 * high bits of the previous byte and the lp low bits of the position.
 */
abstract class LiteralCoder {

    private final int lc;
    private final int literalPosMask;

    LiteralCoder(int lc, int lp) {
        this.lc = lc;
        this.literalPosMask = (1 << lp) - 1;
    }

    /** The subcoder of a literal at pos that follows prevByte. */
    final int getSubcoderIndex(int prevByte, int pos) {
        int low = prevByte >> (8 - lc);
        int high = (pos & literalPosMask) << lc;
        return low + high;
    }

    /**
     * The probabilities of one literal context: 0x100 for plain literals and 2 * 0x100 for
     * literals coded against the byte at the last match distance.
     */
    static class Subcoder {
        final short[] probs = new short[0x300];

        void reset() {
            RangeDecoder.initBitModels(probs);
        }
    }
}
