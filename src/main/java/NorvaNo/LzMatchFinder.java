/*
 * Finds earlier occurrences of the bytes at the current read position inside a sliding window. A
 * hash table returns the latest positions for short, medium and long hashes. The long-hash entry
 * heads a binary tree held in links, with two child slots per cyclic window position, ordered by
 * comparing the bytes that follow. nextMatches checks the short and medium candidates, then walks
 * the tree, adding strictly longer matches to the shared MatchList while relinking the tree around
 * the current position; skip does the same relinking without collecting matches. Both first call
 * moveWindow, which keeps position and cyclicPos advancing together.
 */
package NorvaNo;

final class LzMatchFinder extends MatchFinder
{
	private final LzHashTable matchTable;
	private final int[] links;
	private final MatchList matchList;
	private final int cutValue;
	private final int windowSize;

	private int cyclicPos = -1;
	private int position;

	LzMatchFinder(int dictionarySize, int keepSizeBefore, int keepSizeAfter,
			   int matchMaxLen, int historySize, int cutValue)
	{
		super(dictionarySize, keepSizeBefore, keepSizeAfter, matchMaxLen, historySize);
		// One more than the dictionary size, so a delta equal to dictionarySize still passes the
		// delta < windowSize checks.
		windowSize = dictionarySize + 1;
		// With this start, a stored position of 0 gives a delta of at least windowSize, which
		// every window check rejects.
		position = windowSize;
		this.matchTable = new LzHashTable(dictionarySize);
		// Even index (cyclicPos*2) holds one child and the odd index the other.
		this.links = new int[windowSize * 2];
		this.matchList = new MatchList(matchMaxLen - 1);
		// Default depth example: matchMaxLen 273 gives 16 + 136 = 152 tree steps per search.
		this.cutValue = cutValue > 0 ? cutValue : 16 + matchMaxLen / 2;
	}

	private int moveWindow()
	{
		final int available = movePos(this.niceMatchLen, 4);
		// Zero available bytes leaves position and cyclicPos unchanged.
		if (available != 0) {
			if (++position == Integer.MAX_VALUE) {
				// Shift all stored positions down before the counter overflows
				final int offset = Integer.MAX_VALUE - windowSize;
				this.matchTable.fillAll(offset);
				normalize(this.links, offset);
				// After the shift, position equals windowSize again, the same as its starting
				// value.
				position -= offset;
			}
			// cyclicPos starts at -1, so the first advance lands on slot 0.
			if (++cyclicPos == windowSize) {
				cyclicPos = 0;
			}
		}
		return available;
	}

	@Override
	public MatchList nextMatches()
	{
		// The list object is reused on every call, so callers must read it before the next call.
		matchList.count = 0;

		int niceLen = this.maxMatchLen;
		int lenLimit = this.niceMatchLen;
		final int available = moveWindow();
		// Near the end of input both limits shrink to the available bytes so the comparisons never
		// read past them.
		if (available < niceLen) {
			if (available == 0) {
				return matchList;
			}
			niceLen = available;
			if (lenLimit > available) {
				lenLimit = available;
			}
		}

		matchTable.updateHash(this.buffer, this.readPos);
		// Deltas are current position minus stored position; for example position 1000 and entry
		// 990 give delta 10, reported as distance 9.
		int bestLiteLen = this.position - matchTable.getShortEntry();
		final int bestMediumLen = this.position - matchTable.getMediumEntry();
		int pendingLinks = matchTable.getLongEntry();
		// The current position is recorded before the tree walk, while pendingLinks keeps the
		// previous head for that walk.
		matchTable.setEntry(this.position);

		int len = 0;
		if (bestLiteLen < this.windowSize && this.buffer[this.readPos - bestLiteLen] == this.buffer[this.readPos]) {
			len = 2;
			this.matchList.lengths[0] = len;
			this.matchList.distances[0] = bestLiteLen - 1;
			this.matchList.count = 1;
		}
		// Skipped when it is the same candidate as the short one; bestLiteLen is then reused as
		// the delta to extend.
		if (bestLiteLen != bestMediumLen && bestMediumLen < this.windowSize && this.buffer[this.readPos - bestMediumLen] == this.buffer[this.readPos]) {
			len = 3;
			this.matchList.distances[this.matchList.count++] = bestMediumLen - 1;
			bestLiteLen = bestMediumLen;
		}
		if (this.matchList.count > 0) {
			// Extends whichever candidate was added last and stores the final length on that
			// entry.
			while (len < niceLen && this.buffer[this.readPos + len - bestLiteLen] == this.buffer[this.readPos + len]) {
				len++;
			}
			this.matchList.lengths[this.matchList.count - 1] = len;
			if (len >= lenLimit) {
				// Even on an early return the tree is still relinked so the current position stays
				// inserted.
				updateLinks(lenLimit, pendingLinks);
				return matchList;
			}
		}
		// Tree matches are kept only when longer than len, so from here they need at least 4
		// bytes.
		if (len < 3) {
			len = 3;
		}

		int count = cutValue;
		// These two slots of the current position wait to receive the next smaller and next larger
		// subtree.
		int pendingPtr1 = (cyclicPos << 1) + 1;
		int pendingPtr0 = cyclicPos << 1;
		int lenLeft = 0;
		int lenRight = 0;

		while (true) {
			final int delta = this.position - pendingLinks;
			if (count-- == 0 || delta >= windowSize) {
				break;
			}
			// Shift binds after the sum, so e.g. cyclicPos 3, delta 5, windowSize 100 gives (3 - 5
			// + 100) * 2 = 196.
			final int nextPool = this.cyclicPos - delta + (delta > this.cyclicPos ? windowSize : 0) << 1;
			// Bytes below the smaller of the two bounds are already known to match, so the
			// comparison starts there.
			int matchLen = Math.min(lenLeft, lenRight);
			if (this.buffer[this.readPos + matchLen - delta] == this.buffer[this.readPos + matchLen]) {
				while (++matchLen < niceLen && this.buffer[this.readPos + matchLen - delta] == this.buffer[this.readPos + matchLen]) {
				}
				if (matchLen > len) {
					len = matchLen;
					this.matchList.lengths[this.matchList.count] = matchLen;
					this.matchList.distances[this.matchList.count] = delta - 1;
					this.matchList.count++;
					if (matchLen >= lenLimit) {
						// A candidate equal up to the limit is replaced in the tree by the current
						// position, which takes over both its children.
						this.links[pendingPtr0] = this.links[nextPool];
						this.links[pendingPtr1] = this.links[nextPool + 1];
						return matchList;
					}
				}
			}
			// A smaller candidate attaches to the pending0 side and the walk continues into its
			// other child, raising the lower bound lenRight.
			if ((this.buffer[this.readPos + matchLen - delta] & 0xff) < (this.buffer[this.readPos + matchLen] & 0xff)) {
				this.links[pendingPtr0] = pendingLinks;
				pendingPtr0 = nextPool + 1;
				pendingLinks = this.links[pendingPtr0];
				lenRight = matchLen;
			} else {
				this.links[pendingPtr1] = pendingLinks;
				pendingPtr1 = nextPool;
				pendingLinks = this.links[pendingPtr1];
				lenLeft = matchLen;
			}
		}
		// Zero ends both open branches, because position is never below windowSize and so delta
		// from 0 always leaves the window.
		this.links[pendingPtr1] = 0;
		this.links[pendingPtr0] = 0;
		return matchList;
	}

	/**
	 * Repeats the tree walk of nextMatches without recording matches, stopping as soon as a
	 * candidate reaches lenLimit.
	 */
	private void updateLinks(final int lenLimit, int pendingLinks)
	{
		int count = cutValue;
		int pendingPtr1 = (cyclicPos << 1) + 1;
		int pendingPtr0 = cyclicPos << 1;
		int lenLeft = 0;
		int lenRight = 0;

		while (true) {
			final int delta = position - pendingLinks;
			if (count-- == 0 || delta >= windowSize) {
				break;
			}
			final int nextPool = cyclicPos - delta + (delta > cyclicPos ? windowSize : 0) << 1;
			int len = Math.min(lenLeft, lenRight);
			if (buffer[readPos + len - delta] == buffer[readPos + len]) {
				while (++len != lenLimit) {
					if (buffer[readPos + len - delta] != buffer[readPos + len]) {
						break;
					}
				}
				if (len == lenLimit) {
					links[pendingPtr0] = links[nextPool];
					links[pendingPtr1] = links[nextPool + 1];
					return;
				}
			}
			if ((buffer[readPos + len - delta] & 0xff) < (buffer[readPos + len] & 0xff)) {
				links[pendingPtr0] = pendingLinks;
				pendingPtr0 = nextPool + 1;
				pendingLinks = links[pendingPtr0];
				lenRight = len;
			} else {
				links[pendingPtr1] = pendingLinks;
				pendingPtr1 = nextPool;
				pendingLinks = links[pendingPtr1];
				lenLeft = len;
			}
		}

		links[pendingPtr1] = 0;
		links[pendingPtr0] = 0;
	}

	@Override
	public void skip(int lenLimit)
	{
		// Each iteration advances one position; an iteration with no available bytes still uses up
		// one count.
		while (lenLimit-- > 0) {
			int len = this.niceMatchLen;
			final int available = moveWindow();
			if (available < len) {
				if (available == 0) {
					continue;
				}
				len = available;
			}

			matchTable.updateHash(this.buffer, this.readPos);
			final int lastPos = matchTable.getLongEntry();
			matchTable.setEntry(this.position);
			updateLinks(len, lastPos);
		}
	}
}
