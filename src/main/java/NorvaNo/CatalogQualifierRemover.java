/*
 * A rewrite rule of the catalog-qualifier removal type. apply hands the clause, the rule's context
 * and the result to a KeyClearingVisitor that is built with a null first argument and the rule's
 * error list, and isApplicable defers to checkApplicable.
 */
package NorvaNo;

import java.util.List;

public final class CatalogQualifierRemover
  extends RewriteRule
{
  public CatalogQualifierRemover(QueryContext queryContext, List<Exception> errorList)
  {
    super(RuleType.RemoveCatalogColumnQualifier, queryContext, errorList);
  }
  
  @Override
  public void apply(ClauseBase clause, RewriteResult result)
  {
    new KeyClearingVisitor(null, errors).visit(clause, context, result);
  }
  
  @Override
  protected boolean isApplicable(ClauseBase clause)
  {
    return checkApplicable(clause);
  }
}
