/*
 * Aggregation operator for a pivot call. The first argument names the value column or a count
 * marker, and the remaining arguments name pivot columns. Rows for pivot columns are kept out of
 * the base aggregation. The output has one column per pivot name, typed like the value column of
 * the first input. Results come from loading the last query value into a single PivotState.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.List;

class PivotAggregator extends AggregateOperator {
    private PivotState pivotState;
    private List<String> pivotColumns;
    private boolean countAggregate;

    public PivotAggregator(FunctionCall parent, QueryOptions options) throws Exception {
        super(parent.getSource(), options);
        parseArgs(parent);
    }

    /**
     * Needs at least two arguments, each a ColumnRef; any other expression fails the cast. A first
     * argument matching the count marker, ignoring case, sets countAggregate.
     */
    private void parseArgs(FunctionCall parent) throws Exception {
        if (parent.getArguments() == null || parent.getArguments().size() < 2) {
            throw ExceptionHelper.newException(new ErrorDetail("Wrong pivot data."));
        }
        pivotColumns = new ArrayList<String>();
        for (int i = 1; i < parent.getArguments().size(); i++) {
            String columnName = ((ColumnRef)parent.getArguments().get(i)).getName();
            pivotColumns.add(columnName);
        }
        countAggregate = StringUtil2.equalsIgnoreCase(((ColumnRef)parent.getArguments().get(0)).getName(), 
            "_@@@PIVOT_COUNT_AGGREGATION@@@_");
    }

    @Override
    public void aggregateRow(QueryColumn context, QueryColumn row) {
        // Rows named like any pivot column, ignoring case, are dropped. Null rows and all other
        // rows go to the base aggregation.
        if (row != null) {
            for (String colName : pivotColumns) {
                if (StringUtil2.equalsIgnoreCase(row.getName(), colName)) {
                    return;
                }
            }
        }
        super.aggregateRow(context, row);
    }

    @Override
    public void initState(EvalContext context) throws Exception {
        super.initState(context);
        // Built after the base state is initialized, from its key columns and the parsed pivot
        // settings.
        pivotState = new PivotState(getKeyColumns(), pivotColumns, countAggregate);
    }

    @Override
    protected void resetState(EvalContext context) throws Exception {
        // nothing to do
    }

    @Override
    protected ColumnInfo[] buildColumns() throws Exception {
        QueryOptions[] opts = getInputs();
        if (opts == null || opts.length < 1) {
            throw ExceptionHelper.newException(new ErrorDetail(393217, "Pivot column should be specified."));
        }
        // Every output column copies this template's type and flags and differs only in name. For
        // example, pivot columns A and B give two columns named A and B.
        ColumnInfo template = opts[0].getColumn(opts[0].getValueColumn(), 0);
        ColumnInfo[] result = new ColumnInfo[pivotColumns.size()];
        int i = 0;
        for (String colName : pivotColumns) {
            ColumnInfo col = new ColumnInfo(getSourceName(), template.getCatalog(), template.getSchema(),
                               getTableName(), getTableName(), colName, colName,
                               template.getDataType(), template.getTypeName(), template.getColumnSize(),
                               template.getPrecision(), template.getScale(), template.getNullable(),
                               template.isAutoIncrement(), template.isReadOnly(), template.isKey(),
                               template.isCaseSensitive(), template.getDescription(), template.getDefaultValue(), null, null, null);
            result[i++] = col;
        }
        return result;
    }

    @Override
    protected Result toResult(Value queryValues) throws Exception {
        // Only the last entry of queryValues is loaded, and the same PivotState is returned as the
        // Result on every call.
        pivotState.load(queryValues.get(queryValues.size() - 1));
        return pivotState;
    }

    @Override
    protected DataValue readValue(Result rs, int colIndex) throws Exception {
        return (DataValue)rs.getValue(colIndex);
    }
}
