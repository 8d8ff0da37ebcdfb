package NorvaNo;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Runs a procedure call (EXEC or CALL): it knows the procedure's parameter list, which the
 * session checks the call's arguments against, and whether unknown arguments are tolerated.
 */
public abstract class AbstractProcedureOperation extends BaseConnector {
    /** The procedure's parameters, once loaded (the values of the call are {@link #options}). */
    protected ProcedureColumnList parameters;
    /** When set, arguments that name no parameter are ignored instead of refused. */
    protected boolean lenient;
    /** The parameters that give values back (OUT, IN/OUT, the return value), once loaded. */
    protected ProcedureColumnList outputParameters;
    /** The parameters the call's named arguments bind to, in the order of the arguments. */
    protected ProcedureColumnList inputParameters;
    /** The values of the call's named arguments, in the order of {@link #inputParameters}. */
    protected ArrayList<ColumnReference> inputValues;
    /** Set when the procedure gives a return value. */
    protected boolean hasReturnValue;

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

    /** Loads the parameters before the call runs. */
    @Override
    public void initialize() throws Exception {
        super.initialize();
        loadParameters();
    }

    /** The procedure the statement calls: the table it names. */
    protected TableRef getProcedureTable() {
        return statement == null ? null : statement.getTable();
    }

    /** Resolves the procedure the statement calls, once. */
    protected void prepare() throws Exception {
        // A table that is already set is kept.
        if (table == null) {
            table = getProcedureTable();
        }
    }

    /** Loads the procedure's parameters from the session, once. */
    protected void loadParameters() throws Exception {
        // Parameters load once. When the statement names no procedure, parameters stays null and
        // the next call tries again.
        if (parameters != null) {
            return;
        }
        TableRef procedure = getProcedureTable();
        if (procedure != null && procedure.getName() != null) {
            parameters = new ProcedureColumnList(getSession().getProcedureColumns(procedure.getCatalog(),
                    procedure.getSchema(), procedure.getName()));
        }
    }

    /**
     * The loaded parameter of the name, compared without case; with mode 1 a leading @ on either
     * name is left out of the comparison. Null when the procedure has no such parameter.
     */
    protected ProcedureParameter findParameter(String name, int mode) throws Exception {
        if (parameters == null || name == null) {
            return null;
        }
        // With mode 1, "@id" and "id" match each other. With any other mode, names compare as
        // given, so "@id" does not match "id".
        String wanted = mode == 1 && name.startsWith("@") ? name.substring(1) : name;
        for (ProcedureParameter p : parameters.toArray()) {
            String n = p.getName();
            if (n != null && mode == 1 && n.startsWith("@")) {
                n = n.substring(1);
            }
            // A parameter with a null name never matches, because equalsIgnoreCase(null) is false.
            if (wanted.equalsIgnoreCase(n)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Runs the call on the connection's session with the values of {@link #options} (by position
     * and, in properties, by name) and gives its result.
     */
    protected Result executeProcedure(SqlStatement statement, HttpConnection connection,
            Hashtable<String, Object> properties) throws Exception {
        Session session = connection.openSession(false);
        prepared = session.prepare(new QueryRequest(statement, options, null, properties));
        // Null options are prepared as null but executed with an empty Parameters. The prepared
        // statement stays in the prepared field.
        return session.execute(prepared, options == null ? new Parameters() : options, resultSink);
    }
}
