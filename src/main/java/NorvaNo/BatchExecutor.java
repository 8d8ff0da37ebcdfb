/*
 * Inserts every row of a Result into a table through one prepared parameterized INSERT, optionally
 * dropping and recreating the table first, and reports the row count and an error.
 */
package NorvaNo;

public class BatchExecutor implements BatchProcessor {

	DatabaseSession database;

	public BatchExecutor(DatabaseSession database) {
		this.database = database;
	}

	@Override
	public BatchResult executeBatch(Result input, TableRef table, ValueContext hints)
			throws Exception {
		BatchResult res = new BatchResult();

		// When option 1 is present and set, the table is dropped and recreated from the input's
		// columns before any insert.
		if (hints.hasOption(1) && hints.isOptionSet(1)) {
			TableOps.dropTable(database, table);
			TableOps.createTable(database, table, input.getColumns(), null, null,
					hints);
		}

		BulkCursor ppst = database.prepare(new QueryRequest(SqlStatement.parse(this
				.buildParamsSql(table, input.getColumns())), 1));
		database.register(ppst);

		int count = 0;
		ParameterSet params = new ParameterSet();

		// Parameters are bound by column position as @p1, @p2 and so on; a failed row does not
		// stop the loop, res.error keeps the last failure, and count includes failed rows.
		while (input.next()) {
			for (int p = 0; p < input.getColumns().length; p++) {
				params.add(new QueryParameter("@p" + (p + 1), input.getValue(p)));
			}

			try {
				database.execute(ppst, params, 0);
			} catch (Exception ex) {
				res.error = ex;
			}

			count++;
			// Cleared so the next row's parameters do not follow this row's.
			params.clear();
		}

		res.count = count;

		return res;
	}

	private String buildParamsSql(TableRef ref, ColumnDefinition[] columns)
			throws Exception {
		CloneableList cols = new CloneableList();

		for (int i = 0; i < columns.length; ++i) {
			ColumnRef cr = new ColumnRef(columns[i].getName(),
					new ColumnReference("@p" + (i + 1)));
			cols.add(cr);
		}

		InsertStatement ins = new InsertStatement(null);
		ins.setTable(ref);
		ins.setColumns(cols);

		return DataProvider.getInstance().generateSql(ins);
	}
}
