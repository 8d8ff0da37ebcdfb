/*
 * Parsed form of a DELETE statement. The constructor reads the target table and an optional FROM
 * clause, then either a WHERE EXISTS subquery or an ordinary WHERE condition with trailing
 * clauses. process hands the target, FROM clause, condition and subquery to a visitor in that
 * order, and clone deep-copies the three owned parts.
 */
package NorvaNo;

public class DeleteStatement extends ClauseBase
{
    private QueryBuilder subquery;
    private SqlCondition whereCondition;
    private FromClause fromClause;

    @Override
    public void process(ScriptVisitor visitor) throws Exception {
        visitor.visitTable(target);
        if (fromClause != null)
        {
            fromClause.process(visitor);
        }
        visitor.visitComparison(whereCondition);

        if (subquery != null)
        {
            subquery.process(visitor);
        }
    }
    public FromClause getFromClause()
    {
      return fromClause;
    }

    @Override
    public SqlCondition getWhereCondition()
    {
      return this.whereCondition;
    }

    @Override
    public void setWhereCondition(SqlCondition whereCondition)
    {
      this.whereCondition = whereCondition;
    }

    @Override
    public void addWhereCondition(SqlCondition condition)
    {
      // Repeated calls nest to the left: adding A, then B, then C gives ((A AND B) AND C).
      if (whereCondition == null)
        whereCondition = condition;
      else
        whereCondition = new LogicalCondition(whereCondition, LogicalOperator.And, condition);
    }

    /**
     * Context-only constructor, used by clone to get an empty statement before copyFrom fills it.
     */
    public DeleteStatement(ScriptContext context)
    {
      super(context);
    }

    public DeleteStatement(Parser parser, ScriptContext context) throws Exception
    {
      super(context);
      
      parser.setSort("DELETE");

      parseTarget(parser);

      // Saves the position so that, unless the next tokens are WHERE EXISTS, the parser rewinds
      // and re-reads them as an ordinary condition. If the first token is not WHERE, only one
      // token is read before rewinding.
      int position = parser.getRowCount();
      if (parser.readNext().matchesText("WHERE")
          && parser.readNext().matchesText("EXISTS"))
      {
        // On the EXISTS path, whereCondition stays null and parseTail is not run.
        subquery = ParserUtils.parseSubquery(parser, context);
      }
      else
      {
        parser.setPosition(position);
        whereCondition = ParserUtils.parseWhereCondition(parser, this);
        ParserUtils.parseTail(this, parser);
      }
    }

    public QueryBuilder getSubquery()
    {
      return subquery;
    }

    public void setSubquery(QueryBuilder subquery)
    {
      this.subquery = subquery;
    }

    @Override
    public Object clone()
    {
      DeleteStatement statement = new DeleteStatement(null);
      statement.copyFrom(this);
      return statement;
    }

    @Override
    protected void copyFrom(ClauseBase prototype)
    {
      super.copyFrom(prototype);
      DeleteStatement o = (DeleteStatement)prototype;
      // Each part is cloned only when present, so a partly filled prototype copies without error.
      subquery = (o.subquery == null ? null : (QueryBuilder)o.subquery.clone());
      whereCondition = (o.whereCondition == null ? null : (SqlCondition)o.whereCondition.clone());
      fromClause = (o.fromClause == null ? null : (FromClause)o.fromClause.clone());
    }
    private void parseTarget(Parser parser) throws Exception {
        // The FROM keyword is optional and is consumed only when it is the next token.
        if (parser.readRecord().matchesText("FROM")) {
            parser.setSort("FROM");
        }
        
        TableRef tableRef = ParserUtils.parseTableRef(parser, scriptContext);
        
        if (StringUtil.isEmpty(tableRef.getName())) {
            throw parser.error(ExceptionHelper.format("Expected table name but statement ended prematurely."));
        }
        
        
        targetName = tableRef.getName();
        // The target is rebuilt from catalog, schema and name only, with no alias.
        target = TableRef.of(tableRef.getCatalog(), tableRef.getSchema(), targetName).build();
                
        
        fromClause = ParserUtils.parseFromClause(parser, this);
    }
}
