package NorvaNo;

// Rewrites VARIENCE(...) calls as VAR(...)
final class VarianceFunctionHandler implements FunctionHandler {
    @Override
    public AbstractQueryNode transform(ColumnRef column) throws Exception {
        ColumnGroup group = (ColumnGroup)column.getExpression();
        CloneableList<AbstractQueryNode> args = new CloneableList<AbstractQueryNode>();
        for(AbstractQueryNode arg : group.getArguments()){
            args.add(arg);
        }
        return new ColumnGroup("VAR", args);
    }

    @Override
    public boolean matches(ColumnRef column) {
        return column.getExpression() instanceof ColumnGroup && StringUtil.equalsIgnoreCase("VARIENCE",column.getExpression().getName());
    }
}
