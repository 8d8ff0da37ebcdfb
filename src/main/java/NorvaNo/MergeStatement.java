/*
 * Parses and represents a MERGE statement: a target with an optional alias, a USING source with an
 * optional alias, an ON condition, and WHEN MATCHED (UPDATE SET or DELETE) and WHEN NOT MATCHED
 * (INSERT) clauses. The parsing constructor calls its helpers in that order, all reading from the
 * shared Parser. process feeds the target, source, ON condition and each clause's column
 * expressions to a visitor. resolveTable maps a name to the source or target, trying aliases
 * before names, and clone rebuilds each clause from its mode.
 */
package NorvaNo;

public class MergeStatement
  extends ClauseBase
{
  private TableRef source;
  private SqlCondition on;
  /**
   * Clauses are kept in the order they appear in the statement.
   */
  private CloneableList<MergeClause> whenClauses = new CloneableList<>();
  
  public MergeStatement(ScriptContext context)
  {
    super(context);
  }
  
  public MergeStatement(Parser parser, ScriptContext context) throws Exception
  {
    super(context);
    
    if (parser.isEnd()) {
      throw parser.error(ExceptionHelper.format("Empty statement.",
              Boolean.valueOf(parser.isEnd())));
    }
    // Consumes the first token without checking it.
    parser.readNext();
    
    parser.setSort("INTO");
    
    TableRef tableRef = ParserUtils.parseTableRef(parser, scriptContext);

    this.targetName = tableRef.getName();
    // parseAlias falls back to the table name, so a target with no AS has an alias equal to its
    // name.
    this.target = TableRef.of(tableRef.getCatalog(), tableRef.getSchema(), tableRef.getName()).withAlias(parseAlias(parser, tableRef.getName())).build();
    
    if (StringUtil.isEmpty(this.target.getName())) {
      throw parser.error(ExceptionHelper.format("Expected table name but statement ended prematurely."));
    }
    
    parser.setSort("USING");
    
    TableRef sourceRef = ParserUtils.parseTableRef(parser, scriptContext);
    
    // The source is built the same way, with its name as the default alias.
    source = TableRef.of(sourceRef.getCatalog(), sourceRef.getSchema(), sourceRef.getName()).withAlias(parseAlias(parser, sourceRef.getName())).build();
    
    if (StringUtil.isEmpty(source.getName()))
    {
      throw parser.error(ExceptionHelper.format("Expected table name but statement ended prematurely."));
    }
    
    parser.setSort("ON");
    on = parseOnCondition(parser, this);
    
    // Every remaining token must belong to a WHEN clause, or parsing fails.
    parseWhenClauses(parser);
  }
  
  public void setWhenClauses(CloneableList<MergeClause> whenClauses)
  {
    this.whenClauses = whenClauses;
  }
  
  public TableRef getSource()
  {
    return source;
  }
  
  public SqlCondition getOn()
  {
    return on;
  }
  
  public CloneableList<MergeClause> getWhenClauses()
  {
    return whenClauses;
  }
  
  @Override
  public void process(ScriptVisitor visitor)
    throws Exception
  {
    target.process(visitor);
    source.process(visitor);
    on.process(visitor);
    for (MergeClause clause : whenClauses)
    {
      CloneableList<ColumnRef> expressions = null;
      // DELETE clauses carry no expressions, so nothing is visited for them.
      if ((clause instanceof MergeUpdateClause)) {
        expressions = ((MergeUpdateClause)clause).getAssignments();
      } else if ((clause instanceof MergeInsertClause)) {
        expressions = ((MergeInsertClause)clause).getValues();
      }
      if (expressions != null) {
        for (ColumnRef column : expressions) {
          column.process(visitor);
        }
      }
    }
  }
  
  @Override
  public Object clone()
  {
    MergeStatement statement = new MergeStatement(null);
    statement.copyFrom(this);
    return statement;
  }
  
  @Override
  protected void copyFrom(ClauseBase prototype)
  {
    super.copyFrom(prototype);
    
    MergeStatement o = (MergeStatement)prototype;
    
    // Requires a parsed prototype, because source and on are cloned without null checks.
    source = ((TableRef)o.source.clone());
    on = ((SqlCondition)o.on.clone());
    
    for (MergeClause clause : o.whenClauses)
    {
      MergeClause co = null;
      // The clause type is chosen from its MergeMode owner value, and the copy gets a cloned
      // assignment or value list.
      if (clause.getOwner() == MergeMode.MERGE_UPDATE) {
        CloneableList<ColumnRef> assignments = ((MergeUpdateClause)clause).getAssignments();
        co = new MergeUpdateClause((CloneableList)assignments.clone());
      } else if (clause.getOwner() == MergeMode.MERGE_INSERT) {
        CloneableList<ColumnRef> values = ((MergeInsertClause)clause).getValues();
        co = new MergeInsertClause((CloneableList)values.clone());
      } else if (clause.getOwner() == MergeMode.MERGE_DELETE) {
        co = new MergeDeleteCommand();
      }
      whenClauses.add(co);
    }
  }
  
  @Override
  public TableRef resolveTable(String name){
	    TableRef source = getSource();
	    TableRef target = getTarget();

	    // Order is source alias, target alias, source name, target name, then the base class, and
	    // matching ignores case. For MERGE INTO t USING t AS s, the name "t" misses the source
	    // alias "s" and hits the target's default alias "t", so the target wins.
	    if (StringUtil.equalsIgnoreCase(source.getAlias(), name)) {
	      return source;
	    }
	    if (StringUtil.equalsIgnoreCase(target.getAlias(), name)) {
	      return target;
	    }
	    if (StringUtil.equalsIgnoreCase(source.getName(), name))
	    {
	      return source;
	    }
	    if (StringUtil.equalsIgnoreCase(target.getName(), name))
	    {
	      return target;
	    }

	    return super.resolveTable(name);
	  }
  
  private void parseWhenClauses(Parser parser) throws Exception
  {
    // readRecord only looks at the next token, so the loop runs until the token stream is empty.
    while (!parser.readRecord().isEmpty())
    {
      if (isWhenMatched(parser))
      {
        // Consumes WHEN MATCHED THEN, which isWhenMatched has already confirmed.
        parser.readNext();parser.readNext();
        parser.readNext();
        
        Token action = parser.readNext();
        if (action.matchesText("DELETE"))
        {
          whenClauses.add(new MergeDeleteCommand());
        }
        else if (action.matchesText("UPDATE"))
        {
          parser.setSort("SET");
          CloneableList<ColumnRef> assignments = parseUpdateSet(parser, this);
          whenClauses.add(new MergeUpdateClause(assignments));
        }
        else {
          throw parser.error(ExceptionHelper.format("Syntax error near [{0}]",
                  Integer.valueOf(parser.getRowCount())));
        }
      } else {
        if (!isWhenNotMatched(parser)) {
          throw parser.error(ExceptionHelper.format("Syntax error near [{0}]",
                  Integer.valueOf(parser.getRowCount())));
        }
        // Consumes WHEN NOT MATCHED THEN, which isWhenNotMatched has already confirmed.
        parser.readNext();parser.readNext();
        parser.readNext();parser.readNext();
        
        parser.setSort("INSERT");
        parser.setSort("(");
        // The column list is parsed first, and parseInsertValues then fills in each column's value
        // in place.
        CloneableList<ColumnRef> columns = ParserUtils.parseExpressionList(parser, this);
        parser.setSort(")");
        parser.setSort("VALUES");
        parser.setSort("(");
        parseInsertValues(parser, columns, this);
        parser.setSort(")");
        whenClauses.add(new MergeInsertClause(columns));
      } }
  }
  
  /**
   * Only an alias introduced by AS is recognised: "src AS s" gives "s", while plain "src" returns
   * the default.
   */
  private static String parseAlias(Parser parser, String def) throws Exception
  {
    if (parser.readRecord().matchesText("AS"))
    {
      parser.readNext();
      
      Token alias = parser.readNext();
      return alias.text;
    }
    return def;
  }
  
  private static SqlCondition parseOnCondition(Parser parser, ClauseBase statement) throws Exception
  {
    AbstractQueryNode condition = ParserUtils.parseExpression(parser, statement);
    // A TRUE literal becomes the constant TRUE condition; any other non-condition expression
    // (a FALSE literal included) is wrapped as IS TRUE.
    if ((condition instanceof ColumnReference) && (condition.getDataType()
      .getValueType() == ValueType.BOOLEAN) && condition.getDataType().getBoolean(false))
    {
      condition = Comparison.TRUE;
    }
    else if (!(condition instanceof SqlCondition))
    {
      condition = new Comparison(condition, Operator.IS, "PREDICT TRUE", new ColumnReference(TypedValue.trueValue()));
    }
    return ((SqlCondition)condition);
  }
  
  /**
   * Each item must parse as a Comparison with a ColumnRef on the left and the EQUAL operator, so
   * "a = b + 1" becomes a ColumnRef for a whose expression is b + 1. The loop continues while the
   * next token is a comma, which is then consumed.
   */
  private static CloneableList<ColumnRef> parseUpdateSet(Parser parser, ClauseBase statement)
    throws Exception
  {
    Token comma;
    CloneableList<ColumnRef> assignments = new CloneableList<>();
    

    do
    {
      // This token is only looked at here, so that the error message can quote what came before
      // the bad expression.
      comma = parser.readRecord();
      
      AbstractQueryNode condition = ParserUtils.parseExpression(parser, statement);
      if ((!(condition instanceof Comparison)) || (!(((Comparison)condition).getLeft() instanceof ColumnRef)))
      {
        throw parser.error(ExceptionHelper.format("Expected a column name or ','. Found '{0}' instead.",
                new Object[] { comma.text }));
      }
      if (((Comparison)condition).getOperator() != Operator.EQUAL)
      {
        throw parser.error(ExceptionHelper.format("Expected '=' but found '{0}'.",
                new Object[] { ((Comparison)condition).toText() }));
      }
      
      ColumnRef left = (ColumnRef)((Comparison)condition).getLeft();
      AbstractQueryNode right = ((Comparison)condition).getRight();
      assignments.add(new ColumnRef(left.getName(), left.getAlias(), right));
      
      comma = parser.readRecord();
      if (!comma.matchesText(","))
        break;
      parser.readNext();
    }
    while (true);
    


    return assignments;
  }
  
  private static void parseInsertValues(Parser parser, CloneableList<ColumnRef> columns, ClauseBase statement)
    throws Exception
  {
    Token comma;
    int i = 0;
    
    // Fewer or more values than columns ends in the mismatch error.
    while (i < columns.size())
    {
      AbstractQueryNode value = ParserUtils.parseExpression(parser, statement);
      if (!(value instanceof AbstractQueryNode))
      {
        throw parser.error(ExceptionHelper.format("Expected value but statement ended prematurely."));
      }
      

      if (columns.size() > 0)
      {
        ColumnRef column = (ColumnRef)columns.get(i);
        // Replaces the column entry, keeping its name and alias, with the parsed value as its
        // expression.
        columns.set(i, new ColumnRef(column.getName(), column.getAlias(), value));
      }
      

      i++;
      // With columns (a, b) and values (1, 2), b takes 2, there is no comma, i equals 2, and it
      // returns. Values (1, 2, 3) leave a comma after 2, the loop exits at i = 2, and the error is
      // thrown. An empty column list skips the loop and always fails.
      comma = parser.readRecord();
      if (comma.matchesText(","))
      {
        parser.readNext();
      }
      else
      {
        if (i == columns.size()) {
          return;
        }
        break;
      }
    }
    
    throw parser.error(ExceptionHelper.format("VALUES clause does not match with columns list."));
  }
  
  /**
   * Looks ahead at up to three tokens and always rewinds, so the caller must still consume them. A
   * null parser or an ended parser gives false.
   */
  private static boolean isWhenMatched(Parser parser)
    throws Exception
  {
    boolean matches = false;
    if ((parser != null) && (!parser.isEnd()))
    {
      int position = parser.getRowCount();
      if ((parser.readNext().matchesText("WHEN")) && 
        (parser.readNext().matchesText("MATCHED")) && 
        (parser.readNext().matchesText("THEN"))) {
        matches = true;
      }
      parser.setPosition(position);
    }
    return matches;
  }
  
  /**
   * Same lookahead as isWhenMatched, over the four tokens WHEN NOT MATCHED THEN.
   */
  private static boolean isWhenNotMatched(Parser parser) throws Exception
  {
    boolean matches = false;
    if ((parser != null) && (!parser.isEnd()))
    {
      int position = parser.getRowCount();
      if ((parser.readNext().matchesText("WHEN")) && 
        (parser.readNext().matchesText("NOT")) && 
        (parser.readNext().matchesText("MATCHED")) && 
        (parser.readNext().matchesText("THEN"))) {
        matches = true;
      }
      parser.setPosition(position);
    }
    return matches;
  }
}
