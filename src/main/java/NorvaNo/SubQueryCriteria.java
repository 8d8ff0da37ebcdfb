package NorvaNo;

import java.util.List;

final class SubQueryCriteria extends CriteriaHandler
{

    public SubQueryCriteria(QuerySource connection, List<Exception> logger)
    {
        super(CriteriaKind.CriteriaWithSubQuery, connection, logger);
    }


    @Override
    public void visit(ClauseBase baseStatement, VisitContext type)
    {
        // Each visit uses a new visitor that shares this handler's error list.
        CriteriaVisitor visitor = new CriteriaVisitor(CriteriaKind.CriteriaWithSubQuery, null, errors);
        visitor.visit((QueryBuilder)baseStatement, querySource, type);
    }

    @Override
    protected boolean matches(ClauseBase baseStatement)
    {
        return checkStatement(baseStatement);
    }
}
