package NorvaNo;

/**
 * Two queries joined by UNION (duplicate rows removed: {@link #isDistinct()}) or UNION ALL. A
 * longer chain nests on the left: A UNION B UNION ALL C is (A UNION B) UNION ALL C. Its select
 * list is * over the rows of both queries; the ORDER BY and row window written after the last
 * query belong to it and name the result's columns by name or position. The columns (names and
 * types) are those of the first query.
 */
public class UnionStatement extends QueryBuilder {
    private final QueryBuilder left;
    private final QueryBuilder right;

    public UnionStatement(ScriptContext context, QueryBuilder left, QueryBuilder right, boolean distinct) {
        super(context);
        this.left = left;
        this.right = right;
        this.distinct = distinct;
        // The union's own select list is a single *, so its columns come from the queries it
        // joins.
        columns.add(new Wildcard());
    }

    /** The first query (for a chain, the union of the queries before the last one). */
    public QueryBuilder getLeft() {
        return left;
    }

    /** The query after UNION [ALL]. */
    public QueryBuilder getRight() {
        return right;
    }

    @Override
    public void process(ScriptVisitor visitor) throws Exception {
        // The union's own clauses are visited first, then the left query, then the right.
        super.process(visitor);
        left.process(visitor);
        right.process(visitor);
    }

    @Override
    public Object clone() {
        // left and right are final, so their clones must go through the constructor. copyFrom then
        // copies the rest of the state.
        UnionStatement copy = new UnionStatement(scriptContext, (QueryBuilder) left.clone(), (QueryBuilder) right.clone(), distinct);
        copy.copyFrom(this);
        return copy;
    }
}
