/*
 * Rewrites a single-source query by moving WHERE comparisons into the ON conditions of its join
 * chain, then writes back the columns, the remaining WHERE and the rebuilt source. The visitor
 * method recurses into both sides of a union and normalizes the query. It stops early when the
 * query has no source, when any join is not INNER, or when SourceUtil.a accepts the source. The
 * static chain helper walks the joins and rebuilds each node through builders. The static
 * condition helper splits a WHERE and merges its parts into one join condition. Both helpers use
 * one-element arrays as in-out parameters.
 */
package NorvaNo;

import java.util.List;
import java.util.Vector;

class ConditionPushdownVisitor extends QueryRewriter
{
    /**
     * This field is kept across calls. It receives each rebuilt root before ExpressionUtil.a uses
     * it to map the select columns.
     */
    private SourceMap numbers = new SourceMap();

    public ConditionPushdownVisitor(QueryRewriter parent, List<Exception> outputParameter)
    {
        super(parent, outputParameter);
    }

    @Override
    public void a(ClauseBase statement, QueryOptions adv, AliasScope alias) throws Exception
    {
        if (!(statement instanceof QueryBuilder))
        {
            return;
        }

        // A union is not rewritten itself. Its r() and v() sides are each visited with the same
        // options and alias scope.
        if (statement instanceof UnionStatement)
        {
            a(((UnionStatement) statement).r(), adv, alias);
            a(((UnionStatement) statement).v(), adv, alias);
            return;
        }

        QueryBuilder query = (QueryBuilder) statement;

        // Normalization runs before the columns, WHERE and source are read, so those reads see the
        // normalized query.
        new QueryNormalizer(this, context, adv, alias).e(query);

        ExpressionList cols = query.a();
        SqlCondition condition = query.au_();
        ItemDescriptor source = query.s();

        // Without a source there is no join chain to push conditions into.
        if (null == source)
        {
            return;
        }

        ExpressionList joins = query.e();
        boolean isOkToMove = true;
        
        // Conditions are only moved when every join is an inner join.
        if (null != joins)
        {
            for (Object join2 : joins)
            {
                JoinClause join = (JoinClause) join2;

                if (OperatorScope.INNER != join.a())
                {
                    isOkToMove = false;
                    break;
                }
            }
        }
        
        if (!isOkToMove)
        {
            return;
        }
        
        if (SourceUtil.a(source.e()))
        {
            return;
        }

        // Single-element arrays let the chain helper hand back both the rebuilt source and the
        // WHERE that could not be moved.
        ItemDescriptor [] refs = {source};
        SqlCondition [] rootConditions = {condition};
        ItemDescriptor root = null;

        a(refs, rootConditions);

        // The root is built from the original source's d() value, not from refs[0], and is given
        // to numbers before any column is mapped.
        root = ItemDescriptor.b(source.d()).a();
        numbers.a(root);

        // Every entry in cols must be a ColumnRef, or the cast throws ClassCastException. Only
        // references that ExpressionUtil.a replaced are written back, so unchanged entries keep
        // their identity.
        for (int i = 0; i < cols.size(); i++)
        {
            ColumnRef col = (ColumnRef) cols.get(i);
            ColumnRef expr = (ColumnRef) ExpressionUtil.a(col, null, numbers);
            
            if (expr != col)
            {
                cols.set(i, expr);
            }
        }

        // The columns, the leftover WHERE and the new source are stored in that order.
        query.c(cols);
        query.a(rootConditions[0]);
        query.b(refs[0]);
    }

    private static void a(ItemDescriptor [] refs, SqlCondition [] conditions) throws Exception
    {
        ItemDescriptor original = refs[0];
        ItemDescriptor root = refs[0];
        SqlCondition whereCondition = conditions[0];
        // The slot is cleared at once, so at the end it holds only the WHERE that no join
        // absorbed.
        conditions[0] = null;
        ItemDescriptor previous = null;
        ItemDescriptor current = original;
        List<ItemDescriptor> nodes = new Vector<ItemDescriptor>();

        // Each pass steps current to the join's c() node. The walk stops at the first node whose
        // e() is null, so a source with no join produces no copies and refs[0] keeps the original.
        for (JoinClause join = current.e(); null != join; join = current.e())
        {
            SqlCondition condition = join.d();

            // WHERE parts are offered only to joins whose ON condition ExpressionUtil.a rejects. A
            // join it accepts is copied with its condition unchanged.
            if (!ExpressionUtil.a(condition))
            {
                SqlCondition [] conditions2 = {condition};
                SqlCondition [] wheres = {whereCondition};

                a(wheres, conditions2);
                whereCondition = wheres[0];
                // The join is rebuilt with the merged ON condition, keeping its other four parts,
                // rather than being changed in place.
                join = new JoinClause(join.a(), join.c(), conditions2[0], join.e(), join.f());
            }

            previous = current;
            current = join.c();
            // The copy carries every property of the node except its join, which is the possibly
            // rebuilt one. Its join target still refers to the node reached in the original chain.
            nodes.add(
                    ItemDescriptor.a(previous.a(), previous.b(), previous.c()).
                    a(previous.d()).
                    a(join).
                    a(previous.f()).
                    a(previous.g()).
                    a(previous.h()).
                    a(previous.m()).
                    a(previous.n()).a());
        }

        if (nodes.size() > 0)
        {
            root = nodes.get(0);

            // Each pass rebuilds nodes.get(i-1) with its join retargeted at nodes.get(i). root
            // keeps the value from the last pass, i = 1, which is the first copy joined to the
            // second. With exactly one copy the loop does not run, and that copy becomes root.
            for (int i = nodes.size() - 1; i >= 1; --i)
            {
                previous = nodes.get(i);
                current = nodes.get(i - 1);

                JoinClause join = current.e();

                root = ItemDescriptor.a(current.a(), current.b(), current.c()).
                    a(current.d()).
                    a(new JoinClause(join.a(), previous, join.d(),
                        join.e(), join.f())).
                    a(current.f()).
                    a(current.g()).
                    a(current.h()).
                    a(current.m()).
                    a(current.n()).
                    a();
            }
        }

        refs[0] = root;

        // A non-null result is WHERE text left behind. Null means every part was moved into a
        // join.
        if (null != whereCondition)
        {
            if (null != conditions[0])
            {
                conditions[0] = new LogicalCondition(whereCondition,
                        LogicalOperator.And, conditions[0]);
            }
            else
            {
                conditions[0] = whereCondition;
            }
        }
    }

    /**
     * The first array is the WHERE and the second is the join condition. A comparison rejected by
     * ExpressionUtil.a is moved with AND into the join. The children of an AND node are handled
     * recursively, and an empty side is dropped.
     */
    private static void a(SqlCondition [] whereConditions, SqlCondition [] joinConditions) throws Exception
    {
        SqlCondition where = whereConditions[0];
        SqlCondition newWhere = whereConditions[0];
        SqlCondition join = joinConditions[0];
        SqlCondition newJoin = joinConditions[0];

        // For an AND, each side that ExpressionUtil.a rejects is recursed into with the same join
        // slot. That call may empty the side to null and grow the join.
        if (where instanceof LogicalCondition && LogicalOperator.And == ((LogicalCondition) where).e())
        {
            LogicalCondition logical = (LogicalCondition) whereConditions[0];
            SqlCondition left = (SqlCondition) logical.c();
            SqlCondition right = (SqlCondition) logical.d();
            boolean mustInvert = false;
            SqlCondition [] temp = {left};

            if (!ExpressionUtil.a(left))
            {
                a(temp, joinConditions);
                mustInvert = true;
            }

            left = temp[0];
            temp[0] = right;

            if (!ExpressionUtil.a(right))
            {
                a(temp, joinConditions);
                mustInvert = true;
            }

            // The WHERE is rebuilt only when a side was recursed into. Otherwise the WHERE and
            // join come back unchanged, as they also do for OR and any other node type.
            if (mustInvert == true)
            {
                right = temp[0];

                if ((null != left) && (null != right))
                {
                    // The original operator is kept. When a child of the AND is moved, the AND is
                    // reduced to its other side.
                    newWhere = new LogicalCondition(left, logical.e(), right);
                    newJoin = joinConditions[0];
                }
                else if (null != left)
                {
                    newWhere = left;
                    newJoin = joinConditions[0];
                }
                else if (null != right)
                {
                    newWhere = right;
                    newJoin = joinConditions[0];
                }
                else
                {
                    newWhere = null;
                    newJoin = joinConditions[0];
                }
            }
        }
        else if (where instanceof Comparison)
        {
            // Example: WHERE a = 1 with join condition j gives a null WHERE and the join j AND a =
            // 1. With a null join, the join becomes a = 1 alone.
            Comparison comparison = (Comparison) where;

            if (!ExpressionUtil.a(comparison))
            {
                newWhere = null;

                if (null != newJoin)
                {
                    newJoin = new LogicalCondition(join, LogicalOperator.And, comparison);
                }
                else
                {
                    newJoin = comparison;
                }
            }
        }

        whereConditions[0] = newWhere;
        joinConditions[0] = newJoin;
    }
}
