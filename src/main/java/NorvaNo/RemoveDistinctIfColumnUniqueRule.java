package NorvaNo;

import java.util.List;

/**
 * Runs DistinctVisitor over the statement and records failures in errors instead of throwing.
 */
final class RemoveDistinctIfColumnUniqueRule extends RewriteRule {

    public RemoveDistinctIfColumnUniqueRule(QueryData qData, List<Exception> errors) {
      super(RuleType.RemoveDistinctIfColumnUnique, qData, errors);
    }

    @Override
    public void apply(ClauseBase q, RuleScope scope) {
      DistinctVisitor distinctVisitor = new DistinctVisitor(queryData);
      try {
        q.accept(distinctVisitor);
      } catch (Exception e) {
    	errors.add(e);
      }
    }
      
    @Override
    protected boolean isApplicable(ClauseBase q) {
        return checkApplicable(q);
    }
}
