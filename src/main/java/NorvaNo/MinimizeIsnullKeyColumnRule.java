/*
 * Rewrite rule that runs IsnullKeyColumnRewriter, built on the shared context, over the query
 * wrapped as a SqlStatement. Any exception from building or running the rewriter is added to the
 * shared errors list, so apply does not throw it.
 */
package NorvaNo;

import java.util.List;

final class MinimizeIsnullKeyColumnRule extends RewriteRule {
    public MinimizeIsnullKeyColumnRule(QueryContext connection, List<Exception> errors) {
      super(RuleType.MinimizeIsnullKeyColumn, connection, errors);
    }

    @Override
    public void apply(ClauseBase q, RewriteResult scope) {
      try {	
        IsnullKeyColumnRewriter isnullRewriter = new IsnullKeyColumnRewriter(context);
        isnullRewriter.rewrite(new SqlStatement(q));	
      } catch (Exception ex) {	
        errors.add(ex);	
      }
    }
    
    @Override
    protected boolean isApplicable(ClauseBase q) {
      return checkApplicable(q);
    }
  }
