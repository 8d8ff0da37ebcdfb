package NorvaNo;

/**
 * The normal LZMA encoder: looks up to 4096 bytes ahead and picks the cheapest sequence of
 * symbols (literals, matches, rep matches and the combinations match + literal + rep0) by their
 * prices, like a shortest-path search over the positions.
 */
final class NormalLzmaEncoder extends LzmaEncoder {

    private static final int OPTS = 4096;
    private static final int EXTRA_SIZE_BEFORE = OPTS;
    private static final int EXTRA_SIZE_AFTER = OPTS;

    private final Optimum[] opts = new Optimum[OPTS];
    private int optCur = 0;
    private int optEnd = 0;

    private MatchList matches;

    private final int[] repLens = new int[REPS];
    private final LzmaState nextState = new LzmaState();

    /**
     * @param numFastBytes       a match of this length is taken at once (the encoder's nice length)
     * @param matchFinderCycles  how many candidates the match finder checks at most (0: default)
     * @param niceLen            the match finder's nice length
     */
    NormalLzmaEncoder(RangeEncoder rangeEncoder, int lc, int lp, int pb,
            int dictionarySize, int dictionarySizeBefore, int numFastBytes,
            int matchFinderCycles, int niceLen) {
        super(rangeEncoder,
                new LzMatchFinder(dictionarySize, Math.max(dictionarySizeBefore, EXTRA_SIZE_BEFORE),
                        EXTRA_SIZE_AFTER, niceLen, MATCH_LEN_MAX, matchFinderCycles),
                lc, lp, pb, dictionarySize, numFastBytes);

        for (int i = 0; i < OPTS; ++i)
            opts[i] = new Optimum();
    }

    @Override
    public void reset() {
        optCur = 0;
        optEnd = 0;
        super.reset();
    }

    /**
     * Turns the chosen path, stored as links back from the end, into links forward from the start,
     * and returns the length of its first symbol.
     */
    private int convertOpts() {
        optEnd = optCur;

        int optPrev = opts[optCur].optPrev;

        do {
            Optimum opt = opts[optCur];

            if (opt.prev1IsLiteral) {
                opts[optPrev].optPrev = optCur;
                opts[optPrev].backPrev = -1;
                optCur = optPrev--;

                if (opt.hasPrev2) {
                    opts[optPrev].optPrev = optPrev + 1;
                    opts[optPrev].backPrev = opt.backPrev2;
                    optCur = optPrev;
                    optPrev = opt.optPrev2;
                }
            }

            int temp = opts[optPrev].optPrev;
            opts[optPrev].optPrev = optCur;
            optCur = optPrev;
            optPrev = temp;
        } while (optCur > 0);

        optCur = opts[0].optPrev;
        matchCode = opts[optCur].backPrev;
        return optCur;
    }

    @Override
    int getPosState() {
        // Symbols of a path chosen earlier are handed out first.
        if (optCur < optEnd) {
            int len = opts[optCur].optPrev - optCur;
            optCur = opts[optCur].optPrev;
            matchCode = opts[optCur].backPrev;
            return len;
        }

        optCur = 0;
        optEnd = 0;
        matchCode = -1;

        if (readPos == -1)
            matches = readSymbol();

        int avail = Math.min(matchFinder.getAvailable(), MATCH_LEN_MAX);
        if (avail < MATCH_LEN_MIN)
            return 1;

        int repBest = 0;
        for (int rep = 0; rep < REPS; ++rep) {
            repLens[rep] = matchFinder.getMatchLength(reps[rep], avail);

            if (repLens[rep] < MATCH_LEN_MIN) {
                repLens[rep] = 0;
                continue;
            }

            if (repLens[rep] > repLens[repBest])
                repBest = rep;
        }

        if (repLens[repBest] >= numFastBytes) {
            matchCode = repBest;
            skipBytes(repLens[repBest] - 1);
            return repLens[repBest];
        }

        int mainLen = 0;
        int mainDist = 0;
        if (matches.count > 0) {
            mainLen = matches.lengths[matches.count - 1];
            mainDist = matches.distances[matches.count - 1];

            if (mainLen >= numFastBytes) {
                matchCode = mainDist + REPS;
                skipBytes(mainLen - 1);
                return mainLen;
            }
        }

        int curByte = matchFinder.getByte(0);
        int matchByte = matchFinder.getByte(reps[0] + 1);

        // Nothing but a literal is possible here.
        if (mainLen < MATCH_LEN_MIN && curByte != matchByte && repLens[repBest] < MATCH_LEN_MIN)
            return 1;

        int pos = matchFinder.getPos();
        int posState = pos & posMask;

        {
            int prevByte = matchFinder.getByte(1);
            int literalPrice = literalEncoder.getLiteralCost(curByte, matchByte, prevByte, pos, state);
            opts[1].set1(literalPrice, 0, -1);
        }

        int anyMatchPrice = getShortRepPrice(state, posState);
        int anyRepPrice = getRepPrice(anyMatchPrice, state);

        if (matchByte == curByte) {
            int shortRepPrice = getLiteralPrice(anyRepPrice, state, posState);
            if (shortRepPrice < opts[1].price)
                opts[1].set1(shortRepPrice, 0, 0);
        }

        optEnd = Math.max(mainLen, repLens[repBest]);
        if (optEnd < MATCH_LEN_MIN) {
            matchCode = opts[1].backPrev;
            return 1;
        }

        initPriceTables();

        opts[0].state.set(state);
        System.arraycopy(reps, 0, opts[0].reps, 0, REPS);

        for (int i = optEnd; i >= MATCH_LEN_MIN; --i)
            opts[i].reset();

        for (int rep = 0; rep < REPS; ++rep) {
            int repLen = repLens[rep];
            if (repLen < MATCH_LEN_MIN)
                continue;

            int longRepPrice = getRepLengthPrice(anyRepPrice, rep, state, posState);
            do {
                int price = longRepPrice + repLenEncoder.getLengthPrice(repLen, posState);
                if (price < opts[repLen].price)
                    opts[repLen].set1(price, 0, rep);
            } while (--repLen >= MATCH_LEN_MIN);
        }

        {
            int len = Math.max(repLens[0] + 1, MATCH_LEN_MIN);
            if (len <= mainLen) {
                int normalMatchPrice = getMatchPrice(anyMatchPrice, state);

                int i = 0;
                while (len > matches.lengths[i])
                    ++i;

                while (true) {
                    int dist = matches.distances[i];
                    int price = getFullLengthPrice(normalMatchPrice, dist, len, posState);
                    if (price < opts[len].price)
                        opts[len].set1(price, 0, dist + REPS);

                    if (len == matches.lengths[i])
                        if (++i == matches.count)
                            break;

                    ++len;
                }
            }
        }

        avail = Math.min(matchFinder.getAvailable(), OPTS - 1);

        // Price the symbols that can start at each later position of the path.
        while (++optCur < optEnd) {
            matches = readSymbol();
            if (matches.count > 0 && matches.lengths[matches.count - 1] >= numFastBytes)
                break;

            --avail;
            ++pos;
            posState = pos & posMask;

            updateOptStateAndReps();
            anyMatchPrice = opts[optCur].price + getShortRepPrice(opts[optCur].state, posState);
            anyRepPrice = getRepPrice(anyMatchPrice, opts[optCur].state);

            calc1BytePrices(pos, posState, avail, anyRepPrice);

            if (avail >= MATCH_LEN_MIN) {
                int startLen = calcLongRepPrices(pos, posState, avail, anyRepPrice);
                if (matches.count > 0)
                    calcNormalMatchPrices(pos, posState, avail, anyMatchPrice, startLen);
            }
        }

        return convertOpts();
    }

    /**
     * Works out the state and reps at optCur from the symbols of the cheapest path to it.
     */
    private void updateOptStateAndReps() {
        Optimum cur = opts[optCur];
        int optPrev = cur.optPrev;

        if (cur.prev1IsLiteral) {
            --optPrev;

            if (cur.hasPrev2) {
                cur.state.set(opts[cur.optPrev2].state);
                if (cur.backPrev2 < REPS)
                    cur.state.updateLongRep();
                else
                    cur.state.updateMatch();
            } else {
                cur.state.set(opts[optPrev].state);
            }

            cur.state.updateLiteral();
        } else {
            cur.state.set(opts[optPrev].state);
        }

        if (optPrev == optCur - 1) {
            // A one-byte symbol: a short rep or a literal, which leave the reps as they are.
            if (cur.backPrev == 0)
                cur.state.updateShortRep();
            else
                cur.state.updateLiteral();

            System.arraycopy(opts[optPrev].reps, 0, cur.reps, 0, REPS);
        } else {
            int back;
            if (cur.prev1IsLiteral && cur.hasPrev2) {
                optPrev = cur.optPrev2;
                back = cur.backPrev2;
                cur.state.updateLongRep();
            } else {
                back = cur.backPrev;
                if (back < REPS)
                    cur.state.updateLongRep();
                else
                    cur.state.updateMatch();
            }

            if (back < REPS) {
                cur.reps[0] = opts[optPrev].reps[back];

                int rep;
                for (rep = 1; rep <= back; ++rep)
                    cur.reps[rep] = opts[optPrev].reps[rep - 1];

                for (; rep < REPS; ++rep)
                    cur.reps[rep] = opts[optPrev].reps[rep];
            } else {
                cur.reps[0] = back - REPS;
                System.arraycopy(opts[optPrev].reps, 0, cur.reps, 1, REPS - 1);
            }
        }
    }

    /** Prices a literal, a short rep, and a literal followed by a rep0 match at optCur. */
    private void calc1BytePrices(int pos, int posState, int avail, int anyRepPrice) {
        boolean nextIsByte = false;

        int curByte = matchFinder.getByte(0);
        int matchByte = matchFinder.getByte(opts[optCur].reps[0] + 1);

        int literalPrice = opts[optCur].price
                + literalEncoder.getLiteralCost(curByte, matchByte, matchFinder.getByte(1), pos,
                        opts[optCur].state);
        if (literalPrice < opts[optCur + 1].price) {
            opts[optCur + 1].set1(literalPrice, optCur, -1);
            nextIsByte = true;
        }

        if (matchByte == curByte && (opts[optCur + 1].optPrev == optCur
                || opts[optCur + 1].backPrev != 0)) {
            int shortRepPrice = getLiteralPrice(anyRepPrice, opts[optCur].state, posState);
            if (shortRepPrice <= opts[optCur + 1].price) {
                opts[optCur + 1].set1(shortRepPrice, optCur, 0);
                nextIsByte = true;
            }
        }

        if (!nextIsByte && matchByte != curByte && avail > MATCH_LEN_MIN) {
            int lenLimit = Math.min(numFastBytes, avail - 1);
            int len = matchFinder.getMatchLength(1, opts[optCur].reps[0], lenLimit);

            if (len >= MATCH_LEN_MIN) {
                nextState.set(opts[optCur].state);
                nextState.updateLiteral();
                int nextPosState = (pos + 1) & posMask;
                int price = literalPrice + getMatchLengthPrice(0, len, nextState, nextPosState);

                int i = optCur + 1 + len;
                while (optEnd < i)
                    opts[++optEnd].reset();

                if (price < opts[i].price)
                    opts[i].set2(price, optCur, 0);
            }
        }
    }

    /**
     * Prices the rep matches at optCur, and each followed by a literal and a rep0 match; returns
     * the shortest normal match length worth pricing.
     */
    private int calcLongRepPrices(int pos, int posState, int avail, int anyRepPrice) {
        int startLen = MATCH_LEN_MIN;
        int lenLimit = Math.min(avail, numFastBytes);

        for (int rep = 0; rep < REPS; ++rep) {
            int len = matchFinder.getMatchLength(opts[optCur].reps[rep], lenLimit);
            if (len < MATCH_LEN_MIN)
                continue;

            while (optEnd < optCur + len)
                opts[++optEnd].reset();

            int longRepPrice = getRepLengthPrice(anyRepPrice, rep, opts[optCur].state, posState);

            for (int i = len; i >= MATCH_LEN_MIN; --i) {
                int price = longRepPrice + repLenEncoder.getLengthPrice(i, posState);
                if (price < opts[optCur + i].price)
                    opts[optCur + i].set1(price, optCur, rep);
            }

            if (rep == 0)
                startLen = len + 1;

            int len2Limit = Math.min(numFastBytes, avail - len - 1);
            int len2 = matchFinder.getMatchLength(len + 1, opts[optCur].reps[rep], len2Limit);

            if (len2 >= MATCH_LEN_MIN) {
                int price = longRepPrice + repLenEncoder.getLengthPrice(len, posState);
                nextState.set(opts[optCur].state);
                nextState.updateLongRep();

                int curByte = matchFinder.getByte(len, 0);
                int matchByte = matchFinder.getByte(len, opts[optCur].reps[rep] + 1);
                int prevByte = matchFinder.getByte(len, 1);
                price += literalEncoder.getLiteralCost(curByte, matchByte, prevByte, pos + len, nextState);
                nextState.updateLiteral();

                int nextPosState = (pos + len + 1) & posMask;
                price += getMatchLengthPrice(0, len2, nextState, nextPosState);

                int i = optCur + len + 1 + len2;
                while (optEnd < i)
                    opts[++optEnd].reset();

                if (price < opts[i].price)
                    opts[i].set3(price, optCur, rep, len, 0);
            }
        }

        return startLen;
    }

    /**
     * Prices the normal matches at optCur from startLen on, and the longest of each distance
     * followed by a literal and a rep0 match.
     */
    private void calcNormalMatchPrices(int pos, int posState, int avail, int anyMatchPrice, int startLen) {
        // Matches longer than the rest of the look-ahead are cut to fit.
        if (matches.lengths[matches.count - 1] > avail) {
            matches.count = 0;
            while (matches.lengths[matches.count] < avail)
                ++matches.count;

            matches.lengths[matches.count++] = avail;
        }

        if (matches.lengths[matches.count - 1] < startLen)
            return;

        while (optEnd < optCur + matches.lengths[matches.count - 1])
            opts[++optEnd].reset();

        int normalMatchPrice = getMatchPrice(anyMatchPrice, opts[optCur].state);

        int match = 0;
        while (startLen > matches.lengths[match])
            ++match;

        for (int len = startLen; ; ++len) {
            int dist = matches.distances[match];

            int matchAndLenPrice = getFullLengthPrice(normalMatchPrice, dist, len, posState);
            if (matchAndLenPrice < opts[optCur + len].price)
                opts[optCur + len].set1(matchAndLenPrice, optCur, dist + REPS);

            if (len != matches.lengths[match])
                continue;

            int len2Limit = Math.min(numFastBytes, avail - len - 1);
            int len2 = matchFinder.getMatchLength(len + 1, dist, len2Limit);

            if (len2 >= MATCH_LEN_MIN) {
                nextState.set(opts[optCur].state);
                nextState.updateMatch();

                int curByte = matchFinder.getByte(len, 0);
                int matchByte = matchFinder.getByte(len, dist + 1);
                int prevByte = matchFinder.getByte(len, 1);
                int price = matchAndLenPrice
                        + literalEncoder.getLiteralCost(curByte, matchByte, prevByte, pos + len, nextState);
                nextState.updateLiteral();

                int nextPosState = (pos + len + 1) & posMask;
                price += getMatchLengthPrice(0, len2, nextState, nextPosState);

                int i = optCur + len + 1 + len2;
                while (optEnd < i)
                    opts[++optEnd].reset();

                if (price < opts[i].price)
                    opts[i].set3(price, optCur, dist + REPS, len, 0);
            }

            if (++match == matches.count)
                break;
        }
    }

    /**
     * The cheapest known way to reach one position: its price, the position and symbol it comes
     * from, and (for literal + rep0 paths) the symbol before the literal.
     */
    private static final class Optimum {
        private static final int INFINITY_PRICE = 1 << 30;

        final LzmaState state = new LzmaState();
        final int[] reps = new int[REPS];

        int price;
        int optPrev;
        int backPrev;
        boolean prev1IsLiteral;

        boolean hasPrev2;
        int optPrev2;
        int backPrev2;

        void reset() {
            price = INFINITY_PRICE;
        }

        /** Reached from optCur by one symbol back. */
        void set1(int newPrice, int optCur, int back) {
            price = newPrice;
            optPrev = optCur;
            backPrev = back;
            prev1IsLiteral = false;
        }

        /** Reached from optCur by a literal and then the symbol back. */
        void set2(int newPrice, int optCur, int back) {
            price = newPrice;
            optPrev = optCur + 1;
            backPrev = back;
            prev1IsLiteral = true;
            hasPrev2 = false;
        }

        /** Reached from optCur by back2 (len2 bytes), a literal and then the symbol back. */
        void set3(int newPrice, int optCur, int back2, int len2, int back) {
            price = newPrice;
            optPrev = optCur + len2 + 1;
            backPrev = back;
            prev1IsLiteral = true;
            hasPrev2 = true;
            optPrev2 = optCur;
            backPrev2 = back2;
        }
    }
}
