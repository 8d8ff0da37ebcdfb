/*
 * Mutable cursor: a position, an end and a limit, optionally flagged as a range or as a window
 * with its own start and count.
 */
package NorvaNo;

final class RangeState {
	final RangeHelper helper = new RangeHelper();
	final int[] slots = new int[4];
	int pos;
	int end;
	int limit;
	boolean hasRange;
	boolean hasWindow;
	int start;
	int count;

	void reset() {
		// Only pos changes here; end, limit and both flags keep their previous values.
		pos = 1073741824;
	}

	void setPosition(int position, int endPosition, int limitPosition) {
		this.pos = position;
		this.end = endPosition;
		this.limit = limitPosition;
		this.hasRange = false;
	}

	void setRange(int position, int value, int capacity) {
		this.pos = position;
		this.end = value + 1;
		this.limit = capacity;
		this.hasRange = true;
		this.hasWindow = false;
	}

	void setWindow(int position, int min, int max, int base, int capacity) {
		this.pos = position;
		// end is one past the value, or one past min plus base in a window. For example, min 2
		// with base 5 gives end 8.
		this.end = min + base + 1;
		this.limit = capacity;
		this.hasRange = true;
		this.hasWindow = true;
		this.start = min;
		this.count = max;
	}
}
