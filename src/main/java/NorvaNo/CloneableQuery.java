/*
 * A query that also carries a source item and a target column alongside the select, where, having,
 * from, join and temporary-table state that QueryBuilder holds. Copies are made by building an
 * empty instance and filling it through copyFrom, so both items are cloned rather than shared.
 */
package NorvaNo;

/**
 * This class defines a select statement.
 */
public class CloneableQuery extends QueryBuilder {

  private ItemDescriptor sourceItem;
  private ColumnReference targetItem;

  public CloneableQuery(ScriptContext context) {
    super(context);
  }
  
  /**
   * Constructor.
   */
  public CloneableQuery(ItemDescriptor pSourceItem, ColumnReference pTargetItem, ExpressionList<ColumnRef> pSelectList,
                        SqlCondition pWhereClause, SqlCondition pHavingClause, ExpressionList<FromItem> pFromClause,
					               ExpressionList<AbstractQueryNode> pJoinList, boolean pOptions, ExpressionList<ItemDescriptor> pTempTables,
				                 ExpressionList<ColumnReference> pTempColumns, boolean pIsSubquery,
                         AbstractQueryNode pParentColumn, AbstractQueryNode pParentExpression, boolean pCacheResults,
                         ScriptContext context) {
    super(pSelectList, pWhereClause, pHavingClause, pFromClause, pJoinList, pOptions, pTempTables, pTempColumns, pIsSubquery, 
  		    pParentColumn, pParentExpression, pCacheResults, context);
    this.sourceItem = pSourceItem;
    this.targetItem = pTargetItem;
  }
  
  /**
   * Returns the target item.
   */
  public ColumnReference getTargetItem() {
	  return this.targetItem;
  }

  /**
   * Returns the source item.
   */
  public ItemDescriptor getSourceItem() {
	  return this.sourceItem;
  }
  
  /**
   * The method <code>clone</code> returns a copy of this object.
   * 
   * @return Object
   */
  @Override
  public Object clone() {
    // The null context is only a placeholder, because copyFrom overwrites the inherited state
    // straight after.
    CloneableQuery lCloneableQuery = new CloneableQuery(null);
    lCloneableQuery.copyFrom(this);
    return lCloneableQuery;
  }
  
  /**
   * The method <code>copyFrom</code> clones the given ClauseBase to this instance.
   * 
   * @param pBaseStatement ClauseBase
   */
  @Override
  protected void copyFrom(ClauseBase pBaseStatement) {
    // Base state must be copied first; the cast below then requires the argument to be a
    // CloneableQuery, or a ClassCastException is thrown.
    super.copyFrom(pBaseStatement);
    CloneableQuery fromCloneableQuery = (CloneableQuery)pBaseStatement;
    // Each item is cloned on its own so the copy and the original never share mutable items; a
    // null item stays null.
    this.sourceItem = (fromCloneableQuery.sourceItem == null) ? null: (ItemDescriptor)fromCloneableQuery.sourceItem.clone();
    this.targetItem = (fromCloneableQuery.targetItem == null) ? null: (ColumnReference)fromCloneableQuery.targetItem.clone();
  }
}
