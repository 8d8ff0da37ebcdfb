/*
 * Rewrite rule for criteria that contain subqueries. apply runs a CriteriaVisitor for this rule
 * type over the statement, and applicability is decided by the base class check.
 */
package NorvaNo;

import java.util.List;

final class SubQueryCriteria extends RewriteRule
{

    public SubQueryCriteria(QueryContext connection, List<Exception> logger)
    {
        super(RuleType.CriteriaWithSubQuery, connection, logger);
    }


    @Override
    public void apply(ClauseBase baseStatement, RewriteResult type)
    {
        CriteriaVisitor visitor = new CriteriaVisitor(RuleType.CriteriaWithSubQuery, null, errors);
        // The statement must be a QueryBuilder; any other ClauseBase fails the cast.
        visitor.visit((QueryBuilder)baseStatement, context, type);
    }

    @Override
    protected boolean isApplicable(ClauseBase baseStatement)
    {
        return checkApplicable(baseStatement);
    }
}
