package NorvaNo;

/**
 * The fast LZMA encoder: picks each symbol greedily from the longest match, the rep matches and a
 * one-byte look-ahead, without pricing the alternatives.
 */
final class FastLzmaEncoder extends LzmaEncoder {

    private static final int EXTRA_SIZE_BEFORE = 1;
    private static final int EXTRA_SIZE_AFTER = MATCH_LEN_MAX - 1;

    private MatchList matches = null;

    /**
     * @param numFastBytes       a match of this length is taken at once (the encoder's nice length)
     * @param matchFinderCycles  how many candidates the match finder checks at most (0: default)
     * @param niceLen            the match finder's nice length
     */
    FastLzmaEncoder(RangeEncoder rangeEncoder, int lc, int lp, int pb,
            int dictionarySize, int dictionarySizeBefore, int numFastBytes,
            int matchFinderCycles, int niceLen) {
        super(rangeEncoder,
                new LzMatchFinder(dictionarySize, Math.max(dictionarySizeBefore, EXTRA_SIZE_BEFORE),
                        EXTRA_SIZE_AFTER, niceLen, MATCH_LEN_MAX, matchFinderCycles),
                lc, lp, pb, dictionarySize, numFastBytes);
    }

    /** True when the distance small is so much shorter than big that it pays for one byte less. */
    private boolean changePair(int smallDist, int bigDist) {
        // For a big distance of 1280 the small one must be under 10 (1280 >>> 7).
        return smallDist < (bigDist >>> 7);
    }

    @Override
    int getPosState() {
        // Matches for this byte were already found by the look-ahead of the previous call unless
        // readPos is back at -1.
        if (readPos == -1)
            matches = readSymbol();

        // -1 marks a literal; a rep match sets the rep index, a normal match its distance plus
        // REPS.
        matchCode = -1;

        int avail = Math.min(matchFinder.getAvailable(), MATCH_LEN_MAX);
        // Too few bytes left for any match: the byte goes out as a literal.
        if (avail < MATCH_LEN_MIN)
            return 1;

        int bestRepLen = 0;
        int bestRepIndex = 0;
        for (int rep = 0; rep < REPS; ++rep) {
            int len = matchFinder.getMatchLength(reps[rep], avail);
            if (len < MATCH_LEN_MIN)
                continue;

            if (len >= numFastBytes) {
                matchCode = rep;
                // The match finder has already read the current byte, so one byte less is skipped.
                skipBytes(len - 1);
                return len;
            }

            if (len > bestRepLen) {
                bestRepIndex = rep;
                bestRepLen = len;
            }
        }

        int mainLen = 0;
        int mainDist = 0;

        if (matches.count > 0) {
            // The last entry of the list holds the longest match.
            mainLen = matches.lengths[matches.count - 1];
            mainDist = matches.distances[matches.count - 1];

            if (mainLen >= numFastBytes) {
                matchCode = mainDist + REPS;
                skipBytes(mainLen - 1);
                return mainLen;
            }

            // A match one byte shorter at a much shorter distance is cheaper.
            while (matches.count > 1 && mainLen == matches.lengths[matches.count - 2] + 1) {
                if (!changePair(matches.distances[matches.count - 2], mainDist))
                    break;

                --matches.count;
                mainLen = matches.lengths[matches.count - 1];
                mainDist = matches.distances[matches.count - 1];
            }

            // A two-byte match far away costs more than two literals.
            if (mainLen == MATCH_LEN_MIN && mainDist >= 0x80)
                mainLen = 1;
        }

        if (bestRepLen >= MATCH_LEN_MIN) {
            // A rep match wins when nearly as long: a rep of 3 beats a main match of 5 only when
            // that match lies at least 512 bytes back.
            if (bestRepLen + 1 >= mainLen
                    || (bestRepLen + 2 >= mainLen && mainDist >= (1 << 9))
                    || (bestRepLen + 3 >= mainLen && mainDist >= (1 << 15))) {
                matchCode = bestRepIndex;
                skipBytes(bestRepLen - 1);
                return bestRepLen;
            }
        }

        if (mainLen < MATCH_LEN_MIN || avail <= MATCH_LEN_MIN)
            return 1;

        // If the next byte starts a better match, this byte goes out as a literal.
        matches = readSymbol();

        if (matches.count > 0) {
            int newLen = matches.lengths[matches.count - 1];
            int newDist = matches.distances[matches.count - 1];

            if ((newLen >= mainLen && newDist < mainDist)
                    || (newLen == mainLen + 1 && !changePair(mainDist, newDist))
                    || newLen > mainLen + 1
                    || (newLen + 1 >= mainLen && mainLen >= MATCH_LEN_MIN + 1
                            && changePair(newDist, mainDist)))
                return 1;
        }

        // If a rep match covers mainLen - 1 bytes from here, a literal now and a cheaper rep match
        // next are taken instead.
        int limit = Math.max(mainLen - 1, MATCH_LEN_MIN);
        for (int rep = 0; rep < REPS; ++rep)
            if (matchFinder.getMatchLength(reps[rep], limit) == limit)
                return 1;

        matchCode = mainDist + REPS;
        // The current byte and the one read by the look-ahead are already consumed, so two less
        // are skipped.
        skipBytes(mainLen - 2);
        return mainLen;
    }
}
