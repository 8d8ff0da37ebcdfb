package NorvaNo;

/**
 * The window of a window function call: {@code OVER ([PARTITION BY e, ...] [ORDER BY o, ...]
 * [{ROWS|RANGE} {start | BETWEEN start AND end}])}. A bound is a {@link WindowFrameBound}, with an
 * offset for n PRECEDING and n FOLLOWING. Without a frame the window runs from the start of the
 * partition to the current row and its peers when it is ordered, over the whole partition
 * otherwise.
 */
public class WindowSpec implements DeepCloneable {
    private CloneableList<AbstractQueryNode> partitionBy = new CloneableList<AbstractQueryNode>();
    private CloneableList<OrderByItem> orderBy = new CloneableList<OrderByItem>();
    private boolean framed;
    private boolean rows;
    /**
     * These defaults equal the unframed ordered window, but framed stays false, so toString writes
     * no frame for them.
     */
    private WindowFrameBound start = WindowFrameBound.UNBOUNDED_PRECEDING;
    private AbstractQueryNode startOffset;
    private WindowFrameBound end = WindowFrameBound.CURRENT_ROW;
    private AbstractQueryNode endOffset;

    public CloneableList<AbstractQueryNode> getPartitionBy() {
        return partitionBy;
    }

    public CloneableList<OrderByItem> getOrderBy() {
        return orderBy;
    }

    /** True when the window names its frame (ROWS or RANGE). */
    public boolean isFramed() {
        return framed;
    }

    /** True for a ROWS frame (bounds count rows), false for RANGE (bounds include peers). */
    public boolean isRows() {
        return rows;
    }

    public WindowFrameBound getStart() {
        return start;
    }

    public WindowFrameBound getEnd() {
        return end;
    }

    /** The n of n PRECEDING / n FOLLOWING at the start, or null. */
    public AbstractQueryNode getStartOffset() {
        return startOffset;
    }

    /** The n of n PRECEDING / n FOLLOWING at the end, or null. */
    public AbstractQueryNode getEndOffset() {
        return endOffset;
    }

    /** Sets the frame; a null end means CURRENT ROW. */
    public void setFrame(boolean rows, WindowFrameBound start, AbstractQueryNode startOffset, WindowFrameBound end,
                         AbstractQueryNode endOffset) {
        this.framed = true;
        this.rows = rows;
        this.start = start;
        this.startOffset = startOffset;
        // CURRENT ROW stands in for null so text() never switches on a null bound, which would
        // throw.
        this.end = end == null ? WindowFrameBound.CURRENT_ROW : end;
        this.endOffset = endOffset;
    }

    /** The expressions of the window (partition, order and offsets), to bind and visit. */
    java.util.List<AbstractQueryNode> getExpressions() {
        // Order is partition expressions, order expressions, start offset, end offset; absent
        // offsets are left out.
        java.util.List<AbstractQueryNode> out = new java.util.ArrayList<AbstractQueryNode>(partitionBy);
        for (OrderByItem o : orderBy) {
            out.add(o.getExpression());
        }
        if (startOffset != null) {
            out.add(startOffset);
        }
        if (endOffset != null) {
            out.add(endOffset);
        }
        return out;
    }

    /**
     * Reads the window after OVER.
     *
     * @throws Exception for a syntax error.
     */
    static WindowSpec parse(Parser parser, ClauseBase statement) throws Exception {
        WindowSpec w = new WindowSpec();
        // The clauses are optional but read only in this order: PARTITION BY, ORDER BY, then the
        // frame.
        parser.setSort("(");
        if (parser.readRecord().matchesIdentifier("PARTITION")) {
            parser.readNext();
            parser.setSort("BY");
            do {
                w.partitionBy.add(ParserUtils.parseExpression(parser, statement));
            } while (ParserUtils.skipComma(parser));
        }
        if (parser.readRecord().matchesIdentifier("ORDER")) {
            parser.readNext();
            parser.setSort("BY");
            do {
                AbstractQueryNode e = ParserUtils.parseExpression(parser, statement);
                boolean desc = false;
                // ASC is accepted and dropped: only DESC is stored, ascending being the default.
                if (parser.readRecord().matchesIdentifier("DESC")) {
                    parser.readNext();
                    desc = true;
                } else if (parser.readRecord().matchesIdentifier("ASC")) {
                    parser.readNext();
                }
                w.orderBy.add(new OrderByItem(e, desc));
            } while (ParserUtils.skipComma(parser));
        }
        if (parser.readRecord().matchesIdentifier("ROWS") || parser.readRecord().matchesIdentifier("RANGE")) {
            // Consumes ROWS or RANGE; rows is true only for ROWS.
            boolean rows = parser.readNext().matchesText("ROWS");
            if (parser.readRecord().matchesIdentifier("BETWEEN")) {
                parser.readNext();
                // bound returns the kind of bound and hands back any offset through this
                // one-element array.
                AbstractQueryNode[] so = new AbstractQueryNode[1];
                WindowFrameBound s = bound(parser, statement, so);
                parser.setSort("AND");
                AbstractQueryNode[] eo = new AbstractQueryNode[1];
                WindowFrameBound e = bound(parser, statement, eo);
                w.setFrame(rows, s, so[0], e, eo[0]);
            } else {
                AbstractQueryNode[] so = new AbstractQueryNode[1];
                WindowFrameBound s = bound(parser, statement, so);
                // "ROWS 2 PRECEDING" is kept as BETWEEN 2 PRECEDING AND CURRENT ROW.
                w.setFrame(rows, s, so[0], WindowFrameBound.CURRENT_ROW, null);
            }
            // Checked only after the whole frame is read, so an offset at either end of a RANGE
            // frame fails.
            if (!rows && (w.startOffset != null || w.endOffset != null)) {
                throw parser.error("A RANGE frame takes only UNBOUNDED and CURRENT ROW bounds.");
            }
        }
        parser.setSort(")");
        return w;
    }

    /** UNBOUNDED PRECEDING | UNBOUNDED FOLLOWING | CURRENT ROW | n PRECEDING | n FOLLOWING */
    private static WindowFrameBound bound(Parser parser, ClauseBase statement, AbstractQueryNode[] offset) throws Exception {
        if (parser.readRecord().matchesIdentifier("UNBOUNDED")) {
            parser.readNext();
            Token t = parser.readNext();
            if (t.matchesText("PRECEDING")) {
                return WindowFrameBound.UNBOUNDED_PRECEDING;
            }
            if (t.matchesText("FOLLOWING")) {
                return WindowFrameBound.UNBOUNDED_FOLLOWING;
            }
            throw parser.error(ExceptionHelper.format("Expected PRECEDING or FOLLOWING but found '{0}'.", t.text));
        }
        if (parser.readRecord().matchesIdentifier("CURRENT")) {
            parser.readNext();
            parser.setSort("ROW");
            return WindowFrameBound.CURRENT_ROW;
        }
        // Any other start is read as an offset expression: for "3 PRECEDING" the offset is 3.
        offset[0] = ParserUtils.parseExpression(parser, statement);
        Token t = parser.readNext();
        if (t.matchesText("PRECEDING")) {
            return WindowFrameBound.PRECEDING;
        }
        if (t.matchesText("FOLLOWING")) {
            return WindowFrameBound.FOLLOWING;
        }
        throw parser.error(ExceptionHelper.format("Expected PRECEDING or FOLLOWING but found '{0}'.", t.text));
    }

    @Override
    public Object clone() {
        WindowSpec w = new WindowSpec();
        // Lists and offsets are cloned too, so the copy can be bound or changed without touching
        // this window.
        w.partitionBy = (CloneableList<AbstractQueryNode>) partitionBy.clone();
        w.orderBy = (CloneableList<OrderByItem>) orderBy.clone();
        w.framed = framed;
        w.rows = rows;
        w.start = start;
        w.startOffset = startOffset == null ? null : (AbstractQueryNode) startOffset.clone();
        w.end = end;
        w.endOffset = endOffset == null ? null : (AbstractQueryNode) endOffset.clone();
        return w;
    }

    /** The window as SQL text: OVER (...). */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("OVER (");
        String sep = "";
        if (!partitionBy.isEmpty()) {
            sb.append("PARTITION BY ");
            for (int i = 0; i < partitionBy.size(); i++) {
                sb.append(i > 0 ? ", " : "").append(partitionBy.get(i));
            }
            sep = " ";
        }
        if (!orderBy.isEmpty()) {
            sb.append(sep).append("ORDER BY ");
            for (int i = 0; i < orderBy.size(); i++) {
                // ASC is never written, as it is the default.
                sb.append(i > 0 ? ", " : "").append(orderBy.get(i).getExpression()).append(orderBy.get(i).isDescending() ? " DESC" : "");
            }
            sep = " ";
        }
        if (framed) {
            // Always the BETWEEN form: a parsed "ROWS 2 PRECEDING" comes out as "ROWS BETWEEN 2
            // PRECEDING AND CURRENT ROW", with the same meaning.
            sb.append(sep).append(rows ? "ROWS BETWEEN " : "RANGE BETWEEN ").append(text(start, startOffset)).append(" AND ")
              .append(text(end, endOffset));
        }
        return sb.append(')').toString();
    }

    private static String text(WindowFrameBound b, AbstractQueryNode offset) {
        switch (b) {
            case UNBOUNDED_PRECEDING:
                return "UNBOUNDED PRECEDING";
            case UNBOUNDED_FOLLOWING:
                return "UNBOUNDED FOLLOWING";
            case CURRENT_ROW:
                return "CURRENT ROW";
            case PRECEDING:
                return offset + " PRECEDING";
            // Reached for FOLLOWING, and for any bound not named above.
            default:
                return offset + " FOLLOWING";
        }
    }
}
