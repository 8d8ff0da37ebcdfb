/*
 * Checks that the column references in a SELECT can be found in the tables it reads from, and
 * throws an Unknown column error when one cannot. For each query, visitQuery refills the shared
 * tables list by running two TableMapper2 passes over its FROM items: one turns nested queries,
 * and joins inside them, into descriptors that carry the source query; the other turns plain
 * tables, table-valued functions and pivots into name-and-alias descriptors. It then walks the
 * select list, WHERE, GROUP BY, HAVING and ORDER BY, recursing through function, binary, unary,
 * logical and comparison nodes down to single column references. Only visitQuery does work; the
 * other visitor hooks are empty.
 */
package NorvaNo;

import rssbus.RSBException;

final class ColumnResolver implements ScriptVisitor {
    /**
     * Filled by the two mappers for the query being visited and read by checkColumnSpec; it is
     * cleared at the start of each visitQuery, so it holds one query's tables at a time.
     */
    private final CloneableList<ItemDescriptor> tables;

    private final TableMapper2 nestedQueryMapper;
    private final TableMapper2 simpleTableMapper;

    public ColumnResolver() throws Exception {
        this.tables = new CloneableList<ItemDescriptor>();
        // Both mappers are given the same tables list, so their results collect side by side in
        // it.
        this.nestedQueryMapper = new TableMapper2(tables, new NestedQueryRewriter());
        this.simpleTableMapper = new TableMapper2(tables, new SimpleTableRewriter());
    }

    @Override
    public void visitTable(ItemDescriptor table) throws RSBException {

    }

    @Override
    public void visitQuery(ClauseBase query) throws RSBException {
        // Clauses that are not a QueryBuilder are ignored.
        if (!(query instanceof QueryBuilder)) {
            return;
        }
        QueryBuilder select = (QueryBuilder)query;

        CloneableList<ItemDescriptor> tables1 = select.getTables();
        tables.clear();

        // Each FROM item goes through the nested-query mapper before the simple-table mapper; any
        // failure is rethrown as an RSBException that carries only the message text.
        for (ItemDescriptor item : tables1) {
            try {
                item.visit(nestedQueryMapper);
                item.visit(simpleTableMapper);
            } catch (Exception e) {
                throw ExceptionHelper.create(StringUtil.messageOf(e));
            }
        }

        for (ColumnRef col : select.getColumns()) {
            checkColumns(col, ClauseType.COLUMNS, select.getColumns());
        }

        if (select.getWhere() != null) {
            checkExpression(select.getWhere(), ClauseType.CRITERIA, select.getColumns());
        }

        if (select.getGroupBy() != null) {
            // Items that are not ColumnRef nodes are skipped here and in ORDER BY below.
            for (AbstractQueryNode expr : select.getGroupBy()) {
                if (expr instanceof ColumnRef) {
                    checkColumns((ColumnRef)expr, ClauseType.GROUPBY, select.getColumns());
                }
            }
        }

        if (select.getHaving() != null) {
            checkExpression(select.getHaving(), ClauseType.CRITERIA, select.getColumns());
        }

        if (select.getOrderBy() != null) {
            for (OrderByItem item : select.getOrderBy()) {
                if (item.getExpression() instanceof ColumnRef) {
                    checkColumns((ColumnRef)item.getExpression(), ClauseType.ORDERBY, select.getColumns());
                }
            }
        }
    }

    /**
     * Function calls and binary expressions are split and each part checked, wildcards pass, and
     * any other column reference is looked up by checkColumnSpec.
     */
    private void checkColumns(ColumnRef expr, ClauseType clause, CloneableList<ColumnRef> selectCols) throws RSBException {
        if (expr instanceof FunctionCall) {
            FunctionCall colGroup = (FunctionCall)expr;
            for (AbstractQueryNode subCol : colGroup.getItems()) {
                checkExpression(subCol, clause, selectCols);
            }
        } else if (expr instanceof BinaryExpr) {
            BinaryExpr binary = (BinaryExpr)expr;
            checkExpression(binary.getLeft(), clause, selectCols);
            checkExpression(binary.getRight(), clause, selectCols);
        } else if (expr instanceof Wildcard)  {
            // a wildcard needs no check
        } else if (expr instanceof ColumnRef){
            checkColumnSpec((ColumnRef)expr, clause, selectCols);
        }

    }

    /**
     * Column references go to checkColumns, and logical conditions, comparisons and unary
     * expressions have both sides checked; other nodes are left alone.
     */
    private void checkExpression( AbstractQueryNode node, ClauseType clause, CloneableList<ColumnRef> selectCols) throws RSBException {
        if (node instanceof ColumnRef) {
            checkColumns((ColumnRef)node, clause, selectCols);
        } else if (node instanceof SqlCondition) {
            if (node instanceof LogicalCondition) {
                checkExpression(((LogicalCondition)node).getLeft(), clause, selectCols);
                checkExpression(((LogicalCondition)node).getRight(), clause, selectCols);
            } else if (node instanceof Comparison) {
                checkExpression(((Comparison)node).getLeft(), clause, selectCols);
                checkExpression(((Comparison)node).getRight(), clause, selectCols);
            }

        } else if (node instanceof UnaryExpr) {
            checkExpression(((UnaryExpr)node).getLeft(), clause, selectCols);
            checkExpression((((UnaryExpr)node).getRight()), clause, selectCols);
        }
    }

    /**
     * check one column
     * @param col
     * @throws RSBException
     */
    private void checkColumnSpec(ColumnRef col, ClauseType clause, CloneableList<ColumnRef> selectCols) throws RSBException {
        CloneableList<ItemDescriptor> toSearch = new CloneableList<ItemDescriptor>();

        // If any table of the query is hidden, the check is skipped for this column, whatever
        // table the column names.
        for (ItemDescriptor item : tables) {
            if (item.isHidden()) {
                // don't check
                 return;
            }
        }

        // A qualified column such as o.Id narrows the search to tables whose alias is o; an
        // unqualified one searches every table of the query.
        if (col.getTable() != null) {
            String alias = col.getTable().getAlias();
            Matcher2<ItemDescriptor> matcher = new TableMatcher(alias);

            Filter.apply(tables, toSearch, matcher);
        } else {
            toSearch = tables;
        }

        CloneableList<ColumnRef> lst = new CloneableList<ColumnRef>();

        // A final table ends the check with success, since its columns can't be known; a nested
        // query passes when its select list holds a column of that name or a wildcard. A table
        // that is neither does not satisfy the check in this loop.
        for (ItemDescriptor td : toSearch) {
            if (td.isFinal()) {
                // we cannot determine the columns behind table
                return;
            } else if (td.isNestedQuery()) {
                Filter.apply(td.getSource().getColumns(), lst, new ColumnMatcher(col.getColumnName()));
                if (lst.size() > 0) {
                    return;
                }
            }
        }

        // in 'order by'/'group by' clause, try to resolve the column name against select-list
        if ((clause == ClauseType.ORDERBY || clause == ClauseType.GROUPBY) && col.getTable() == null) {
            Filter.apply(selectCols, lst, new ColumnMatcher(col.getColumnName()));
            if (lst.size() > 0) {
                return;
            }
        }

        // Reached only when nothing above accepted the column; the message carries the column's
        // full name.
        throw ExceptionHelper.create("Unknown column '{0}'.", col.getName());
    }

    @Override
    public void visitExpression(SqlCondition expression) throws RSBException {

    }

    @Override
    public void visitColumn(ColumnRef column) throws RSBException {

    }


    @Override
    public void visitClause(Clause clause) throws RSBException {

    }



    /**
     * Returns 0 for a match and -1 otherwise; names are compared with StringUtil.isSame, and a
     * wildcard column matches any name, so SELECT * in a nested query accepts every outer column
     * name.
     */
    final class ColumnMatcher<T extends ColumnRef> implements Matcher2<T> {
        private final String name;

        public ColumnMatcher(String name) {
            this.name = name;
        }

        @Override
        public int matches(T col) {
            if (null == col) {
                return -1;
            }

            if (StringUtil.isSame(name, col.getName())) {
                return 0;
            }

            if (col instanceof Wildcard) {
                return 0;
            }

            return -1;
        }
    }


    /**
     * Matches a table only by its alias, so a qualifier that equals a table's name but not its
     * alias finds nothing.
     */
    class TableMatcher<T extends ItemDescriptor> implements Matcher2<T> {

        private final String name;

        public TableMatcher(String tableName) {
            this.name = tableName;
        }

        @Override
        public int matches(T table) {
            if (null == table) {
                return -1;
            }

            if (StringUtil.isSame(name, table.getAlias())) {
                return 0;
            }

            return -1;
        }
    }


    /**
     * Accepts simple tables, table-valued functions and pivots and keeps only their name and
     * alias; it descends into nested joins so tables inside them are reached too.
     */
    class SimpleTableRewriter implements Rewriter {

        @Override
        public ItemDescriptor rewrite(ItemDescriptor table, TableKind kind) {
            return ItemDescriptor.builder(null, null, table.getName()).alias(table.getAlias()).build();
        }

        @Override
        public boolean accepts(ItemDescriptor table, TableKind kind) {
            if (TableKind.SimpleTable == kind || TableKind.TVF == kind || TableKind.Pivot == kind) {
                return true;
            }

            return false;
        }

        @Override
        public boolean descends(ItemDescriptor table, TableKind kind) {
            if (kind == TableKind.NestedJoin) {
                return true;
            } else {
                return false;
            }
        }
    }


    class NestedQueryRewriter implements Rewriter {

        @Override
        public ItemDescriptor rewrite(ItemDescriptor table, TableKind kind) {

            // For a join, climbs through enclosing joins to the nearest nested query and returns
            // that query's source under the join's alias; when a non-join parent comes first, or
            // for any other item, the item's own source is used.
            if (table.isJoin()) {

                ItemDescriptor parent = table.getParent();

                while (parent != null) {
                    if (parent.isNestedQuery()) {
                        return ItemDescriptor.builder(parent.getSource()).alias(table.getAlias()).build();
                    } else if (parent.isJoin()) {
                        parent = parent.getParent();

                        continue;
                    } else {
                        break;
                    }
                }

            }

            return ItemDescriptor.builder(table.getSource()).alias(table.getAlias()).build();
        }

        @Override
        public boolean accepts(ItemDescriptor table, TableKind kind) {
            if (TableKind.NestedQuery == kind) {
                return true;
            }

            // A nested join is accepted only if climbing through non-derived joins reaches a
            // nested query; a derived join or any other parent on the way rejects it.
            if (TableKind.NestedJoin == kind) {
                ItemDescriptor parent = table.getParent();

                while (null != parent) {
                    if (parent.isNestedQuery()) {
                        return true;
                    } else if (parent.isJoin() && !parent.isDerived()) {
                        parent = parent.getParent();
                        continue;
                    } else {
                        return false;
                    }
                }
            }

            return false;
        }

        @Override
        public boolean descends(ItemDescriptor table, TableKind kind) {
            if (TableKind.NestedJoin == kind) {
                return true;
            } else {
                return false;
            }
        }
    }
}
