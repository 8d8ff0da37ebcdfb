/*
 * Rewrites queries so that table references take their indexed form for a fixed position, and
 * INDEXOF calls become INSTR minus one. The column, table, expression and column-definition hooks
 * each adjust their node and then defer to the base rewriter, except that a rewritten INDEXOF is
 * returned directly. Column definitions also lose their remarks unless empty values are allowed,
 * and bit columns have true or false defaults turned into 1 or 0.
 */
package NorvaNo;

public class QueryRewriter extends BaseQueryRewriter
{

	/**
	 * Index passed to Target.applyIndex for every table reference that is rewritten.
	 */
	private int position = -1;
	private boolean emptyAllowed = false;

	public QueryRewriter (Target target, int position, boolean bOneResultColumn, boolean bOption)
	{
		super(target,bOneResultColumn, bOption);
		this.position = position;
	}
		
	public void setEmptyAllowed(boolean b)
	{
		this.emptyAllowed = b;
	}
	
	/**
	* Replaces the table of a column reference with its indexed form,
	* and rewrites INDEXOF calls as INSTR minus one.
	*/
	@Override
	protected ColumnRef rewriteColumn(ColumnRef cRef) throws Exception
	{

		ColumnRef cRef2;
		
		
		if (cRef instanceof ColumnRef && cRef.getTable() != null)
		{
			cRef2 = (ColumnRef) cRef;
			ItemDescriptor tindexed = Target.applyIndex(cRef2.getTable(), position);							
			// A new reference is built only when applyIndex returns a different object; it keeps
			// the wildcard form, the alias, the name and the type info.
			if (tindexed != cRef2.getTable())
			{
				if (cRef2 instanceof Wildcard)
					cRef = new Wildcard(tindexed);
				else if (cRef2.hasAlias())
					cRef = new ColumnRef(tindexed, cRef2.getName(), cRef2.getAlias(), cRef2.getTypeInfo());
				else
					cRef = new ColumnRef(tindexed, cRef2.getName(), cRef2.getTypeInfo());
			}
		}
		else if (cRef instanceof FunctionCall)
		{
			FunctionCall cg = (FunctionCall) cRef;
			if (StringUtil.equalsIgnoreCase(cg.getName(), "INDEXOF"))
			{
				FunctionCall cg2 = new FunctionCall("INSTR", cg.getAlias(),  cg.getArguments(), cg.hasAlias(), cg.getFilter());
				// The result is INSTR minus one, so a match reported at 3 comes back as 2; the
				// wrapped expression is returned without going through super.rewriteColumn.
				return new ExpressionColumn(new UnaryExpr(ExprOperator.MINUS, cg2, new ColumnReference(ValueType.NUMBER, "1")));
			}
		}
				
		
		return super.rewriteColumn(cRef);
		
	}
	
	
 	/**
	* Replaces a table reference with its indexed form.
	*/
	@Override
	protected ItemDescriptor rewriteTable(ItemDescriptor tRef) throws Exception
	{

		ItemDescriptor tindexed = Target.applyIndex(tRef, position);	
		if (tindexed != tRef)
			return super.rewriteTable(tindexed);	
		else
			return super.rewriteTable(tRef);
	}
	

 	/**
	* Rewrites INDEXOF calls as INSTR minus one.
	*/
	@Override
	protected AbstractQueryNode rewriteExpression(AbstractQueryNode exp) throws Exception
	{
		if (exp instanceof FunctionCall)
		{
			FunctionCall cg = (FunctionCall) exp;
			if (StringUtil.equalsIgnoreCase(cg.getName(), "INDEXOF"))
			{
				FunctionCall cg2 = new FunctionCall("INSTR", cg.getAlias(),  cg.getArguments(), cg.hasAlias(), cg.getFilter());
				return new UnaryExpr(ExprOperator.MINUS, cg2, new ColumnReference(ValueType.NUMBER, "1"));
			}
		}
		return super.rewriteExpression(exp);
	}		

 	/**
	* Clears the remarks unless empty values are allowed, and maps
	* true/false defaults of bit columns to 1/0.
	*/
	@Override
	protected ColumnDefinition rewriteColumnDefinition(ColumnDefinition cd) throws Exception
	{
		if (!emptyAllowed)
		{
			// Non-empty remarks are set to the empty string when emptyAllowed is false; null
			// remarks stay null.
			if (!StringUtil.isNullOrEmpty(cd.remarks))
				cd.remarks = "";
		}
		
		if (StringUtil.isNullOrEmpty(cd.dataType) == false && StringUtil.equalsIgnoreCase(cd.dataType, "bit"))
		{
			// Matching ignores case, so a default of TRUE becomes 1 and False becomes 0; any other
			// default is left unchanged.
			if (StringUtil.equalsIgnoreCase(cd.defaultValue, "true"))
				cd.defaultValue = "1";
			else if (StringUtil.equalsIgnoreCase(cd.defaultValue, "false"))
				cd.defaultValue = "0";
		}

		return super.rewriteColumnDefinition(cd);
	}		


}
