package NorvaNo;

/**
 * A slicing comparison found in a query ({@link #getRule()}: the comparison on a column), linked
 * by a {@link TimeSpanSlicingMode} to the match on the span's start column (left) and the one on
 * its end column (right).
 */
public class SliceMatch {
    private final Comparison rule;
    /**
     * left and right stay null until a span links this match.
     */
    private SliceMatch left;
    private SliceMatch right;

    public SliceMatch(Comparison rule) {
        this.rule = rule;
    }

    /** The comparison that matched. */
    public Comparison getRule() {
        return rule;
    }

    /** The match on the start column the span pairs this one with. */
    public void setLeft(SliceMatch left) {
        this.left = left;
    }

    /** The match on the end column the span pairs this one with. */
    public void setRight(SliceMatch right) {
        this.right = right;
    }
}
