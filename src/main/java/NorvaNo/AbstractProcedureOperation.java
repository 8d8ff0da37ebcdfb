package NorvaNo;

/**
 * Runs a procedure call (EXEC or CALL): it knows the procedure's parameter list, which the
 * session checks the call's arguments against, and whether unknown arguments are tolerated.
 */
public abstract class AbstractProcedureOperation extends BaseConnector {
    /** The procedure's parameters, once loaded (the values of the call are {@link #options}). */
    protected ProcedureColumnList parameters;
    /** When set, arguments that name no parameter are ignored instead of refused. */
    protected boolean lenient;

    /** The call as the statement gives it: its clause and the procedure's name. */
    public class ProcedureNode {
        /** The EXEC or CALL clause of the statement, or null. */
        public AbstractQueryNode getClause() throws Exception {
            return statement == null ? null : statement.getStatement();
        }

        /** The name of the called procedure, or null. */
        public String getNodeName() throws Exception {
            if (statement == null || statement.getProcedure() == null) {
                return null;
            }
            return statement.getProcedure().getName();
        }
    }

    public ProcedureColumnList getParameterList() {
        return parameters;
    }

    public ProcedureNode getQueryNode() {
        return new ProcedureNode();
    }

    public boolean isLenient() {
        return lenient;
    }
}
