package NorvaNo;

import java.util.List;

/**
 * Rewrite that clears catalog qualifiers from column references in a clause.
 */
public final class CatalogQualifierRemover
  extends ClauseRewriter
{
  public CatalogQualifierRemover(QueryContext queryContext, List<Exception> errorList)
  {
    super(RewriteKind.RemoveCatalogColumnQualifier, queryContext, errorList);
  }
  
  @Override
  public void execute(ClauseBase clause, RewriteResult result)
  {
    // A new visitor per call shares this rewriter's error list, so its errors are collected there.
    new KeyClearingVisitor(null, errors).visit(clause, context, result);
  }
  
  @Override
  protected boolean accepts(ClauseBase clause)
  {
    return matches(clause);
  }
}
