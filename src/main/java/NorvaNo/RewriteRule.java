package NorvaNo;

import java.util.List;

/**
 * A rewrite rule of the query engine: when it applies to a statement ({@link #isApplicable}) it
 * changes the statement in place ({@link #apply}) and tells the outcome in a
 * {@link RewriteResult}. A rule collects what fails in the error list rather than throwing, so a
 * failed optimization leaves the statement as it was.
 */
public abstract class RewriteRule {
    protected final RuleType type;
    protected final QueryContext context;
    /**
     * The list is passed in, not made here, so failures land in the caller's list.
     */
    protected final List<Exception> errors;

    protected RewriteRule(RuleType type, QueryContext context, List<Exception> errors) {
        this.type = type;
        this.context = context;
        this.errors = errors;
    }

    /** Rewrites the statement. */
    public abstract void apply(ClauseBase statement, RewriteResult result);

    /** True when the rule rewrites the statement. */
    protected abstract boolean isApplicable(ClauseBase statement);

    /** A query, with the rule not switched off for the connection (DisableEngineOptimization). */
    protected boolean checkApplicable(ClauseBase statement) {
        // With no context nothing counts as disabled, so only the statement being a QueryBuilder
        // decides.
        return statement instanceof QueryBuilder && (context == null || !context.isDisabled(type));
    }
}
