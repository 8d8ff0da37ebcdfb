package NorvaNo;

import java.io.IOException;

/**
 * Probabilities of a bit tree of a fixed number of bits, decoded highest or lowest bit first.
 */
class BitTreeDecoder {

    private final short[] models;
    private final int numBitLevels;

    BitTreeDecoder(int numBitLevels) {
        this.numBitLevels = numBitLevels;
        // Nodes are numbered from 1, as reverseDecodeModels starts at m = 1, so 1 << numBitLevels
        // slots hold every node of numBitLevels levels.
        this.models = new short[1 << numBitLevels];
    }

    void init() {
        RangeDecoder.initBitModels(models);
    }

    int decode(RangeDecoder rangeDecoder) throws IOException {
        return rangeDecoder.decodeBitTree(models);
    }

    int reverseDecode(RangeDecoder rangeDecoder) throws IOException {
        return reverseDecodeModels(models, 0, rangeDecoder, numBitLevels);
    }

    /**
     * Decodes numBitLevels bits, lowest first, with the tree whose node m sits at
     * models[startIndex + m].
     */
    static int reverseDecodeModels(short[] models, int startIndex, RangeDecoder rangeDecoder, int numBitLevels)
            throws IOException {
        int m = 1;
        int symbol = 0;
        for (int bitIndex = 0; bitIndex < numBitLevels; bitIndex++) {
            int bit = rangeDecoder.decodeBit(models, startIndex + m);
            // The next node is the child the bit picks. The bit lands at bitIndex, so the first
            // bit decoded is the lowest: bits 1, 0, 1 give symbol 5.
            m = (m << 1) + bit;
            symbol |= bit << bitIndex;
        }
        return symbol;
    }
}
