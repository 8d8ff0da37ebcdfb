/*
 * Rewrites column references that appear on both sides of comparisons, passing each through
 * ColumnRewriter with the source and target table lists; all other visit callbacks do nothing. The
 * static rewriteTable takes either the descriptor's own query or, for a plain table, a new query
 * builder whose only select expression is a Wildcard. It then runs TableMapper2 and ColumnRewriter
 * over that builder. Any failure is rethrown as an RSBException in the SQL category.
 */
package NorvaNo;

import rssbus.RSBException;

final class CacheVisitor implements ScriptVisitor {
	private final CloneableList<ItemDescriptor> sourceTables;
	private final CloneableList<ItemDescriptor> targetTables;

	public CacheVisitor(CloneableList<ItemDescriptor> sourceTables,
			CloneableList<ItemDescriptor> targetTables) {
		this.sourceTables = sourceTables;
		this.targetTables = targetTables;
	}

	@Override
	public void visitTable(ItemDescriptor table) throws RSBException {
	}

	@Override
	public void visitView(ClauseBase statement) throws RSBException {
	}

	@Override
	public void visitColumn(ColumnRef column) throws RSBException {
	}

	@Override
	public void visitComparison(SqlCondition expression) throws RSBException {
		// Condition kinds other than Comparison are ignored.
		if (expression instanceof Comparison) {
			Comparison comparison = (Comparison) expression;
			// Both sides must be ColumnRef, so a column compared with a literal is left as it is.
			if (!(comparison.getLeft() instanceof ColumnRef)) {
				return;
			}
			if (!(comparison.getRight() instanceof ColumnRef)) {
				return;
			}
			ColumnRef left = (ColumnRef) comparison.getLeft();
			ColumnRef right = (ColumnRef) comparison.getRight();
			ColumnRewriter.rewrite(left, sourceTables, targetTables);
			ColumnRewriter.rewrite(right, sourceTables, targetTables);
		}
	}

	@Override
	public void visitOrderBy(Clause statement) throws RSBException {
	}

	public static void rewriteTable(ItemDescriptor tableName) throws RSBException {
		// A descriptor that is neither a query nor a table is left untouched.
		if (tableName.isQuery()) {
			QueryBuilder builder = tableName.getQuery();
			try {
				applyVisitors(builder);
			} catch (Exception e) {
				throw ExceptionHelper.asRsbException(
						e,
						new ErrorDetail(ErrorCategory.SQL, StringUtil
								.describe(e)));
			}
		} else if (tableName.isTable()) {
			ItemDescriptor table = tableName.getTable();
			try {
				// The builder gets one Wildcard expression and empty lists or nulls for its other
				// parts, so only the table is visited.
				CloneableList<AbstractQueryNode> exprs = new CloneableList<AbstractQueryNode>();
				exprs.add(new Wildcard());
				QueryBuilder builder = new QueryBuilder(exprs, null, null, new CloneableList<OrderByItem>(),
				                                    new CloneableList<AbstractQueryNode>(),
				                                    false, table, new CloneableList<ColumnReference>(),
				                                    false, null, null, false, null);
				applyVisitors(builder);
			} catch (Exception e) {
				throw ExceptionHelper.asRsbException(
						e,
						new ErrorDetail(ErrorCategory.SQL, StringUtil
								.describe(e)));
			}
		}
	}

	private static void applyVisitors(QueryBuilder builder) throws Exception {
		// The same list goes first to TableMapper2 and then to ColumnRewriter, so the mapper's
		// pass always precedes the rewrite.
		CloneableList<ItemDescriptor> tables = new CloneableList<ItemDescriptor>();
		builder.accept(new TableMapper2(tables, new QueryFilter()));
		builder.accept(new ColumnRewriter(tables));
	}
}
