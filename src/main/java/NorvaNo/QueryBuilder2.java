package NorvaNo;

/**
 Builder for select queries.

 */
 
public class QueryBuilder2 extends QueryBuilder
{
  private ExpressionList<ColumnExpression> columns;
  private Condition2 having;
  private Condition2 where;
  private ExpressionList<FromItem> fromItems = new ExpressionList<FromItem>();
  private ExpressionList<Condition> groupBy = new ExpressionList<Condition>();
  private ExpressionList<TableRef> tables = new ExpressionList<TableRef>();
  private ExpressionList<JoinClause> joins = new ExpressionList<JoinClause>();
  private boolean distinct = false;
  private boolean wildcard = false;

  /**
   Construct new QueryBuilder object.

   @param di  Dialect information
   */
  public QueryBuilder2(DialectInfo di)
  {
    // columns, where and having start as null. getColumns turns a null column list into an empty
    // one.
    super(di);
  }

  /**
   Create new SelectQueryBuilder.

   @param bodyType  body type of the query
   @param di Database dialect   
   */
  public QueryBuilder2(DialectInfo di_, int bodyType)
  {
    super(di_);
    this.bodyType = bodyType; 
  }
  /**
   Create new SelectQueryBuilder. The first of the tables becomes the main
   table.

   @param columns  columns array
   @param h  having expression
   @param w  where expression
   @param fi  from items
   @param groupBy  group by expressions
   @param wildcard  true if list of select columns contains a wildcard (*)
   @param tables  tables part of the query
   @param columnChain  collection of sub-queries
   @param distinct  true if query is fetching distinct rows
   @param startCondition  starting select condition
   @param endCondition  ending select condition
   @param subQuery  true if query is part of a sub-query
   @param sb Database dialect
   */
  public QueryBuilder2(
    ExpressionList<ColumnExpression> columns, 
	Condition2 h, 
	Condition2 w, 
	ExpressionList<FromItem> fi,
    ExpressionList<Condition> groupBy, 
	boolean wildcard, 
	ExpressionList<TableRef> tables,
    ExpressionList<ColumnExpression2> columnChain, 
	boolean distinct,  
	Condition startCondition, 
	Condition endCondition,
	boolean subQuery, DialectInfo sb
    )
  {
	super(sb);
    this.columns   = columns;
    this.having    = h;
    this.where     = w;
    this.fromItems = fi;
    this.groupBy   = groupBy;
    this.wildcard  = wildcard;
    this.tables    = tables;
    this.columnChain   = columnChain;
    // tables must not be null, and its first entry becomes the main table.
    table = tables.get(0);
    this.distinct    = distinct;
    this.startCondition = startCondition;
    this.endCondition     = endCondition;
    this.subQuery  = subQuery;

    // Joins are collected from the main table's join chain. setTable and setTables clear and
    // collect them again whenever the main table changes.
    ParserUtils.collectJoins(joins, table);
  }

  /**
   Create new SelectQueryBuilder with a single table.

   @param columns  columns array
   @param h  having expression
   @param w  where expression
   @param fi  from items
   @param groupBy  group by expressions
   @param wildcard  true if list of select columns contains a wildcard (*)
   @param table  table part of the query
   @param columnChain  collection of sub-queries
   @param distinct  true if query is fetching distinct rows
   @param startCondition  starting select condition
   @param endCondition  ending select condition
   @param subchain  true if query is part of a sub-query
   @param sb Database Dialect
   */
  public QueryBuilder2(
    ExpressionList<ColumnExpression> columns, 
	Condition2 h, Condition2 w, 
	ExpressionList<FromItem> fi,
    ExpressionList<Condition> groupBy, boolean wildcard, 
	TableRef table,
    ExpressionList<ColumnExpression2> columnChain, 
	boolean distinct,  
	Condition startCondition, Condition endCondition,
	boolean subchain, DialectInfo sb
    )
  {
	super(sb);
    this.columns   = columns;
    this.having    = h;
    this.where     = w;
    this.fromItems = fi;
    this.groupBy   = groupBy;
    this.wildcard  = wildcard;
    this.table     = table;
    // The single table is also added to tables, so getTable and findTable see it there.
    this.tables.add(table);
    this.columnChain  = columnChain;
    
    this.distinct    = distinct;
    this.startCondition = startCondition;
    this.endCondition     = endCondition;
    this.subQuery = subchain;

    ParserUtils.collectJoins(joins, this.table);
  }

  /**
   Passes the visitor to this builder and to all parts of the query.
   */
  @Override
  public void accept(Visitor visitor) throws Exception
  {
    // notify query builder visitor
    visitor.visit(this);

    // columns & table list
    for (ColumnExpression ce : getColumns())
    {
      // Visit order: this builder, columns, tables, order-by, where, group-by, having, then from
      // items. Joins get no separate visit.
      ce.accept(visitor);
    }
    for (TableRef tRef : tables)
    {
      tRef.accept(visitor);
    }

    // order-by
    if (orderBy != null)
    {
      for (OrderByItem ob : orderBy)
      {
        ob.accept(visitor);
      }
    }

    // where
    if (where != null)
    {
      where.accept(visitor);
    }

    // group-by
    if (groupBy != null)
    {
      for (Condition c : groupBy)
      {
        // Group-by entries that are not column expressions are skipped.
        if (c instanceof ColumnExpression)
        {
          ((ColumnExpression)c).accept(visitor);
        }
      }
    }

    // having
    if (having != null)
    {
      having.accept(visitor);
    }

    // from items
    if (fromItems != null)
    {
      for (FromItem fi : fromItems)
      {
        // Only from items whose expression is a column expression are visited.
        if (fi.getExpression() instanceof ColumnExpression)
        {
          ((ColumnExpression)fi.getExpression()).accept(visitor);
        }
      }
    }
  }

  /**
   Returns the selected columns, or an empty list if there are none.
   */
  @Override
  public ExpressionList<ColumnExpression> getColumns()
  {
    // A fresh empty list is returned each time, so adding to it does not change the query.
    if (columns == null)
    {
      return new ExpressionList<ColumnExpression>();
    }
    return columns;
  }

  @Override
  public Condition2 getWhere()
  {
    return where;
  }

  @Override
  public void setWhere(Condition2 where)
  {
    this.where = where;
  }

  @Override
  public boolean isDistinct() {
    return distinct;
  }

  @Override
  public void setDistinct(boolean distinct) {
    this.distinct = distinct;
  }

  @Override
  public TableRef getTable() {
    // The first entry of tables takes precedence over the table field.
    if (tables != null && tables.size() > 0)
      return tables.get(0);
    return table;
  }

  @Override
  public ExpressionList<Condition> getGroupBy() {
    return groupBy;
  }

  @Override
  public boolean isWildcard() {
    return wildcard;
  }

  @Override
  public void setFromItems(ExpressionList<FromItem> fromItems) {
    this.fromItems = fromItems;
  }

  @Override
  public ExpressionList<FromItem> getFromItems() {
    return fromItems;
  }

  /**
   Finds a table by alias, falling back to a match by name, in the main
   table, the other tables and the joined tables.
   */
  @Override
  public TableRef findTable(String catalog) {
    TableRef result = super.findTable(catalog);

    // The superclass result is returned only for a null or empty name. For any other name it is
    // discarded in favour of the search below.
    if (StringUtil.isNullOrEmpty(catalog) && result != null)
      return result;

    // Slot 0 holds an alias match and slot 1 a name match. Any alias match wins over a name match,
    // and the search stops at the first alias found.
    TableRef[] tr = new TableRef[2];

    findMatch(getTable(), catalog, tr);

    if (tr[0] == null && this.getTables() != null) {
      for (TableRef tf : this.getTables()) {
        findMatch(tf, catalog, tr);
        if (tr[0] != null)
          break;
      }
    }

    if (tr[0] == null && this.getJoins() != null) {
      for (JoinClause fex : this.getJoins()) {
        findMatch(fex.getTable(), catalog, tr);
        if (tr[0] != null)
          break;
      }
    }

    if (tr[0] != null)
      return tr[0];

    return tr[1];
  }

  // tr[0] receives an alias match, tr[1] a name match
  private void findMatch(TableRef tf, String catalog, TableRef[] tr) {
    // This walks the join chain from tf and also checks one level of nested table at each step.
    while (tf != null) {
      if (StringUtil.namesEqual(catalog, tf.getAlias())) {
        tr[0] = tf;
        return;
      }

      if (tr[1] == null && StringUtil.namesEqual(catalog, tf.getName()) ) {
        tr[1] = tf;
      }
      if (tf.getNested() != null) {
        TableRef tfx = tf.getNested();
        if (StringUtil.namesEqual(catalog, tfx.getAlias())) {
          tr[0] = tf.getNested();
          return;
        }

        if (StringUtil.namesEqual(catalog, tfx.getName())) {
          tr[1] = tf.getNested();
        }
      }

      if (tf.hasJoin()) {
        tf = tf.getJoin().getTable();
      } else {
        tf = null;
      }
    }
  }

  @Override
  public ExpressionList<JoinClause> getJoins() {
    return joins;
  }

  @Override
  public boolean isSimpleQuery()
  {
    return ParserUtils.isSimpleQuery(this);
  }

  @Override
  public boolean isAggregateQuery()
  {
    return ParserUtils.isAggregateQuery(this);
  }

  public void addTable(TableRef table) {
    tables.add(table);
  }

  @Override
  public void addWhere(Condition2 exp) {
    // A new condition is ANDed onto the existing where rather than replacing it.
    if (where == null)
      where = exp;
    else
      where = new AndCondition(where, LogicalOperator.And, exp);
  }

  /**
   @return the tables
   */
  public ExpressionList<TableRef> getTables()
  {
    return tables;
  }

  /**
   @param tables the tables to set
   */
  public void setTables(ExpressionList<TableRef> tables)
  {
    this.tables = tables;

    // An empty list clears both the main table and tableName. Joins are then collected again from
    // the new main table.
    if (this.tables.size() > 0)
    {
    	table = this.tables.get(0);

      tableName = table != null ? table.getName() : null;
    } else {
    	table = null;
      tableName = null;
    }

    this.joins.clear();
    ParserUtils.collectJoins(this.joins, table);
  }

  @Override
  public void setTable(TableRef tr) {
    // This replaces the first table instead of adding one, so the main table and tables stay in
    // step.
    if (tables.size() == 0)
      tables.add(tr);
    else
      tables.set(0, tr);

    this.table = tr;

    this.tableName = tr != null ? tr.getName() : null;

    this.joins.clear();
    ParserUtils.collectJoins(this.joins, table);
  }

  public Condition2 getHaving() {
    return having;
  }

  @Override
  public void setColumns(ExpressionList<ColumnExpression> columns)
  {
    this.columns = columns;
  }

  public void setHaving(Condition2 having) {
    this.having = having;
  }

  @Override
  public void setOrderBy(ExpressionList<OrderByItem> orderBy)
  {
    this.orderBy = orderBy;
  }

  public void setGroupBy(ExpressionList<Condition> groupBy, boolean wildcard)
  {
    // Changing group-by also resets the wildcard flag.
    this.wildcard = wildcard;
    this.groupBy = groupBy;
  }

  @Override
  public Object clone()
  {
    // The null dialect passed here is followed by copyFrom, which fills in the state.
    QueryBuilder2 qb = new QueryBuilder2(null);
    qb.copyFrom(this);
    return qb;
  }


  /**
   Except for standard fields that are copied this method also copies
   the select part of the query.
   */
  @Override
  protected void copyFrom(ClauseBase cb)
  {
    super.copyFrom(cb);

    QueryBuilder2 qb = (QueryBuilder2)cb;

    this.columns   = qb.columns == null ? null : (ExpressionList<ColumnExpression>)qb.columns.clone();
    this.having    = qb.having == null ? null : (Condition2)qb.having.clone();
    this.where     = qb.where == null ? null : (Condition2)qb.where.clone();
    this.fromItems = qb.fromItems == null ? null : (ExpressionList<FromItem>)qb.fromItems.clone();
    this.groupBy   = qb.groupBy == null ? null : (ExpressionList<Condition>)qb.groupBy.clone();
    this.tables    = qb.tables == null ? null : (ExpressionList<TableRef>)qb.tables.clone();
    // Joins are not copied from the source but collected again from the first copied table.
    this.joins		 = qb.joins == null ? null : new ExpressionList<JoinClause>();
    if (this.tables != null && this.tables.size() > 0)
      ParserUtils.collectJoins(this.joins, this.tables.get(0));

    this.distinct    = qb.distinct;
    this.wildcard  = qb.wildcard;
  }
}
