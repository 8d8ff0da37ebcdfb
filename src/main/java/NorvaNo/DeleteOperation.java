/*
 * Carries out a DELETE command on top of CommandBase. It supplies the target table, the SQL text
 * for the delete and for a temporary key table, and the bulk-delete rule the base class asks for.
 * Columns are resolved once through the ResultProducer service and then reused from the cache for
 * the rest of the command's life.
 */
package NorvaNo;

public class DeleteOperation extends CommandBase {
    private CloneableList<ColumnRef> cachedColumns;

    public DeleteOperation() {
        optimizationProperty = ProviderProperty.DeleteOptimizationBehavior;
    }

    @Override
    public void execute() throws Exception {
        super.execute();
        // Flattening runs only after the base execution and only when the statement has a target.
        if (flattenResultsEnabled && parsedStatement.getTarget() != null) {
            flattenResults(16, "DELETE");
        }
    }

    @Override
    protected int checkEmptyTable(Session session, ClauseBase statement) throws Exception {
        // A DELETE without WHERE returns 0 at once when the provider supports deleting all rows,
        // skipping the base check.
        if (parsedStatement.getClause().getWhere() == null && properties.getBoolean(ProviderProperty.SupportDeleteAll, false)) {
            return 0;
        }
        return super.checkEmptyTable(session, statement);
    }

    @Override
    protected boolean hasTable() {
        return (parsedStatement != null
                && parsedStatement.getTarget() != null
                && parsedStatement.getTarget().getTableNode() != null);
    }

    @Override
    protected ItemDescriptor getTable() {
        if (parsedStatement != null
                && parsedStatement.getTarget() != null
                && parsedStatement.getTarget().getTableNode() != null) {
            return parsedStatement.getTarget().getTableNode().getDescriptor();
        }
        return null;
    }

    @Override
    protected String buildTempTableSql(CloneableList<ColumnRef> columns, Column[] primaryKey) throws Exception {
        // Each primary key column is referenced by its column name, or by its name when the column
        // name is blank.
        CloneableList columnRefs = new CloneableList<>();
        for (Column key : primaryKey) {
            columnRefs.add(new ColumnRef(
                    !StringUtil.isBlank(key.getColumnName()) ? key.getColumnName() : key.getName()));
        }
        QueryBuilder select = new QueryBuilder(null);
        // The key table sits in the target's schema and catalog under the target's name plus
        // #Temp, e.g. Orders becomes Orders#Temp; a select of its key columns becomes a subquery
        // condition on the target and is rendered by the default provider.
        String tempTable = targetTable.getName() + "#Temp";
        select.setTable(ItemDescriptor.qualify(targetTable.getSchema(), targetTable.getCatalog(), tempTable).getQualifiedName());
        select.setColumns(columnRefs);
        SubqueryBuilder subquery = new SubqueryBuilder(null);
        subquery.setWhereCondition(targetTable);
        subquery.setSubquery(select);
        DataProvider query = DataProvider.createDefault();
        query.applySubqueryBuilder(subquery);
        return query.buildDefaultSql();
    }

    @Override
    protected String buildDeleteSql(CloneableList<ColumnRef> columns) throws Exception {
        String table = DataProvider.createDefault().formatTableName(targetTable);
        StringBuilder sql = new StringBuilder();
        // The text holds only DELETE FROM and the formatted table name, with no WHERE clause.
        sql.append("DELETE FROM ").append(table);
        return sql.toString();
    }

    @Override
    protected boolean isBulkDelete() {
        // Either BatchOperationMode General, in any case, or a BULK_DELETE hint on the statement's
        // clause turns on bulk deletes.
        return StringUtil.equalsIgnoreCase("General", properties.getString(ProviderProperty.BatchOperationMode))
                || StringUtil.matches(properties.getHint(parsedStatement.getClause()), "BULK_DELETE");
    }

    @Override
    protected int getBatchSize() {
        return batchSize;
    }

    @Override
    protected CloneableList<ColumnRef> resolveColumns() throws Exception {
        if (cachedColumns == null) {
            ResultProducer hook = (ResultProducer) context.getService(ResultProducer.class);
            cachedColumns = hook.execute(context, getCommandText(), getConnection().getSettings());
        }
        return cachedColumns;
    }
}
