/*
 * matches checks that a column holds a VARIENCE function call, in any letter case, and transform
 * then builds a VAR call from that call.
 */
package NorvaNo;

// Rewrites VARIENCE(...) calls as VAR(...)
final class VarianceFunctionHandler implements FunctionHandler {
    @Override
    public AbstractQueryNode transform(ColumnRef column) throws Exception {
        // The cast relies on matches having returned true for this column.
        FunctionCall group = (FunctionCall)column.getExpression();
        // The arguments are copied in order into a new list, so the VAR call has its own list
        // while the argument nodes themselves are shared.
        CloneableList<AbstractQueryNode> args = new CloneableList<AbstractQueryNode>();
        for(AbstractQueryNode arg : group.getArguments()){
            args.add(arg);
        }
        return new FunctionCall("VAR", args);
    }

    @Override
    public boolean matches(ColumnRef column) {
        return column.getExpression() instanceof FunctionCall && StringUtil.equalsIgnoreCase("VARIENCE",column.getExpression().getName());
    }
}
