package NorvaNo;

import java.util.Hashtable;
import java.util.List;

/* ================= SelectListRewriter ================= */
public class SelectListRewriter
extends QueryStageBase
{
  /* Operations */
  public SelectListRewriter(QueryContext context)
  {
    // Only passes the context up; this stage builds no plan of its own, as buildPlan shows.
    super(context);
  }
  @Override
  protected QueryBuilder buildPlan(QueryContext context, ExecutionContext execCtx) throws Exception
  {
    // Always returns null, so callers get no builder from this stage.
    return null;
  }
  protected static boolean checkName(ItemDescriptor desc)
  {
    // Validity is judged from schema, table and catalog only; the alias and other descriptor
    // fields play no part.
    return IdentifierUtil.isValid(desc.getSchema(),desc.getTable(),desc.getCatalog());
  }
  protected static AbstractQueryNode substitute(AbstractQueryNode node, Hashtable<ColumnRef,ColumnRef> colmap)
  {
    // Only a ColumnRef present as a key in colmap is replaced; the mapped node is returned as is,
    // not copied.
    if (node instanceof ColumnRef && colmap.containsKey(node))
    {
      // Found correct transform - do substitution
      return colmap.get((ColumnRef)node);
    }
    // Checked after the map lookup, so a ColumnReference that is also a mapped ColumnRef is still
    // substituted first.
    if (node instanceof ColumnReference || node instanceof ConstantExpression)
    {
      // Can't transform - leave as-is
      return node;
    }
    if (node instanceof FunctionCall)
    {
      // Recursive descent
      FunctionCall cgroup = (FunctionCall)node;
      // A fresh list is built so the original group's arguments stay untouched; the rewrite
      // returns new nodes rather than mutating.
      CloneableList newArgs = new CloneableList();
      for (AbstractQueryNode arg : cgroup.getExpressions())
      {
        // Recursively process each arg
        AbstractQueryNode newArg = substitute(arg,colmap);
        // Add transform to new vector
        newArgs.add(newArg);
      }
      // Create new column group with transformed args
      if (cgroup instanceof AggregateFunction)
      {
        AggregateFunction agg = (AggregateFunction)cgroup;
        // The aggregate test must come before the plain FunctionCall rebuild, or flag, distinct and
        // function type would be lost.
        return new AggregateFunction(agg.getName(),agg.getAlias(),newArgs,agg.getFlag(),agg.isDistinct(),agg.getFunctionType());
      }
      else
      {
        return new FunctionCall(cgroup.getName(),cgroup.getAlias(),newArgs);
      }
    }
    if (node instanceof LogicalCondition)
    {
      // Recursive descent
      LogicalCondition logNode = (LogicalCondition)node;
      // Both sides are rewritten and a new node built even when nothing changed, so the result
      // never shares this node.
      AbstractQueryNode leftChild = substitute(logNode.getLeft(),colmap);
      AbstractQueryNode rightChild = substitute(logNode.getRight(),colmap);
      return new LogicalCondition(leftChild,logNode.getOperator(),rightChild);
    }
    if (node instanceof Comparison)
    {
      // Recursive descent
      Comparison comp = (Comparison)node;
      AbstractQueryNode leftChild = substitute(comp.getLeft(),colmap);
      AbstractQueryNode rightChild = substitute(comp.getRight(),colmap);
      Comparison rewritten = new Comparison(leftChild,comp.getOperator(),rightChild);
      rewritten.setEscape(comp.getEscape());
      return rewritten;
    }
    if (node instanceof OrCondition)
    {
      // Recursive descent
      OrCondition orc = (OrCondition)node;
      AbstractQueryNode newChild = substitute(orc.getChild(),colmap);
      return new OrCondition(newChild);
    }
    if (node instanceof CompositeNode)
    {
      // Recursive descent
      CompositeNode comp = (CompositeNode)node;
      // The new array keeps the child count and order, so position idx in the result matches idx
      // in the source.
      AbstractQueryNode[] newChildren = new AbstractQueryNode[comp.getChildren().length];
      int idx = 0;
      for (AbstractQueryNode child : comp.getChildren())
      {
        // Recursively process each child
        AbstractQueryNode newChild = substitute(child,colmap);
        // Add transform to new vector
        newChildren[idx++] = newChild;
      }
      return new CompositeNode(newChildren);
    }
    // Can't transform - leave as-is
    return node;
  }
  /**
   * Returns the first list entry whose alias equals the sought name, or failing that the first
   * structural match; null when neither exists.
   */
  private static ColumnRef findMatch(ColumnRef lookFor, CloneableList<ColumnRef> inList)
  {
    // Search columns in list
    for (ColumnRef colRef : inList)
    {
      // Check simple matches first
      if (StringUtil2.isEqual(colRef.getAlias(),lookFor.getName()))
      {
        // When both sides are groups, a matching alias alone is not enough; the structure must
        // match as well or the search moves on.
        if (colRef instanceof FunctionCall && lookFor instanceof FunctionCall)
        {
          // Do structural check
          if (!sameStructure(colRef,lookFor))
            continue;
          return colRef;
        }
        // A non-group entry whose alias equals the name matches without any structural check.
        return colRef;
      }
      // Check structural match
      if (!sameStructure(colRef,lookFor))
        continue;
      return colRef;
    }
    // No match
    return null;
  }
  /**
   * Structural equality: both nodes must be the same kind of node and match recursively; any pair
   * of different or unlisted kinds compares unequal.
   */
  private static boolean sameStructure(AbstractQueryNode leftNode, AbstractQueryNode rightNode)
  {
    if (leftNode instanceof ColumnRef && rightNode instanceof ColumnRef && !(leftNode instanceof FunctionCall) && !(rightNode instanceof FunctionCall))
    {
      // Found two ColumnRef objects - compare names
      return StringUtil2.isEqual(((ColumnRef)leftNode).getName(),((ColumnRef)rightNode).getName());
    }
    if (leftNode instanceof FunctionCall && rightNode instanceof FunctionCall)
    {
      // Found two column groups - check function name
      FunctionCall cgroup1 = (FunctionCall)leftNode;
      FunctionCall cgroup2 = (FunctionCall)rightNode;
      // Group names must match before arguments are compared, so SUM(a) and MAX(a) differ.
      if (!StringUtil2.isEqual(cgroup1.getName(),cgroup2.getName()))
        return false;
      // Compare arguments
      CloneableList args1 = cgroup1.getExpressions();
      CloneableList args2 = cgroup2.getExpressions();
      // Arguments are compared pairwise by position, so f(a,b) and f(b,a) do not match.
      if (args1.size() != args2.size())
      {
        // Don't have same number of args - not equal
        return false;
      }
      for (int idx = 0; idx < args1.size(); idx++)
      {
        // Check that each arg is the same as its corresponding other
        if (!sameStructure((AbstractQueryNode)args1.get(idx),(AbstractQueryNode)args2.get(idx)))
          return false;
      }
      return true;
    }
    if (leftNode instanceof SubqueryExpression && rightNode instanceof SubqueryExpression)
    {
      // Two subqueries - check if they're the same
      return sameStructure(((SubqueryExpression)leftNode).getSubquery(),((SubqueryExpression)rightNode).getSubquery());
    }
    if (leftNode instanceof ColumnReference && rightNode instanceof ColumnReference)
    {
      // Found two columnreferences - check if they must be params or not
      ColumnReference colRef1 = (ColumnReference)leftNode;
      ColumnReference colRef2 = (ColumnReference)rightNode;
      // Both named: type code, name and value must all agree; two null values count as equal.
      if (colRef1.hasName() && colRef2.hasName())
      {
        // Parameterized - check types
        if (colRef1.getIntValue() != colRef2.getIntValue())
          return false;
        // Same types - check names
        if (!StringUtil2.isEqual(colRef1.getName(),colRef2.getName()))
          return false;
        // Check values
        return ((colRef1.getObjectValue() == null && colRef2.getObjectValue() == null) || (colRef1.getObjectValue() != null && colRef1.getObjectValue().equals(colRef2.getObjectValue())));
      }
      // Not parameterized - check types
      ColumnBinding colBinding1 = colRef1.getBinding();
      ColumnBinding colBinding2 = colRef2.getBinding();
      // Unnamed references compare their bindings by value type and then by value; two nulls count
      // as equal.
      if (colBinding1.getValueType() != colBinding2.getValueType())
        return false;
      // Same types - check values
      return ((colBinding1.getValue() == null && colBinding2.getValue() == null) || (colBinding1.getValue() != null && colBinding1.getValue().equals(colBinding2.getValue())));
    }
    if (leftNode instanceof LogicalCondition && rightNode instanceof LogicalCondition)
    {
      // Found two logical operators - check operation type
      if (((LogicalCondition)leftNode).getOperator() != ((LogicalCondition)rightNode).getOperator())
        return false;
      // Same operation - check each side
      return sameStructure(((LogicalCondition)leftNode).getLeft(),((LogicalCondition)rightNode).getLeft()) && sameStructure(((LogicalCondition)leftNode).getRight(),((LogicalCondition)rightNode).getRight());
    }
    if (leftNode instanceof Comparison && rightNode instanceof Comparison)
    {
      // Great, we can compare comparisons!
      if (((Comparison)leftNode).getOperator() != ((Comparison)rightNode).getOperator())
        return false;
      // Same operation - check each side
      return sameStructure(((Comparison)leftNode).getLeft(),((Comparison)rightNode).getLeft()) && sameStructure(((Comparison)leftNode).getRight(),((Comparison)rightNode).getRight());
    }
    if (leftNode instanceof OrCondition && rightNode instanceof OrCondition)
    {
      // Run a structural compare on the child
      OrCondition c1 = (OrCondition)leftNode;
      OrCondition c2 = (OrCondition)rightNode;
      return sameStructure(c1.getChild(),c2.getChild());
    }
    if (leftNode instanceof CompositeNode && rightNode instanceof CompositeNode)
    {
      // Two composites - check each child set
      CompositeNode cl = (CompositeNode)leftNode;
      CompositeNode cr = (CompositeNode)rightNode;
      // Composites must have equally many children and match position by position.
      if (cl.getChildren().length != cr.getChildren().length)
      {
        // Not the same set size - mismatch
        return false;
      }
      // Structural check each child
      for (int idx = 0; idx < cl.getChildren().length; idx++)
      {
        if (!sameStructure(cl.getChildren()[idx],cr.getChildren()[idx]))
          return false;
      }
      // Everything's good - they match
      return true;
    }
    // Not an analyzable structure - can't be the same
    return false;
  }
  /**
   * Copies a column under a new temporary alias so it can be selected and referenced by that
   * alias; only other kinds fall back to a plain clone, which keeps the old alias.
   */
  private static ColumnRef copyWithAlias(ColumnRef inRef)
  {
    // Get a temp alias
    String tmpAlias = randomAlias("HPC0123456789");
    if (inRef instanceof AggregateFunction)
    {
      // Make a copy with an alias
      AggregateFunction agg = (AggregateFunction)inRef;
      // The argument list is cloned so the copy does not share its list with the source.
      return new AggregateFunction(inRef.getName(),tmpAlias,(CloneableList)((FunctionCall)inRef).getExpressions().clone(),true,agg.isDistinct(),agg.getFunctionType());
    }
    if (inRef instanceof FunctionCall)
    {
      // Make a copy with an alias
      return new FunctionCall(inRef.getName(),tmpAlias,(CloneableList)((FunctionCall)inRef).getExpressions().clone(),true,((FunctionCall)inRef).isDistinct());
    }
    if (inRef instanceof ColumnRef)
    {
      // Return an exact copy with an alias
      return new ColumnRef(inRef.getTable(),inRef.getName(),tmpAlias,inRef.getType(),true);
    }
    // Get a regular copy
    return (ColumnRef)inRef.clone();
  }
  /**
   * Adds the rewritten form of one select item to outCols and, when allowed, the original to
   * inCols. Returns false when the item cannot be part of the select list, which makes the caller
   * give up.
   */
  static boolean expandItem(ExecutionContext execCtx, QueryContext queryCtx, ColumnRef inRef, boolean structMatch, Hashtable<String,String> appendTables, ItemDescriptor qualifier, CloneableList<ColumnRef> outCols, CloneableList<ColumnRef> inCols, boolean hasStar, CloneableList<ColumnRef> secretCols) throws Exception
  {
    ColumnRef newRef = null;
    boolean doAppendColumn = true;
    if (inRef instanceof FunctionCall)
    {
      // Group is found - check for uniqueness
      FunctionCall cgroup = (FunctionCall)inRef;
      TableInfo tinfo = findTableInfo(cgroup,queryCtx);
      if (tinfo == null)
      {
        // Don't have table info for this table - can't be part of select list
        return false;
      }
      // A group over a non-unique table is not copied into inCols and is handled by the branches
      // below.
      doAppendColumn = tinfo.isUnique();
      if (tinfo.isAliased())
      {
        boolean formAlias = (structMatch);
        if (appendTables != null)
        {
          // Aliased, non-unique groups are refused outright whenever an append table map is given.
          if (!doAppendColumn)
          {
            // Don't allow alias replacement of ambiguous fields
            return false;
          }
          // Table names are upper-cased before lookup, so appendTables must be keyed in upper
          // case.
          String tname = tinfo.getTableName().toUpperCase();
          if (!appendTables.containsKey(tname))
          {
            // Don't have this system specified in appendtable - can't be part of select list
            return false;
          }
          String sysName = appendTables.get(tname);
          // Here we will need to change the name of the table being scanned to a system alias
          String tempAlias = randomAlias("HPC0123456789");
          // Create ColumnRef that holds real grouping column for system
          ColumnRef colRef = new ColumnRef(qualifier,cgroup.getAlias(),tempAlias,null,false);
          CloneableList arr = new CloneableList();
          arr.add(colRef);
          // Replace ColumnRef with system-level grouping ColumnRef
          newRef = new FunctionCall(sysName,cgroup.getAlias(),arr);
          // This change is a form of matching the item to append
          formAlias = true;
          // The replacement still goes to the output list
          structMatch = false;
        }
        // The original group is kept in secretCols so later remapping can resolve the replaced
        // item.
        if (formAlias && secretCols != null)
        {
          // Resolve effects of replacing AppendTable selectlist items
          secretCols.add(cgroup);
        }
      }
      else if (!doAppendColumn)
      {
        // A non-unique group with no arguments cannot be expanded and is dropped.
        if (cgroup.getExpressions().size() == 0)
        {
          // No arguments to expand
          return false;
        }
        // Expand single-record group and query the internal column name
        QueryBuilder subSelect = new QueryBuilder(null);
        // Reuse the qualifier's alias for the subquery
        String subAlias = qualifier.getAlias();
        ItemDescriptor subQuery = ItemDescriptor.builder(qualifier.getCatalog()).withSchema(qualifier.getSchema()).withTable(qualifier.getTable()).withAlias(subAlias).build();
        // Set up a stub selectlist for resolution
        subSelect.setDescriptor(subQuery);
        // Set up inner group as only selectlist item
        CloneableList innerSet = new CloneableList();
        // Include the output columns collected so far
        innerSet.addAll(outCols);
        // Add original item too
        innerSet.add(inRef);
        // The subquery selects the output columns gathered so far plus this item, so the item's
        // order in selColumns affects what the subquery sees.
        subSelect.setItems(innerSet);
        // Set up context for subquery
        QueryContext subCtx = new QueryContext(subSelect,queryCtx.getOptions(),queryCtx.getParams(),queryCtx.getSession());
        // Register the item as a select list item
        subCtx.register((Object)inRef,ClauseType.SelectListItem);
        // Build executor using subquery
        QueryExecutor subExec = new QueryExecutor(subCtx,subAlias);
        // Execute query
        QueryResult subTable = (QueryResult)subExec.execute(execCtx);
        if (subTable != null)
        {
          // Only the first non-wildcard column after the output columns gathered so far, that is
          // the expanded item, is added to the outer list.
          int skip = outCols.size();
          for (ColumnRef subCol : subTable.getItems())
          {
            // Skip the earlier output columns and wildcards
            if (skip-- > 0 || subCol instanceof Wildcard)
              continue;
            // Add first found column to outer selectlist
            outCols.add(subCol);
            break;
          }
          // Replicate extra items
          inCols.addAll(subTable.getExtraItems());
          // Make them visible to secretCol remapper
          secretCols.addAll(subTable.getExtraItems());
          // secretCols is used here without a null check, unlike the aliased branch, so callers
          // reaching this path must supply it.
          return true;
        }
        else
        {
          // No result - drop this column
          return false;
        }
      }
    }
    // Package columns for next part of processing
    if (doAppendColumn && inCols != null)
    {
      // Flow available column into output
      inCols.add(inRef);
    }
    // Structural matches are already covered by an alias and add nothing more to the output list.
    if (!structMatch)
    {
      if (newRef == null)
      {
        // Pass-through column selection
        String alias = inRef.getAlias();
        if (StringUtil2.isEqual(alias,"*"))
        {
          // Only query with * - rewrite to Wildcard()
          newRef = new Wildcard(qualifier);
        }
        else
        {
          // With a * already selected, a plain named column is not added again.
          if (!hasStar)
          {
            // Make a reference to the provided column
            newRef = new ColumnRef(qualifier,inRef.getAlias());
          }
        }
      }
      if (newRef != null)
      {
        // Deal with wildcards and setup for executor
        outCols.add(newRef);
      }
    }
    return true;
  }
  /**
   * Runs expandItem over every select item and stops at the first refusal. Items registered as
   * select-list subqueries are kept out of inCols.
   */
  protected static boolean expandItems(ExecutionContext execCtx, QueryContext queryCtx, CloneableList<ColumnRef> selColumns, ItemDescriptor qualifier, CloneableList<ColumnRef> outCols, CloneableList<ColumnRef> inCols, Hashtable<String,String> appendTables, CloneableList<ColumnRef> secretCols) throws Exception
  {
    // Check subquery constraint
    List subqSelects = queryCtx.getClause(ClauseType.SelectListItem);
    boolean hasStar = false;
    // A * anywhere in the select list changes how plain columns are expanded below.
    for (ColumnRef anyWild : selColumns)
    {
      if (StringUtil2.isEqual(anyWild.getName(),"*"))
      {
        // Found *!
        hasStar = true;
        break;
      }
    }
    for (ColumnRef inRef : selColumns)
    {
      // Include in input list if this isn't a SelectListItem thing
      boolean doColAppend = true;
      if (subqSelects != null)
      {
        for (Object subSel : subqSelects)
        {
          // Compared by identity, since registration stores the very node object.
          if (subSel == inRef)
          {
            // Don't add the column to the input list
            doColAppend = false;
            break;
          }
        }
      }
      // Flow separate item into local handler
      if (!expandItem(execCtx,queryCtx,inRef,false,appendTables,qualifier,outCols,doColAppend?inCols:null,hasStar,secretCols))
      {
        return false;
      }
    }
    return true;
  }
  protected static Hashtable<ColumnRef,ColumnRef> buildAliasMap(ExecutionContext execCtx, QueryContext queryCtx, CloneableList<ColumnRef> selColumns, ItemDescriptor qualifier, CloneableList<ColumnRef> outCols, CloneableList<ColumnRef> inCols, Hashtable<String,String> appendTables, CloneableList<ColumnRef> secretCols) throws Exception
  {
    boolean hasStar = false;
    // Unlike expandItems, the * check here scans inCols, not the select list.
    for (ColumnRef anyWild : inCols)
    {
      if (StringUtil2.isEqual(anyWild.getName(),"*"))
      {
        // Found *!
        hasStar = true;
        break;
      }
    }
    Hashtable<ColumnRef,ColumnRef> retTab = new Hashtable<ColumnRef,ColumnRef>();
    // Check collision by structure and not by value
    int[] matchList = new int[selColumns.size()];
    for (int baseIdx = 0; baseIdx < selColumns.size(); baseIdx++)
    {
      // Get left item
      ColumnRef colRef = selColumns.get(baseIdx);
      // Check for cross-references
      for (int guestIdx = baseIdx + 1; guestIdx < selColumns.size(); guestIdx++)
      {
        // Run structural comparison
        ColumnRef guest = selColumns.get(guestIdx);
        if (sameStructure(colRef,guest))
        {
          // Structural match! Use the same (possibly temp) alias
          matchList[guestIdx] = baseIdx + 1;
        }
      }
    }
    // Based on preprocessing structural matches, select aliasname for columns
    String[] aliasTable = new String[selColumns.size()];
    for (int baseIdx = 0; baseIdx < selColumns.size(); baseIdx++)
    {
      String alias;
      // Get item
      ColumnRef baseItem = selColumns.get(baseIdx);
      // A duplicate reuses the alias already chosen for its earlier twin, so one expression yields
      // one column.
      if (matchList[baseIdx] > 0)
      {
        // Found sub-value for structural duplicate content!
        alias = aliasTable[matchList[baseIdx] - 1];
      }
      else
      {
        // Not a duplicate structure
        ColumnRef existCol = findMatch(baseItem,inCols);
        if (existCol == null)
        {
          // With a * selected, a plain column without a match keeps its expression; groups still
          // get a temporary alias.
          if (!hasStar || baseItem instanceof FunctionCall)
          {
            // No match! Create a unique name and save the mapping
            ColumnRef tcolumn = copyWithAlias(baseItem);
            // Rewrite column to alias
            alias = tcolumn.getAlias();
            // Get the full rewrite for this thing
            if (!expandItem(execCtx,queryCtx,tcolumn,true,appendTables,qualifier,outCols,inCols,hasStar,secretCols))
            {
              // Item cannot be part of the select list - keep the original expression
              alias = null;
            }
          }
          else // A * is selected and this is not a group
          {
            // Can't do any rewriting here - no alias, orig. exp
            alias = null;
          }
        }
        else
        {
          // Found a match - use its alias for rewrites
          alias = existCol.getAlias();
        }
      }
      // Remember this alias
      aliasTable[baseIdx] = alias;
      if (alias != null)
      {
        // Rewrite found no-structural-duplicate in vector
        retTab.put(baseItem,new ColumnRef(null,alias,alias,null,false));
      }
    }
    return retTab;
  }
}
