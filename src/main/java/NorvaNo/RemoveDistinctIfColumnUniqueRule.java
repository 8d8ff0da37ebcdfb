/*
 * Rewrite rule that walks the query with a DistinctVisitor built on the shared context. Exceptions
 * from the walk go to the shared errors list, but one from creating the visitor still propagates.
 */
package NorvaNo;

import java.util.List;

final class RemoveDistinctIfColumnUniqueRule extends RewriteRule {

    public RemoveDistinctIfColumnUniqueRule(QueryContext qData, List<Exception> errors) {
      super(RuleType.RemoveDistinctIfColumnUnique, qData, errors);
    }

    @Override
    public void apply(ClauseBase q, RewriteResult scope) {
      DistinctVisitor distinctVisitor = new DistinctVisitor(context);
      try {
        q.process(distinctVisitor);
      } catch (Exception e) {
    	errors.add(e);
      }
    }
      
    @Override
    protected boolean isApplicable(ClauseBase q) {
        return checkApplicable(q);
    }
}
