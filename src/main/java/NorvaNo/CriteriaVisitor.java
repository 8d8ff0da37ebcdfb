package NorvaNo;

import java.util.List;

/**
 * Rewrites the criteria (WHERE and HAVING) of a query that hold a subquery whose rows count only
 * by membership: IN / NOT IN (SELECT ...) and [NOT] EXISTS (SELECT ...). Such a subquery needs
 * neither DISTINCT nor ORDER BY (unless a LIMIT or OFFSET picks its rows), so both are dropped and
 * its rows are neither made unique nor sorted. Subqueries in the criteria of subqueries are
 * rewritten the same way; each subquery met is then handed to the next visitor, if any. What
 * fails goes to the error list.
 */
final class CriteriaVisitor {
    private final RuleType kind;
    private final ScriptVisitor next;
    private final List<Exception> errors;
    private boolean changed;

    CriteriaVisitor(RuleType kind, ScriptVisitor next, List<Exception> errors) {
        this.kind = kind;
        this.next = next;
        this.errors = errors;
    }

    /**
     * Rewrites the criteria of the query, unless the context switches the visitor's kind of rule
     * off, and tells the result whether any subquery changed.
     */
    public void visit(QueryBuilder query, QueryContext context, RewriteResult result) {
        // Only the CriteriaWithSubQuery rule is handled. A visitor of another kind, or one whose
        // kind the context disables, leaves the query untouched.
        if (query == null || kind != RuleType.CriteriaWithSubQuery || (context != null && context.isDisabled(kind))) {
            return;
        }
        // changed is reset on every visit, so result hears only of changes made in this query.
        changed = false;
        try {
            visitCriteria(query);
        } catch (Exception e) {
            // A failure stops the walk without being thrown. Changes made before it stay and are
            // still reported to result.
            errors.add(e);
        }
        if (changed && result != null) {
            // result's own distinct flag is passed back, so it stays as it was.
            result.update(query, true, result.isDistinct());
        }
    }

    private void visitCriteria(QueryBuilder query) throws Exception {
        visitNode(query.getWhere());
        visitNode(query.getHaving());
    }

    private void visitNode(AbstractQueryNode node) throws Exception {
        if (node == null) {
            return;
        }
        if (node instanceof QueryBuilder) {
            // A bare subquery, one not under IN or EXISTS, keeps DISTINCT and ORDER BY; only its
            // own criteria are rewritten.
            visitSubquery((QueryBuilder) node, false);
            return;
        }
        if (node instanceof Comparison) {
            Comparison c = (Comparison) node;
            if ((c.getOperator() == Operator.IN || c.getOperator() == Operator.NOT_IN) && c.getRight() instanceof QueryBuilder) {
                // The left side of IN may hold subqueries of its own.
                visitNode(c.getLeft());
                visitSubquery((QueryBuilder) c.getRight(), true);
                return;
            }
        }
        if (node instanceof FunctionCall && ((FunctionCall) node).isExists()) {
            // EXISTS holds its subquery as the first argument.
            visitSubquery((QueryBuilder) ((FunctionCall) node).getArguments().get(0), true);
            return;
        }
        for (AbstractQueryNode child : ParserUtils.childrenOf(node)) {
            visitNode(child);
        }
    }

    /** A subquery of the criteria; a membership one loses DISTINCT and ORDER BY. */
    private void visitSubquery(QueryBuilder sub, boolean membership) throws Exception {
        if (membership && sub.getLimitExpression() == null && sub.getOffsetExpression() == null) {
            if (sub.isDistinct()) {
                sub.setDistinct(false);
                changed = true;
            }
            if (!sub.getOrderBy().isEmpty()) {
                sub.setOrderBy(new CloneableList<OrderByItem>());
                changed = true;
            }
        }
        // Nested criteria are rewritten before the next visitor sees the subquery.
        visitCriteria(sub);
        if (next != null) {
            sub.process(next);
        }
    }
}
