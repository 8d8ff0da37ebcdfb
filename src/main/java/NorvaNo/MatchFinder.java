package NorvaNo;

/**
 * The sliding input window of the LZMA encoder and the base of its match finders. Input goes in
 * with fillWindow; readPos is the byte being encoded, and data is kept dictSize bytes back from
 * it (plus what the encoder needs before and after).
 */
abstract class MatchFinder {

    /**
     * Bytes kept before readPos when the window moves: the dictionary plus what the encoder looks
     * back at.
     */
    private final int keepSizeBefore;
    /**
     * Bytes kept after readPos: what the encoder reads ahead plus a longest match.
     */
    private final int keepSizeAfter;

    /** The longest match length that is searched for. */
    final int maxMatchLen;
    /** A match this long is good enough to stop searching. */
    final int niceMatchLen;

    final byte[] buffer;

    /**
     * -1 until the first movePos; each movePos makes it the position of the byte being encoded.
     */
    int readPos = -1;
    /**
     * The last position that may be encoded. It stays -1 until keepSizeAfter bytes have come in,
     * so nothing is encoded without its look-ahead.
     */
    private int readLimit = -1;
    private boolean finishing = false;
    private int writePos = 0;
    /**
     * Positions passed by movePos without search because too few bytes followed them.
     */
    private int pendingSize = 0;

    /**
     * Rebases stored positions by offset when the position counter is about to overflow; positions
     * at or below offset become 0, which no later position can match.
     */
    static void normalize(int[] positions, int offset) {
        for (int i = 0; i < positions.length; ++i) {
            if (positions[i] <= offset)
                positions[i] = 0;
            else
                positions[i] -= offset;
        }
    }

    /**
     * @param dictSize       the dictionary size
     * @param extraSizeBefore bytes the encoder needs to keep before the dictionary
     * @param extraSizeAfter bytes the encoder reads ahead, besides a longest match
     * @param niceLen        the nice match length
     * @param matchLenMax    the longest match length
     */
    MatchFinder(int dictSize, int extraSizeBefore, int extraSizeAfter, int niceLen, int matchLenMax) {
        keepSizeBefore = extraSizeBefore + dictSize;
        keepSizeAfter = extraSizeAfter + matchLenMax;
        // Spare room so that the window moves only now and then. For example, an 8 MiB dictionary
        // reserves 4 MiB + 256 KiB; the reserve is never more than 512 MiB.
        int reserveSize = Math.min(dictSize / 2 + (256 << 10), 512 << 20);
        buffer = new byte[keepSizeBefore + keepSizeAfter + reserveSize];
        this.maxMatchLen = matchLenMax;
        this.niceMatchLen = niceLen;
    }

    private void moveWindow() {
        // The move is a multiple of 16 bytes, so the low bits of readPos keep their meaning.
        int moveOffset = (readPos + 1 - keepSizeBefore) & ~15;
        int moveSize = writePos - moveOffset;
        System.arraycopy(buffer, moveOffset, buffer, 0, moveSize);
        readPos -= moveOffset;
        readLimit -= moveOffset;
        writePos -= moveOffset;
    }

    /**
     * Copies input into the window; returns how many bytes fitted (call again with the rest after
     * encoding).
     */
    public int fillWindow(byte[] in, int off, int len) {
        if (finishing)
            throw new IllegalStateException("The input is already finished.");
        // Moves only once readPos is near the end, so the copy runs rarely.
        if (readPos >= buffer.length - keepSizeAfter)
            moveWindow();
        // Takes only what fits; the caller passes the rest in a later call.
        if (len > buffer.length - writePos)
            len = buffer.length - writePos;
        System.arraycopy(in, off, buffer, writePos, len);
        writePos += len;
        // Until then readLimit stays as it was, so no byte lacks its look-ahead.
        if (writePos >= keepSizeAfter)
            readLimit = writePos - keepSizeAfter;
        processPendingBytes();
        return len;
    }

    private void processPendingBytes() {
        // Bytes that were skipped for lack of look-ahead go through the match finder once there
        // is enough data.
        if (pendingSize > 0 && readPos < readLimit) {
            // Steps back over the skipped bytes because skip advances readPos again one byte at a
            // time.
            readPos -= pendingSize;
            int oldPendingSize = pendingSize;
            // Cleared before skip, since movePos inside skip may count the bytes again.
            pendingSize = 0;
            skip(oldPendingSize);
        }
    }

    /** Marks the end of the input, so the encoder may use the last bytes of the window. */
    public void setFinishing() {
        // With no more input coming, bytes up to the last one in the window may be encoded.
        readLimit = writePos - 1;
        finishing = true;
        processPendingBytes();
    }

    public boolean isStarted() {
        return readPos != -1;
    }

    /** True when a byte can be encoded alreadyReadLen bytes after readPos. */
    public boolean hasEnoughData(int alreadyReadLen) {
        return readPos - alreadyReadLen < readLimit;
    }

    /** Bytes from readPos to the end of the input in the window. */
    public int getAvailable() {
        return writePos - readPos;
    }

    public int getPos() {
        return readPos;
    }

    /** The byte backward bytes before readPos, 0 to 255. */
    public int getByte(int backward) {
        return buffer[readPos - backward] & 0xFF;
    }

    /** The byte backward bytes before readPos + forward, 0 to 255. */
    public int getByte(int forward, int backward) {
        return buffer[readPos + forward - backward] & 0xFF;
    }

    /** Length of the match at readPos with distance dist (dist + 1 back), up to lenLimit. */
    public int getMatchLength(int dist, int lenLimit) {
        return getMatchLength(0, dist, lenLimit);
    }

    /** Length of the match at readPos + forward with distance dist, up to lenLimit. */
    public int getMatchLength(int forward, int dist, int lenLimit) {
        int curPos = readPos + forward;
        // A dist of 0 compares with the previous byte.
        int backPos = curPos - dist - 1;
        int len = 0;
        // Does not check the buffer end; the caller keeps lenLimit within the available bytes.
        while (len < lenLimit && buffer[curPos + len] == buffer[backPos + len])
            ++len;
        return len;
    }

    /** True when every match in the list has the length the window shows. */
    public boolean verifyMatches(MatchList matches) {
        // The same limit the search uses, so the lengths agree.
        int lenLimit = Math.min(getAvailable(), maxMatchLen);
        for (int i = 0; i < matches.count; ++i)
            if (getMatchLength(matches.distances[i], lenLimit) != matches.lengths[i])
                return false;
        return true;
    }

    /**
     * Moves readPos one byte on; returns the bytes available from there, or 0 when too few are
     * there to search (the byte is then searched later, see processPendingBytes).
     */
    int movePos(int requiredForFlushing, int requiredForFinishing) {
        ++readPos;
        int avail = writePos - readPos;
        if (avail < requiredForFlushing) {
            // While finishing, a shorter tail is searched when it has at least
            // requiredForFinishing bytes; otherwise the byte waits.
            if (avail < requiredForFinishing || !finishing) {
                ++pendingSize;
                avail = 0;
            }
        }
        return avail;
    }

    /** Moves to the next byte and returns the matches found there. */
    public abstract MatchList nextMatches();

    /** Moves over len bytes, adding them to the search structures without collecting matches. */
    public abstract void skip(int len);
}
