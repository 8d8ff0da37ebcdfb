package NorvaNo;

/**
 * A table node spanning the keys from its start to its end.
 */
public class TableRange extends TableNode {
    private final int start;
    private final int end;

    public TableRange(int start, int end) {
        // A range of one key, with start equal to end, is allowed. Only a reversed range is
        // refused.
        if (end < start) {
            throw new IllegalArgumentException("The range ends (" + end + ") before it starts (" + start + ").");
        }
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
