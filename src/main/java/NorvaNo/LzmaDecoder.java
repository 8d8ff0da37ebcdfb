/*
 * Decodes an LZMA stream. setDecoderProperties must first unpack the lc, lp, pb and
 * dictionary-size header, which sizes the literal and length models and the output window. decode
 * then resets all probability models and loops, using the range decoder to choose between
 * literals, matches with a new distance, and repeats of one of the four most recent distances.
 * Decoded bytes pass through the sliding output window, which also supplies the bytes for match
 * copies and matched literals. The state variable tracks recent packet kinds and selects which
 * probability contexts are used.
 */
package NorvaNo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LzmaDecoder {

    class LiteralDecoder {
        class LiteralCoder {
            /**
             * There are 0x300 models: 256 for plain literals, plus two 256-entry banks indexed by
             * the match bit in decodeMatchedLiteral.
             */
            short[] probs = new short[0x300];

            public void reset() {
                RangeDecoder.initBitModels(probs);
            }

            public byte decodeLiteral(RangeDecoder decoder) throws IOException {
                // Symbol starts at 1, so its leading bit marks the depth in the bit tree. After
                // eight bits it lies in 0x100..0x1FF, and the byte cast drops that marker.
                int symbol = 1;
                do {
                    symbol = (symbol << 1) | decoder.decodeBit(probs, symbol);
                } while (symbol < 0x100);
                return (byte) symbol;
            }

            public byte decodeMatchedLiteral(RangeDecoder decoder, byte matchByte) throws IOException {
                int symbol = 1;
                while (true) {
                    // While the decoded bits agree with the byte at the match distance, the
                    // match-bit banks are used. On the first disagreement, the remaining bits fall
                    // back to the plain tree.
                    int matchBit = (matchByte >> 7) & 1;
                    matchByte <<= 1;
                    int bit = decoder.decodeBit(probs, ((1 + matchBit) << 8) + symbol);
                    symbol = (symbol << 1) | bit;
                    if (matchBit != bit)
                        break;
                    if (symbol >= 0x100)
                        return (byte) symbol;
                }
                while (symbol < 0x100)
                    symbol = (symbol << 1) | decoder.decodeBit(probs, symbol);
                return (byte) symbol;
            }
        }

        LiteralCoder coders[];
        int lc;
        int lp;
        /**
         * mask keeps the low lp bits of the output position.
         */
        int mask;

        public void init(int lp, int lc) {
            // Coders are reallocated only when lc or lp change, so repeated calls with the same
            // properties keep the existing array.
            if (coders == null || this.lc != lc || this.lp != lp) {
                this.lp = lp;
                this.mask = (1 << lp) - 1;
                this.lc = lc;
                // There is one coder per context; for example, lc=3 and lp=0 gives 8 coders.
                int size = 1 << (lc + lp);
                coders = new LiteralCoder[size];
                for (int i = 0; i < size; i++)
                    coders[i] = new LiteralCoder();
            }
        }

        public void reset() {
            int size = 1 << (lc + lp);
            for (int i = 0; i < size; i++)
                coders[i].reset();
        }

        LiteralCoder getSubCoder(int pos, byte prevByte) {
            // The index joins the low lp bits of the position with the top lc bits of the previous
            // byte. For example, with lc=3, lp=0 and prevByte 0xE5, 0xE5>>>5 = 7 selects coder 7.
            return coders[((pos & mask) << lc) + ((prevByte & 0xFF) >>> (8 - lc))];
        }
    }

    class LengthDecoder {
        /**
         * choice[0] picks the low range; choice[1] then picks mid or high.
         */
        short[] choice = new short[2];
        BitTreeDecoder[] lowCoder = new BitTreeDecoder[16];
        BitTreeDecoder[] midCoder = new BitTreeDecoder[16];
        BitTreeDecoder highCoder = new BitTreeDecoder(8);
        int numPosStates = 0;

        public void setNumPosStates(int numPosStates) {
            // The coder arrays only grow, and coders for existing pos states are kept. pb is at
            // most 4, so at most 16 entries are used.
            while (this.numPosStates < numPosStates) {
                lowCoder[this.numPosStates] = new BitTreeDecoder(3);
                midCoder[this.numPosStates] = new BitTreeDecoder(3);
                this.numPosStates++;
            }
        }

        public void reset() {
            RangeDecoder.initBitModels(choice);
            for (int i = 0; i < numPosStates; i++) {
                lowCoder[i].init();
                midCoder[i].init();
            }
            highCoder.init();
        }

        public int decodeLen(RangeDecoder rangeDecoder, int posState) throws IOException {
            // The low coder gives 0 to 7, mid adds 8 for 8 to 15, and high adds 16 for 16 to 271.
            // Callers add 2 to get the match length.
            if (rangeDecoder.decodeBit(choice, 0) == 0)
                return lowCoder[posState].decode(rangeDecoder);
            int len;
            if (rangeDecoder.decodeBit(choice, 1) == 0)
                len = 8 + midCoder[posState].decode(rangeDecoder);
            else
                len = 8 + 8 + highCoder.decode(rangeDecoder);
            return len;
        }
    }

    OutWindow outWindow = new OutWindow();
    RangeDecoder rangeDecoder = new RangeDecoder();

    /**
     * 12 states times 16 pos states gives 192 contexts, matching the (state << 4) + posState
     * index.
     */
    short[] isMatch = new short[192];
    short[] isRep = new short[12];
    short[] isRepG0 = new short[12];
    short[] isRepG1 = new short[12];
    short[] isRepG2 = new short[12];
    short[] isRep0Long = new short[192];

    /**
     * There is one 6-bit slot tree for each length category returned by getLenToPosState.
     */
    BitTreeDecoder[] posSlotDecoders = new BitTreeDecoder[4];
    /**
     * These are reverse bit-tree models for distance slots 4 to 13, addressed from offset rep0 -
     * posSlot - 1.
     */
    short[] posDecoders = new short[114];
    BitTreeDecoder alignDecoder = new BitTreeDecoder(4);

    LengthDecoder lenDecoder = new LengthDecoder();
    LengthDecoder repLenDecoder = new LengthDecoder();
    LiteralDecoder literalDecoder = new LiteralDecoder();

    int windowSize;
    int posMask;
    /**
     * The initial -1 makes the first setDictSize call create the window.
     */
    int lastDictSize = -1;

    public LzmaDecoder() {
        windowSize = -1;
        for (int i = 0; i < 4; i++)
            posSlotDecoders[i] = new BitTreeDecoder(6);
    }

    boolean setDictSize(int dictionarySize) {
        if (dictionarySize < 0)
            return false;
        if (lastDictSize != dictionarySize) {
            lastDictSize = dictionarySize;
            // windowSize keeps the dictionary size and is used to reject distances that are too
            // long. The window itself is at least 4096 bytes, even for a tiny dictionary.
            windowSize = Math.max(lastDictSize, 1);
            outWindow.create(Math.max(windowSize, 4096));
        }
        return true;
    }

    boolean setProperties(int lc, int lp, int pb) {
        // Only upper bounds are checked here, before any model is resized.
        if (lc > 8 || lp > 4 || pb > 4)
            return false;
        literalDecoder.init(lp, lc);
        int numPosStates = 1 << pb;
        lenDecoder.setNumPosStates(numPosStates);
        repLenDecoder.setNumPosStates(numPosStates);
        // posMask keeps the low pb bits of the output position; for example, pb=2 gives mask 3.
        posMask = numPosStates - 1;
        return true;
    }

    void reset() throws IOException {
        // All models are reset on every decode call, so each stream starts from the same
        // probabilities.
        outWindow.init(false);
        RangeDecoder.initBitModels(isMatch);
        RangeDecoder.initBitModels(isRep0Long);
        RangeDecoder.initBitModels(isRep);
        RangeDecoder.initBitModels(isRepG0);
        RangeDecoder.initBitModels(isRepG1);
        RangeDecoder.initBitModels(isRepG2);
        RangeDecoder.initBitModels(posDecoders);
        literalDecoder.reset();
        for (int i = 0; i < 4; i++)
            posSlotDecoders[i].init();
        lenDecoder.reset();
        repLenDecoder.reset();
        alignDecoder.init();
        rangeDecoder.init();
    }

    public boolean decode(InputStream inStream, OutputStream outStream, long outSize) throws IOException {
        rangeDecoder.setStream(inStream);
        outWindow.setStream(outStream);
        reset();
        int state = LzmaState.stateInit();
        int rep0 = 0, rep1 = 0, rep2 = 0, rep3 = 0;
        int len;
        long nowPos = 0;
        byte prevByte = 0;
        // A negative outSize means the size is unknown, and decoding runs until the end marker is
        // read.
        while (outSize < 0 || nowPos < outSize) {
            int posState = (int) nowPos & posMask;
            // This first bit chooses between a literal (0) and a match (1), in the context of
            // state and position.
            if (rangeDecoder.decodeBit(isMatch, (state << 4) + posState) == 0) {
                LiteralDecoder.LiteralCoder decoder2 = literalDecoder.getSubCoder((int) nowPos, prevByte);
                // After a match state, the literal is decoded against the byte at distance rep0.
                if (!LzmaState.stateIsCharState(state))
                    prevByte = decoder2.decodeMatchedLiteral(rangeDecoder, outWindow.getByte(rep0));
                else
                    prevByte = decoder2.decodeLiteral(rangeDecoder);
                outWindow.putByte(prevByte);
                state = LzmaState.stateUpdateChar(state);
                nowPos++;
            } else {
                // isRep=1 means a repeated distance. isRepG0=0 keeps rep0, and isRep0Long=0 then
                // makes it a one-byte short rep.
                if (rangeDecoder.decodeBit(isRep, state) == 1) {
                    len = 0;
                    if (rangeDecoder.decodeBit(isRepG0, state) == 0) {
                        if (rangeDecoder.decodeBit(isRep0Long, (state << 4) + posState) == 0) {
                            state = LzmaState.stateUpdateShortRep(state);
                            len = 1;
                        }
                    } else {
                        // Choosing rep1, rep2 or rep3 moves that distance to the front and shifts
                        // the newer ones back, keeping the four recent distances in order.
                        int distance;
                        if (rangeDecoder.decodeBit(isRepG1, state) == 0)
                            distance = rep1;
                        else {
                            if (rangeDecoder.decodeBit(isRepG2, state) == 0)
                                distance = rep2;
                            else {
                                distance = rep3;
                                rep3 = rep2;
                            }
                            rep2 = rep1;
                        }
                        rep1 = rep0;
                        rep0 = distance;
                    }
                    // len stays 0 unless a short rep set it to 1, so a full repeat reads its
                    // length here, with a minimum of 2.
                    if (len == 0) {
                        len = repLenDecoder.decodeLen(rangeDecoder, posState) + 2;
                        state = LzmaState.stateUpdateRep(state);
                    }
                } else {
                    // A new match pushes the old distances back by one; rep0 is then overwritten
                    // with the decoded distance.
                    rep3 = rep2;
                    rep2 = rep1;
                    rep1 = rep0;
                    len = 2 + lenDecoder.decodeLen(rangeDecoder, posState);
                    state = LzmaState.stateUpdateMatch(state);
                    int posSlot = posSlotDecoders[LzmaState.getLenToPosState(len)].decode(rangeDecoder);
                    // Slots 0 to 3 are the distance itself. Higher slots give a prefix of 2 or 3
                    // followed by numDirectBits extra bits; for example, posSlot 9 gives
                    // numDirectBits 3 and a base of (2|1)<<3 = 24.
                    if (posSlot >= 4) {
                        int numDirectBits = (posSlot >> 1) - 1;
                        rep0 = ((2 | (posSlot & 1)) << numDirectBits);
                        // Slots below 14 read all extra bits from the context models. Larger slots
                        // read the upper bits directly and the low 4 bits through the align
                        // decoder.
                        if (posSlot < 14)
                            rep0 += BitTreeDecoder.reverseDecodeModels(posDecoders, rep0 - posSlot - 1, rangeDecoder, numDirectBits);
                        else {
                            rep0 += (rangeDecoder.decodeDirectBits(numDirectBits - 4) << 4);
                            rep0 += alignDecoder.reverseDecode(rangeDecoder);
                            // An all-ones distance (-1) is the end-of-stream marker and leaves the
                            // loop normally; any other negative value fails the decode.
                            if (rep0 < 0) {
                                if (rep0 == -1)
                                    break;
                                return false;
                            }
                        }
                    } else
                        rep0 = posSlot;
                }
                // The distance must point inside output already written and inside the dictionary,
                // or decoding fails.
                if (rep0 >= nowPos || rep0 >= windowSize)
                    return false;
                outWindow.copyBlock(rep0, len);
                nowPos += len;
                // prevByte tracks the last byte copied, because the next literal's context depends
                // on it.
                prevByte = outWindow.getByte(0);
            }
        }
        // This point is reached when outSize bytes are produced or the end marker is read. The
        // flush writes any pending window bytes to the output stream.
        outWindow.flush();
        outWindow.releaseStream();
        rangeDecoder.releaseStream();
        return true;
    }

    public boolean setDecoderProperties(byte[] properties) {
        if (properties.length < 5)
            return false;
        // The first byte packs lc + 9*(lp + 5*pb). For example, 0x5D = 93 gives lc 3, lp 0 and pb
        // 2.
        int val = properties[0] & 0xFF;
        int lc = val % 9;
        int remainder = val / 9;
        int lp = remainder % 5;
        int pb = remainder / 5;
        int dictionarySize = 0;
        // Bytes 1 to 4 hold the dictionary size in little-endian order. A size of 2^31 or more
        // becomes a negative int, which setDictSize rejects.
        for (int i = 0; i < 4; i++)
            dictionarySize += ((int) (properties[1 + i]) & 0xFF) << (i * 8);
        // A first byte of 225 or more gives pb above 4, which setProperties rejects.
        if (!setProperties(lc, lp, pb))
            return false;
        return setDictSize(dictionarySize);
    }
}
