/*
 * A pushdown analyzer that accepts only equality comparisons on a fixed list of schema and name
 * columns. It refuses OR conditions, order items, joins and the nodes checked by c. Any non-null
 * condition given to the SqlCondition check is recorded under ClauseType.Having and refused. When
 * the base analysis finds no pushdown at all, the result is replaced by a Partial one carrying the
 * same three values.
 */
package NorvaNo;

public final class InformationSchemaFilter extends PushdownAnalyzer
{
    /**
     * These are the only column names whose EQUAL comparisons are accepted for pushdown.
     */
    private static final String [] ALLOWED_COLUMNS =
        {
            "TABLE_SCHEMA",
            "TABLE_NAME",
            "CONSTRAINT_SCHEMA",
            "REFERENCED_TABLE_SCHEMA",
            "ROUTINE_SCHEMA",
            "SPECIFIC_SCHEMA",
            "SPECIFIC_NAME",
            "db"
        };
    
    @Override
    protected  PushdownResult a(QueryBuilder query)
    {
        PushdownOutcome pr = (PushdownOutcome) super.a(query);
        
        // A None result becomes Partial, with the b(), c() and d() values copied over.
        if (pr.a() == PushdownLevel.None)
        {
            PushdownOutcome piss = new PushdownOutcome(PushdownLevel.Partial);

            piss.a(pr.b());
            piss.a(pr.c());
            piss.b(pr.d());
            
            pr = piss;
        }
        
        return pr;
    }

    @Override
    protected boolean a(AbstractQueryNode condition, AnalysisContext context)
    {
        if (condition instanceof LogicalCondition)
        {
            LogicalCondition logical = (LogicalCondition) condition;
            
            // An OR is recorded with a((Object)) and refused as a whole, even when both of its
            // sides would qualify. AND and other logical operators go to the base class.
            if (logical.e() == LogicalOperator.Or)
            {
                a((Object) condition);
                return false;
            }
            else
            {
                return super.a(condition, context);
            }
        }
        
        if (!(condition instanceof Comparison))
        {
            return super.a(condition, context);
        }

        boolean returnValue = false;
        Comparison comp = (Comparison) condition;

        // A comparison qualifies only when its e() side is a ColumnRef and its operator is EQUAL.
        // For example, TABLE_NAME = 'x' passes, while TABLE_NAME LIKE 'x' is recorded and refused.
        if (comp.e() instanceof ColumnRef)
        {
            String columnName = ((ColumnRef) comp.e()).c();

            if (comp.k() == Operator.EQUAL)
            {
                if (StringUtil.containsValue(ALLOWED_COLUMNS, columnName, true))
                {
                    returnValue = true;
                }
            }
        }

        if (!returnValue)
        {
            a((Object) condition);
        }
        
        return returnValue;
    }

    @Override
    protected boolean c(AbstractQueryNode node, AnalysisContext context)
    {
        // No node passes this check.
        return false;
    }

    @Override
    protected boolean a(SqlCondition condition, AnalysisContext context)
    {
        if (null == condition)
        {
            return true;
        }
        
        a(condition, ClauseType.Having);
        return false;
    }


    @Override
    protected boolean a(OrderByItem order, AnalysisContext context)
    {
        return false;
    }
    
    @Override
    protected boolean a(JoinClause join, AnalysisContext context)
    {
        return false;
    }

}
