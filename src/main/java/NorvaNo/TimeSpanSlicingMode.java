/*
 * Slicing mode for a time span of spanSeconds between a start and an end column. Matches whose
 * rule column fits the start column collect on the left, those fitting the end column on the
 * right, and each addition re-links the two lists. It also holds the slicer descriptor and a set
 * of query nodes marked as seen.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TimeSpanSlicingMode extends SlicingMode {

    public TimeSpanSlicingMode(long spanSeconds, String startColumn, String endColumn) {
        super(SlicingType.TimeSpan);
        this.spanSeconds = spanSeconds;
        this.startColumn = startColumn;
        this.endColumn = endColumn;
        this.leftMatches = new ArrayList<SliceMatch>();
        this.rightMatches = new ArrayList<SliceMatch>();
        this.seenItems = new HashSet<AbstractQueryNode>();
    }

    @Override
    protected void checkSlicingType(SlicingType slicingType) {
        // Any other slicing type is rejected with a RuntimeException.
        if (slicingType != SlicingType.TimeSpan)
            throw new RuntimeException("Slicing type should be Restriction.TimeSpan.");
    }

    void addMatch(SliceMatch match, boolean start) {

        // start chooses the side; a match whose column fits neither is not stored, but the lists
        // are still re-linked.
        if (start && StringUtil.matches(getStartColumn(), match.getRule().getColumnName()))
            leftMatches.add(match);
        if (!start && StringUtil.matches(getEndColumn(), match.getRule().getColumnName()))
            rightMatches.add(match);

        // Link every left match with every right match
        for (SliceMatch lm : leftMatches) {
            for (SliceMatch rm : rightMatches) {
                lm.setLeft(lm);
                lm.setRight(rm);

                rm.setLeft(lm);
                rm.setRight(rm);
            }
        }
    }

    void setSlicer(ItemDescriptor slicer) {
        this.slicer = slicer;
    }

    ItemDescriptor getSlicer() {
        return this.slicer;
    }

    boolean hasLeftMatches() {
        return !leftMatches.isEmpty();
    }

    boolean hasRightMatches() {
        return !rightMatches.isEmpty();
    }

    Clock getLeftBound() {
        return leftBound;
    }

    Clock getRightBound() {
        return rightBound;
    }

    void markSeen(AbstractQueryNode item) {
        seenItems.add(item);
    }

    /**
     * True only for nodes passed to markSeen; the set compares them by equals and hashCode.
     */
    boolean isSeen(AbstractQueryNode item) {
        return seenItems.contains(item);
    }


    private long spanSeconds;
    private String startColumn;
    private String endColumn;


    public long getSpanSeconds() {
        return this.spanSeconds;
    }

    public String getStartColumn() {
        return this.startColumn;
    }

    public String getEndColumn() {
        return this.endColumn;
    }

    private List<SliceMatch> leftMatches;
    private List<SliceMatch> rightMatches;

    private ItemDescriptor slicer;
    private Clock leftBound;
    private Clock rightBound;
    
    private HashSet<AbstractQueryNode> seenItems;


    @Override
    public String toString() {
        return "<SlicingMode:" + SlicingType.TimeSpan
                + "(" + spanSeconds + " s, " + startColumn + "/" + endColumn + ")>";
    }
}
