/*
 * Rewrites a select statement by walking the join chain that hangs off its first FROM item. Each
 * join that no scanned join clause touches is kept, and the walk stops at the first join that must
 * stay as it is. A join condition that contains a scanned clause is split: the clause moves into
 * WHERE and the rest stays on the join. The kept joins are rebuilt as a fresh nested chain under a
 * clone of the statement, and the stopping join, if any, goes onto a new FROM item. rewrite
 * returns null whenever nothing applies, leaving the original statement as it was.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JoinEliminator  extends SelectListRewriter {
	
	public JoinEliminator(QueryContext context) {
		super(context);
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}	

	@Override
	protected QueryBuilder rewrite(QueryContext context, ExecutionContext sharedContext) throws Exception {
		ClauseBase current = context.getStatement();
		
		if (!(current instanceof QueryBuilder2)) return null;
		// Clauses the context has already collected as joins. Any join, condition or following
		// item found among them, compared by identity, stops that join from being kept.
		List  scanned = context.getClauses(ClauseType.Join);
		
		ItemDescriptor fromclause = current.getFrom();
		if (fromclause == null) return null;
		if (hasSubquery(fromclause)) return null;
		
		// Work on a clone so the statement held by the context is not changed; the clone is what
		// gets returned.
		QueryBuilder2 query = (QueryBuilder2) (current.clone());
		
		//join children of from clause
        CloneableList handledJoins = null;
        List handledConditions = null;
        
        SqlCondition remainedCondition = null;
        
        ItemDescriptor tableClause = null;
        SqlCondition tableCondtion = null;
        EvalScope tableScope = null;
        
        // Each pass moves fromclause to the table of the current join, so the walk follows item,
        // join, table, join until a table has no join or a join is rejected.
        for (; fromclause!=null && fromclause.getJoin() != null;) {
            JoinClause currentJoin = fromclause.getJoin();
            ItemDescriptor next = fromclause.getNext();
            fromclause = currentJoin.getTable();
            
            SqlCondition cond = currentJoin.getCondition();
            boolean isReal = true;
            if (hasSubquery(fromclause))
                isReal = false;
            else if (scanned != null) {
                for (Iterator it = scanned.iterator(); it.hasNext();) {
                	final Object clause = it.next();
                    if (clause == null){ 
                    	continue;
                    }
                    if (clause == currentJoin || clause == cond) {
                        isReal = false;
                        break;
                    }                    
                    // If the item after the current one, or that item's own join, is a scanned
                    // clause, the walk also ends here.
                    if(next != null&& (clause == next || clause == next.getJoin()) ){
            			isReal = false;  
            			break;
                    }
                    // A scanned clause nested in the join condition is accepted only for inner
                    // joins, because it is lifted into WHERE, and moving a predicate out of an
                    // outer join's ON into WHERE changes the result.
                    if (QueryContext.relationOf(cond, clause) == QueryContext.Relation.Nested) {                    	
                    	if (currentJoin.getType() != EvalScope.INNER) {
                    		isReal = false;                    	
                    		break;
                    	}  

                    	SqlCondition[] pair = splitCondition(cond, clause);
                    	if (pair == null) {
                    		isReal = false;                    	
                    		break;
                    	}
                    	
                    	// pair[0] is the scanned clause, ANDed after any clauses lifted from
                    	// earlier joins. pair[1] is what is left of the join condition, and it is
                    	// kept on the join.
                    	remainedCondition = remainedCondition == null ? pair[0] :                   		
                    		new LogicalCondition(remainedCondition, LogicalOperator.And, pair[0]);

                    	cond = pair[1];
                    }
                }
            }
            
            // The rejected join's table, condition and type are kept whole so they can be
            // reattached; that table still carries any joins that follow it.
            if (!isReal) {
            	tableClause = fromclause;
            	tableCondtion = cond;
            	tableScope = currentJoin.getType();
            	break;
            }
            
            if (handledJoins == null) 
            	handledJoins = new CloneableList();
            
            if (handledConditions == null) 
            	handledConditions = new ArrayList();
            
            handledJoins.add(currentJoin);
            handledConditions.add(cond);
        }
        
        // No join was kept, so there is nothing to rewrite.
        if (null == handledJoins) return null;
        
        JoinClause tableWithJoin = null;
        // Rebuilds the kept joins from last to first, so each join's table receives the join built
        // in the step before. Example: kept J1 on T1 and J2 on T2 give J2' = (T2 with no join),
        // then J1' = (T1 joined by J2').
        for (int i = handledJoins.size() - 1; i >= 0; i--) {
            ItemDescriptor right = withJoin(((JoinClause)handledJoins.get(i)).getTable(), tableWithJoin);
            SqlCondition cond = (SqlCondition) handledConditions.get(i);            
            EvalScope scope = ((JoinClause)handledJoins.get(i)).getType();
            
            tableWithJoin = new JoinClause(scope, right, cond);
        }
                
        // The original first FROM item, with its join replaced by the rebuilt chain.
        ItemDescriptor tableWithP2 = withJoin(query.getFrom(), tableWithJoin);        

        JoinClause tableWithP1 = tableClause == null ? null : 
        	new JoinClause(tableScope, tableClause, tableCondtion);
        
        // The new FROM item has no catalog or schema and a generated name. It takes the rejected
        // join and the rebuilt item through the same builder overloads withJoin uses for join and
        // next, with no subquery and no item set.
        query.setFrom(ItemDescriptor.builder(null, null, makeName("mj1234567890")).with(tableWithP1).with(tableWithP2).with((QueryBuilder)null).with((NamedItemSet)null).build());
        
        SqlCondition cond = query.getWhere();
        // Lifted clauses are ANDed after an existing WHERE, or become the WHERE when there was
        // none.
        if (remainedCondition != null) {
        	if (cond != null) {
        		query.setWhere(new LogicalCondition(cond, LogicalOperator.And, remainedCondition));
        	} else {
        		query.setWhere(remainedCondition);
        	}        	
        }
        
        return query;
    }

	/**
	 * Copies every property of origin into a new descriptor except the join, which is set to
	 * replacer.
	 */
	public static ItemDescriptor withJoin(ItemDescriptor origin, JoinClause replacer) {
        return ItemDescriptor.builder(origin.getCatalog(), origin.getSchema(), origin.getName())
        		.with(origin.getAlias())
        		.with(replacer)
                .with(origin.getNext()).with(origin.getSubquery()).with(origin.getItems())  
                .with(origin.getHints()).with(origin.getOptions()).build();
	}

	/**
	 * Splits an AND tree into {clause, rest}, matching clause by identity and recursing into the
	 * side that nests it. It returns null on a non-AND node, on a side that is not a SqlCondition,
	 * or when the clause is not found. Example: for A AND (B AND C) with clause C, the recursion
	 * on the right gives {C, B}, and this level returns {C, B AND A}.
	 */
	private SqlCondition[] splitCondition(SqlCondition scope, Object clause) {
		if (scope instanceof LogicalCondition) {
			LogicalCondition pair = (LogicalCondition)scope; 
			
			if (pair.getOperator() != LogicalOperator.And) return null;
			
			Condition cond1 = pair.getLeft();            
			if (!(cond1 instanceof SqlCondition)) return null;
			
			SqlCondition a1 = (SqlCondition)cond1;
            
            Condition cond2 = pair.getRight();
			if (!(cond2 instanceof SqlCondition)) return null;
            
            SqlCondition a2 = (SqlCondition)cond2;
            
            if (a1 == clause) {
            	return new SqlCondition[] {a1, a2};
            } else if (a2 == clause) {
            	return new SqlCondition[] {a2, a1};
            } else if (QueryContext.relationOf(a1, clause) == QueryContext.Relation.Nested) {
            	SqlCondition[] ancestor = splitCondition(a1, clause);
            	if (ancestor == null) return null;
            	return new SqlCondition [] {ancestor[0], new LogicalCondition(ancestor[1], LogicalOperator.And, a2)};
            } else if (QueryContext.relationOf(a2, clause) == QueryContext.Relation.Nested) {
            	SqlCondition[] ancestor = splitCondition(a2, clause);
            	if (ancestor == null) return null;
            	return new SqlCondition [] {ancestor[0], new LogicalCondition(ancestor[1], LogicalOperator.And, a1)};
            }
		}
		return null;
	}
}
