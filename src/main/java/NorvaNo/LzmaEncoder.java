/*
 * Range-codes LZMA literals, new-distance matches and repeat matches read from a MatchFinder. A
 * subclass picks each symbol: getPosState returns its length and matchCode names its kind.
 * encodeChunk calls encodeNext until a size limit is reached or input runs out. The price methods
 * and the tables that initPriceTables rebuilds let the subclass compare choices, and encoding
 * decrements counters that decide when those tables are rebuilt. readPos tracks bytes read from
 * the match finder but not yet encoded.
 */
package NorvaNo;

public abstract class LzmaEncoder extends LzmaCoder {


	/**
	 * An mf of 1 gives FastLzmaEncoder and 2 gives NormalLzmaEncoder. Any other value throws
	 * IllegalArgumentException.
	 */
	public static LzmaEncoder create(
			RangeEncoder rangeEncoder,
			int lc, int lp, int pb, int mf,
			int dictionarySize, int dictionarySizeBefore, int numFastBytes, int matchFinderCycles,
			int niceLen
	) {
		switch (mf) {
		case 1:
			return new FastLzmaEncoder(
					rangeEncoder,
					lc, lp, pb,
					dictionarySize, dictionarySizeBefore, numFastBytes,
					matchFinderCycles, niceLen);

		case 2:
			return new NormalLzmaEncoder(
					rangeEncoder,
					lc, lp, pb,
					dictionarySize, dictionarySizeBefore, numFastBytes,
					matchFinderCycles, niceLen);

		default:
			throw new IllegalArgumentException();
		}
	}


	/**
	 * Values up to 4 are their own slot. Above that, a binary search finds i, the index of the
	 * highest set bit, and the slot is 2*i plus the bit just below it.
	 */
	public static int getPosSlot(int pos) {
		if (pos <= 4) {
			return pos;

		} else {
			int n = pos;
			int i = 31;

			if ((n & 0xFFFF0000) == 0) {
				n <<= 16;
				i = 15;
			}

			if ((n & 0xFF000000) == 0) {
				n <<= 8;
				i -= 8;
			}

			if ((n & 0xF0000000) == 0) {
				n <<= 4;
				i -= 4;
			}

			if ((n & 0xC0000000) == 0) {
				n <<= 2;
				i -= 2;
			}

			if ((n & 0x80000000) == 0) {
				--i;
			}

			// For pos 6 (binary 110), i is 2 and the next bit is 1, giving slot 5. For pos 8, i is
			// 3 and the next bit is 0, giving slot 6.
			return (i << 1) + ((pos >>> (i - 1)) & 1);
		}
	}



	public final RangeEncoder rangeEncoder;
	public final MatchFinder matchFinder;
	final LiteralEncoder literalEncoder;
	final DistanceEncoder lenEncoder;
	final DistanceEncoder repLenEncoder;


	final int numFastBytes;

	private int distancePriceCount = 0;
	private int alignPriceCount = 0;

	private final int numPosSlots;
	private final int[][] posSlotPrices;
	private final int[][] distancePrices = new int[4][128];
	private final int[] alignPrices = new int[16];


	/**
	 * -1 means a literal, 0 to 3 pick an entry of reps, and 4 or more is a new distance plus 4.
	 */
	int matchCode = 0;


	/**
	 * One less than the number of bytes read from the match finder but not yet encoded, so -1
	 * means nothing is pending.
	 */
	int readPos = -1;

	private int readCount = 0;




	LzmaEncoder(
			RangeEncoder rangeEncoder,
			MatchFinder matchFinder,
			int lc, int lp, int pb,
			int dS_d, int numFastBytes
	) {
		super(pb);

		this.rangeEncoder = rangeEncoder;
		this.matchFinder = matchFinder;
		this.numFastBytes = numFastBytes;

		this.literalEncoder = new LiteralEncoder(lc, lp);
		this.lenEncoder = new DistanceEncoder(pb, numFastBytes);
		this.repLenEncoder = new DistanceEncoder(pb, numFastBytes);

		// One slot more than the slot of the largest distance. A dS_d of 4096 gives slot 23 for
		// 4095, so 24 slots.
		this.numPosSlots = getPosSlot(dS_d - 1) + 1;
		this.posSlotPrices = new int[4][this.numPosSlots];

		reset();
	}


	public MatchFinder getMatchFinder() {
		return matchFinder;
	}





	abstract int getPosState();


	@Override
	public void reset() {
		super.reset();

		literalEncoder.reset();
		lenEncoder.reset();
		repLenEncoder.reset();

		distancePriceCount = 0;
		alignPriceCount = 0;

		// Bytes read but not yet encoded are added to readCount before readPos returns to -1.
		readCount += readPos + 1;
		readPos = -1;
	}




	public int getReadCount() {
		return readCount;
	}


	public void resetReadCount() {
		readCount = 0;
	}


	/**
	 * Returns false when the match finder has no data for the first literal or for the next
	 * symbol. Returns true when a limit stops the loop first.
	 */
	public boolean encodeChunk() {
		if (matchFinder.isStarted() || encodeFirstLiteral()) {
			// Stop once the chunk size or pending output limit is reached
			while (readCount <= 0x1FFEEF) {
				if (rangeEncoder.getPendingSize() > 0xFFE6)
					break;

				if (!encodeNext())
					return false;
			}

			return true;
		}

		return false;
	}


	/**
	 * The first byte is always coded as a literal with subcoder 0. The assertions require readPos
	 * to be -1 and readCount to be 0 beforehand.
	 */
	private boolean encodeFirstLiteral() {
		assert readPos == -1;

		if (matchFinder.hasEnoughData(0)) {
			skipBytes(1);
			rangeEncoder.encodeBit(isMatch[state.get()], 0, 0);
			literalEncoder.encodeMatchedLiteral();

			--readPos;
			assert readPos == -1;
			++readCount;
			assert readCount == 1;

		} else {
			return false;
		}

		return true;
	}




	private boolean encodeNext() {
		if (!matchFinder.hasEnoughData(readPos + 1))
			return false;

		int posState = getPosState();

		assert readPos >= 0;

		// The masked position of the symbol being coded selects the probabilities. The value from
		// getPosState is used as the symbol's length, which the assertion requires to be 1 for a
		// literal.
		int pos = (matchFinder.getPos() - readPos) & posMask;

		if (matchCode == -1) {
			assert posState == 1;

			rangeEncoder.encodeBit(isMatch[state.get()], pos, 0);
			literalEncoder.encodeLiteral();

		} else {
			rangeEncoder.encodeBit(isMatch[state.get()], pos, 1);

			if (matchCode < 4) {
				int dist = reps[matchCode];
				assert matchFinder.getMatchLength(-readPos, dist, posState) == posState;
				rangeEncoder.encodeBit(isRep, state.get(), 1);

				encodeRep(matchCode, posState, pos);

			} else {
				int dist = matchCode - 4;
				assert matchFinder.getMatchLength(-readPos, dist, posState) == posState;
				rangeEncoder.encodeBit(isRep, state.get(), 0);

				encodeDistance(dist, posState, pos);
			}
		}

		// Marks the symbol's bytes as encoded, so readPos falls back toward -1.
		readPos -= posState;
		readCount += posState;

		return true;
	}


	/**
	 * Codes the length, then the distance slot under the length's distance state. Slots 4 and up
	 * add the distance minus the slot base: through a reverse tree for slots below 14, otherwise
	 * as direct high bits plus 4 align bits.
	 */
	private void encodeDistance(int dist, int len, int pos) {
		state.updateMatch();
		lenEncoder.encodeLength(len, pos);

		int distSlot = getPosSlot(dist);
		rangeEncoder.encodeBitTree(distSlots[getDistState(len)], distSlot);

		if (distSlot >= 4) {
			int footerBits = (distSlot >>> 1) - 1;
			// For distance 100, slot 13 gives footerBits 5 and base 3<<5 = 96, so 4 is coded
			// through distSpecial[9].
			int sl = (2 | (distSlot & 1)) << footerBits;
			int i = dist - sl;

			if (distSlot < 14) {
				rangeEncoder.encodeReverseBitTree(distSpecial[distSlot - 4], i);

			} else {
				rangeEncoder.encodeDirectBits(i >>> 4, footerBits - 4);
				rangeEncoder.encodeReverseBitTree(distAlign, i & 0xF);
				--alignPriceCount;
			}
		}

		// The new distance moves to the front of the four repeat distances and the oldest one is
		// dropped.
		reps[3] = reps[2];
		reps[2] = reps[1];
		reps[1] = reps[0];
		reps[0] = dist;
		// Each new distance uses up one entry of the 128-step budget, and each slot-14-or-higher
		// distance one of the 16 align steps. initPriceTables rebuilds a table once its budget
		// reaches 0.
		--distancePriceCount;
	}


	/**
	 * Index 0 is told apart from 1 to 3 by isRep0, 1 from 2 and 3 by isRep1, and 2 from 3 by
	 * isRep2. A used distance moves to the front: for index 2, reps becomes old reps[2], reps[0],
	 * reps[1], reps[3].
	 */
	private void encodeRep(int repIndex, int len, int pos) {
		int dist;

		if (repIndex == 0) {
			rangeEncoder.encodeBit(isRep0, state.get(), 0);
			rangeEncoder.encodeBit(isRep0Long[state.get()], pos, len == 1 ? 0 : 1);

		} else {
			dist = reps[repIndex];

			rangeEncoder.encodeBit(isRep0, state.get(), 1);
			if (repIndex == 1) {
				rangeEncoder.encodeBit(isRep1, state.get(), 0);

			} else {
				rangeEncoder.encodeBit(isRep1, state.get(), 1);
				rangeEncoder.encodeBit(isRep2, state.get(), repIndex - 2);

				if (repIndex == 3)
					reps[3] = reps[2];
				reps[2] = reps[1];
			}
			reps[1] = reps[0];
			reps[0] = dist;
		}

		// A length of 1 is only valid with index 0, where isRep0Long sent 0. No length is coded
		// for it.
		if (len == 1) {
			state.updateShortRep();

		} else {
			repLenEncoder.encodeLength(len, pos);
			state.updateLongRep();
		}
	}


	MatchList readSymbol() {
		++readPos;
		MatchList result = matchFinder.nextMatches();
		assert matchFinder.verifyMatches(result);
		return result;
	}


	void skipBytes(int len) {
		readPos += len;
		matchFinder.skip(len);
	}




	int getShortRepPrice(LzmaState c, int posState) {
		return RangeEncoder.getBitPrice(isMatch[c.get()][posState], 1);
	}


	int getMatchPrice(int normalPrice, LzmaState c) {
		return normalPrice + RangeEncoder.getBitPrice(isRep[c.get()], 0);
	}


	int getRepPrice(int normalPrice, LzmaState c) {
		return normalPrice + RangeEncoder.getBitPrice(isRep[c.get()], 1);
	}


	int getLiteralPrice(int normalPrice, LzmaState c, int posState) {
		return normalPrice + RangeEncoder.getBitPrice(isRep0[c.get()], 0) + RangeEncoder.getBitPrice(isRep0Long[c.get()][posState], 0);
	}


	int getRepLengthPrice(int normalPrice, int repIndex, LzmaState c, int posState) {
		int i = normalPrice;

		if (repIndex == 0) {
			i += RangeEncoder.getBitPrice(isRep0[c.get()], 0) + RangeEncoder.getBitPrice(isRep0Long[c.get()][posState], 1);

		} else {
			i += RangeEncoder.getBitPrice(isRep0[c.get()], 1);

			if (repIndex == 1) {
				i += RangeEncoder.getBitPrice(isRep1[c.get()], 0);

			} else {
				i += RangeEncoder.getBitPrice(isRep1[c.get()], 1) + RangeEncoder.getBitPrice(isRep2[c.get()], repIndex - 2);
			}
		}

		return i;
	}


	int getMatchLengthPrice(int repIndex, int len, LzmaState c, int posState) {
		// Sums the isMatch bit 1, the isRep bit 1, the bits that pick repIndex and the repeat
		// length price.
		return getRepLengthPrice(getRepPrice(getShortRepPrice(c, posState), c), repIndex, c, posState)
				+ repLenEncoder.getLengthPrice(len, posState);
	}


	/**
	 * Distances below 128 use the precomputed table. Larger ones use the slot price, which already
	 * holds the direct-bit price, plus the align price of the low 4 bits.
	 */
	int getFullLengthPrice(int normalPrice, int distance, int length, int posState) {
		normalPrice += lenEncoder.getLengthPrice(length, posState);
		int lenState = getDistState(length);

		if (distance < 128) {
			normalPrice += distancePrices[lenState][distance];

		} else {
			int distSlot = getPosSlot(distance);
			normalPrice += posSlotPrices[lenState][distSlot] + alignPrices[distance & 0xF];
		}
		return normalPrice;
	}


	private void buildDistancePrices() {
		distancePriceCount = 128;

		for (int lenState = 0; lenState < 4; ++lenState) {
			for (int distSlot = 0; distSlot < numPosSlots; ++distSlot) {
				posSlotPrices[lenState][distSlot] = RangeEncoder.getBitTreePrice(distSlots[lenState], distSlot);
			}

			// Slots 14 and up add the price of their footerBits-4 direct bits, since those bits
			// are never looked up per distance.
			for (int distSlot = 14; distSlot < numPosSlots; ++distSlot) {
				posSlotPrices[lenState][distSlot] += RangeEncoder.getDirectBitsPrice((distSlot >>> 1) - 1 - 4);
			}

			for (int i = 0; i < 4; ++i) {
				distancePrices[lenState][i] = posSlotPrices[lenState][i];
			}
		}

		// Distances 4 to 127 come from slots 4 to 13, one entry per element of that slot's
		// distSpecial array. The assertion checks they add up to exactly 124.
		int distance = 4;
		for (int distSlot = 4; distSlot < 14; ++distSlot) {
			int footerBits = (distSlot >>> 1) - 1;
			int base = (2 | (distSlot & 1)) << footerBits;

			int limit = distSpecial[distSlot - 4].length;
			for (int i = 0; i < limit; ++i, ++distance) {
				int distPrice = RangeEncoder.getReverseBitTreePrice(distSpecial[distSlot - 4], distance - base);

				for (int lenState = 0; lenState < 4; ++lenState) {
					distancePrices[lenState][distance] = posSlotPrices[lenState][distSlot] + distPrice;
				}
			}
		}

		assert distance == 128;
	}


	private void buildAlignPrices() {
		alignPriceCount = 16;

		for (int i = 0; i < 16; ++i) {
			alignPrices[i] = RangeEncoder.getReverseBitTreePrice(distAlign, i);
		}
	}


	/**
	 * A table is rebuilt only when its budget is used up. The length encoders check their own
	 * counters for each pos state.
	 */
	void initPriceTables() {
		if (distancePriceCount <= 0) {
			buildDistancePrices();
		}

		if (alignPriceCount <= 0) {
			buildAlignPrices();
		}

		lenEncoder.updatePrices();
		repLenEncoder.updatePrices();
	}







	/**
	 * Codes match lengths from 2 upward: lengths 2 to 9 through a low tree per pos state, 10 to 17
	 * through a mid tree, the rest through the shared high tree. It keeps a price row per pos
	 * state.
	 */
	class DistanceEncoder extends LengthCoder {

		private final int[] counters;
		private final int[][] prices;


		DistanceEncoder(int pb, int numFastBytes) {
			super();

			int positionCount = 1 << pb;
			this.counters = new int[positionCount];
			// A price row covers lengths 2 to numFastBytes, and at least 16 of them. A
			// numFastBytes of 32 gives 31 entries.
			this.prices = new int[positionCount][Math.max(numFastBytes - 2 + 1, 16)];
		}


		@Override
		void reset() {
			super.reset();

			for (int i = 0; i < counters.length; ++i) {
				counters[i] = 0;
			}
		}


		/**
		 * A length of 20 becomes 18. It is 8 or more, so 10 remains, still 8 or more, so high tree
		 * symbol 2 is sent after choice bits 1 and 1.
		 */
		void encodeLength(int len, int posState) {
			len -= 2;

			if (len < 8) {
				rangeEncoder.encodeBit(choice, 0, 0);
				rangeEncoder.encodeBitTree(low[posState], len);

			} else {
				rangeEncoder.encodeBit(choice, 0, 1);
				len -= 8;

				if (len < 8) {
					rangeEncoder.encodeBit(choice, 1, 0);
					rangeEncoder.encodeBitTree(mid[posState], len);

				} else {
					rangeEncoder.encodeBit(choice, 1, 1);
					rangeEncoder.encodeBitTree(high, len - 8);
				}
			}

			--counters[posState];
		}


		int getLengthPrice(int len, int posState) {
			return prices[posState][len - 2];
		}


		/**
		 * A pos state's prices are rebuilt after 32 encodes that use it, since encodeLength counts
		 * down from the 32 set here.
		 */
		void updatePrices() {
			for (int posState = 0; posState < counters.length; ++posState) {
				if (counters[posState] <= 0) {
					counters[posState] = 32;
					buildLengthPrices(posState);
				}
			}
		}


		private void buildLengthPrices(int posState) {
			int a0 = RangeEncoder.getBitPrice(choice[0], 0);
			int i = 0;

			while (i < 8) {
				prices[posState][i] = a0 + RangeEncoder.getBitTreePrice(low[posState], i);
				++i;
			}

			int c0 = RangeEncoder.getBitPrice(choice[0], 1);
			int m0 = RangeEncoder.getBitPrice(choice[1], 0);
			while (i < 16) {
				prices[posState][i] = c0 + m0 + RangeEncoder.getBitTreePrice(mid[posState], i - 8);
				++i;
			}

			int m1 = RangeEncoder.getBitPrice(choice[1], 1);
			while (i < prices[posState].length) {
				prices[posState][i] = c0 + m1 + RangeEncoder.getBitTreePrice(high, i - 8 - 8);
				++i;
			}
		}

	}



	/**
	 * Holds 2^(lc+lp) subcoders. A literal's subcoder is chosen from the previous byte and its
	 * position.
	 */
	class LiteralEncoder extends LiteralCoder {

		LiteralSubcoder[] subcoders;


		LiteralEncoder(int lc, int lp) {
			super(lc, lp);
			subcoders = new LiteralSubcoder[1 << (lc + lp)];

			for (int i = 0; i < subcoders.length; ++i) {
				subcoders[i] = new LiteralSubcoder();
			}
		}


		void reset() {
			for (int i = 0; i < subcoders.length; ++i) {
				subcoders[i].reset();
			}
		}


		/**
		 * Always uses subcoder 0, because the very first byte has no previous byte to select with.
		 */
		void encodeMatchedLiteral() {
			assert readPos >= 0;
			subcoders[0].encodeMatched();
		}


		void encodeLiteral() {
			assert readPos >= 0;
			int p = matchFinder.getByte(1 + readPos);
			int x = matchFinder.getPos() - readPos;
			int index = getSubcoderIndex(p, x);
			subcoders[index].encodeMatched();
		}


		int getLiteralCost(int curByte, int matchByte, int p, int posState, LzmaState c) {
			int a0 = RangeEncoder.getBitPrice(isMatch[c.get()][posState & posMask], 0);
			int index = getSubcoderIndex(p, posState);
			int cost = c.isLiteral() ?
					subcoders[index].getPlainPrice(curByte) :
						subcoders[index].getMatchedPrice(curByte, matchByte);
					return a0 + cost;
		}








		class LiteralSubcoder extends LiteralCoder.Subcoder {

			private LiteralSubcoder() {
				super();
			}


			void encodeMatched() {
				// Setting bit 8 makes a sentinel. Each pass codes the next bit, most significant
				// first, with symbol>>>8 (the bits coded so far) picking the probability. The loop
				// ends when the sentinel reaches bit 16, after 8 bits.
				int symbol = matchFinder.getByte(readPos) | 0x100;

				if (state.isLiteral()) {
					do {
						rangeEncoder.encodeBit(probs, symbol >>> 8, (symbol >>> 7) & 1);
						symbol <<= 1;
					} while (symbol < 0x10000);

				} else {
					// Reads the byte at the rep0 distance. off stays 0x100 while the coded bits
					// match that byte, picking matched probabilities. At the first differing bit
					// off becomes 0 and plain probabilities are used from then on.
					int matchByte = matchFinder.getByte(reps[0] + 1 + readPos);
					int off = 0x100;

					do {
						matchByte <<= 1;
						rangeEncoder.encodeBit(probs, off + (matchByte & off) + (symbol >>> 8), (symbol >>> 7) & 1);
						symbol <<= 1;
						off &= ~(matchByte ^ symbol);
					} while (symbol < 0x10000);
				}

				state.updateLiteral();
			}


			/**
			 * Repeats the bit walk of encodeMatched and adds up bit prices, without writing any
			 * output.
			 */
			int getPlainPrice(int symbol) {
				int count = 0;
				symbol |= 0x100;

				do {
					count += RangeEncoder.getBitPrice(probs[symbol >>> 8], (symbol >>> 7) & 1);
					symbol <<= 1;
				} while (symbol < 0x10000);

				return count;
			}


			int getMatchedPrice(int symbol, int matchByte) {
				int count = 0;
				int off = 0x100;
				symbol |= 0x100;

				do {
					matchByte <<= 1;
					count += RangeEncoder.getBitPrice(probs[off + (matchByte & off) + (symbol >>> 8)], (symbol >>> 7) & 1);
					symbol <<= 1;
					off &= ~(matchByte ^ symbol);
				} while (symbol < 0x10000);

				return count;
			}

		}

	}


}
