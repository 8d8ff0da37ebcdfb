package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed statement as the rest of the driver handles it: the text, the statement node and the
 * parameters it holds. Made with {@link #parse(String)}; {@link #getType()} tells the kind of
 * statement, and the getters give its parts (the SELECT, the WHERE condition, the table, the
 * procedure, CREATE/DROP/ALTER TABLE).
 *
 * <p>Parameters (? numbered ?1, ?2 ... in the order they appear, and @name) are the
 * {@link ColumnReference} nodes of {@link #getParameters()}; a value is given to one with
 * {@link #setParameter(int, Object)} or {@link #setParameter(String, Object)}.
 */
public class SqlStatement implements DeepCloneable {
    private String text;
    private ClauseBase statement;
    /**
     * Starts empty for a wrapped node, so setParameter on such a statement always throws.
     */
    private List<ColumnReference> parameters = new ArrayList<ColumnReference>();

    /** Wraps a statement node made by other means than parsing text. */
    public SqlStatement(ClauseBase statement) {
        this.statement = statement;
    }

    private SqlStatement(String text, ClauseBase statement, List<ColumnReference> parameters) {
        this.text = text;
        this.statement = statement;
        this.parameters = parameters;
    }

    /**
     * Parses one SQL statement.
     *
     * @throws Exception for a syntax error; the message names the position in the text.
     */
    public static SqlStatement parse(String sql) throws Exception {
        Parser parser = new Parser(sql);
        ClauseBase statement = ParserUtils.parseStatement(parser, ScriptContext.DEFAULT);
        // A copy of the parser's list in order of appearance; later changes on either list do not
        // reach the other.
        return new SqlStatement(sql, statement, new ArrayList<ColumnReference>(parser.getParameters()));
    }

    /** The text the statement was parsed from; for a node made otherwise, the node as SQL. */
    public String getQueryText() {
        // Parsed text takes precedence over the node; with neither, the result is the empty
        // string.
        return text != null ? text : (statement == null ? "" : statement.toString());
    }

    /** True for a statement parsed from text; false for a node the driver made itself. */
    public boolean isParsed() {
        return text != null;
    }

    /** The statement node. */
    public ClauseBase getStatement() {
        return statement;
    }

    /** The kind of statement. */
    public StatementType getType() {
        // The first matching check decides, so a node of two of these types gets the earlier kind.
        // Anything unmatched is QUERY.
        ClauseBase s = statement;
        if (s instanceof QueryResponse) {
            return StatementType.SHOW;
        }
        if (s instanceof QueryBuilder) {
            return ((QueryBuilder) s).getInto() != null ? StatementType.SELECTINTO : StatementType.SELECT;
        }
        if (s instanceof InsertStatement) {
            // UPSERT and INSERT share the InsertStatement class and differ only by the operation
            // name.
            return "UPSERT".equals(((InsertStatement) s).getOperationName()) ? StatementType.UPSERT : StatementType.INSERT;
        }
        if (s instanceof UpdateStatement) {
            return StatementType.UPDATE;
        }
        if (s instanceof DeleteStatement) {
            return StatementType.DELETE;
        }
        if (s instanceof MergeStatement) {
            return StatementType.MERGE;
        }
        if (s instanceof ExecClause || s instanceof CallClause) {
            return StatementType.EXEC;
        }
        if (s instanceof CreateTableStatement) {
            return StatementType.CREATE;
        }
        if (s instanceof LocalViewDefinition) {
            return ((LocalViewDefinition) s).isAlter() ? StatementType.ALTER : StatementType.CREATE;
        }
        if (s instanceof DropTableStatement) {
            return StatementType.DROP;
        }
        if (s instanceof AlterTableStatement) {
            return StatementType.ALTER;
        }
        if (s instanceof ReplicateStatement) {
            // A ReplicateStatement that is not a replicate counts as CACHE.
            return ((ReplicateStatement) s).isReplicate() ? StatementType.REPLICATE : StatementType.CACHE;
        }
        if (s instanceof CacheClause) {
            return StatementType.CACHE;
        }
        if (s instanceof NativeStatement) {
            return StatementType.NATIVE;
        }
        return StatementType.QUERY;
    }

    /** True for a procedure call (EXEC, EXECUTE, CALL). */
    public boolean isProcedure() {
        return statement instanceof ExecClause || statement instanceof CallClause;
    }

    /** The procedure a call names, or null when the statement is not a procedure call. */
    public TableRef getProcedure() {
        return isProcedure() ? statement.getTable() : null;
    }

    /** True for a statement passed through unchanged to the source (NativeExecute). */
    public Boolean isDirect() {
        return statement instanceof NativeStatement;
    }

    /**
     * True when the statement is about a temporary table: one whose name ends in #TEMP, as in
     * INSERT INTO [Orders#TEMP] ..., or one made by CREATE TEMPORARY TABLE.
     */
    public Boolean isTemporary() {
        if (statement instanceof CreateTableStatement) {
            String prefix = ((CreateTableStatement) statement).getPrefix();
            // Any prefix containing TEMP, in any case, matches, TEMPORARY among them.
            if (prefix != null && prefix.toUpperCase().contains("TEMP")) {
                return true;
            }
        }
        TableRef t = statement == null ? null : statement.getTable();
        // The name test ignores case, so [orders#temp] counts as temporary too.
        return t != null && t.getName() != null && t.getName().toUpperCase().endsWith("#TEMP");
    }

    /** The SELECT of a query (SELECT, SELECT INTO, INSERT ... SELECT), or null. */
    public QueryBuilder getSelect() {
        if (statement instanceof QueryBuilder) {
            return (QueryBuilder) statement;
        }
        if (statement instanceof InsertStatement) {
            return ((InsertStatement) statement).getSelect();
        }
        return null;
    }

    /** The UNION [ALL] the statement is (also its {@link #getSelect()}), or null. */
    public UnionStatement getUnion() {
        return statement instanceof UnionStatement ? (UnionStatement) statement : null;
    }

    /** The INSERT statement, or null when the statement is another one (UPSERT among them). */
    public InsertStatement getInsert() {
        // Goes through getType, not instanceof, so an UPSERT node yields null here.
        return getType() == StatementType.INSERT ? (InsertStatement) statement : null;
    }

    /** The UPSERT statement, or null when the statement is another one. */
    public InsertStatement getUpsert() {
        return getType() == StatementType.UPSERT ? (InsertStatement) statement : null;
    }

    /** The UPDATE statement, or null when the statement is another one. */
    public UpdateStatement getUpdate() {
        return statement instanceof UpdateStatement ? (UpdateStatement) statement : null;
    }

    /** The DELETE statement, or null when the statement is another one. */
    public DeleteStatement getDelete() {
        return statement instanceof DeleteStatement ? (DeleteStatement) statement : null;
    }

    /** The EXEC (EXECUTE) call, or null when the statement is another one (CALL among them). */
    public ExecClause getExecCall() {
        return statement instanceof ExecClause ? (ExecClause) statement : null;
    }

    /** The procedure call (EXEC, EXECUTE, CALL), or null when the statement is another one. */
    public ClauseBase getCall() {
        return isProcedure() ? statement : null;
    }

    /** The WHERE condition of the statement, or null. */
    public SqlCondition getWhereClause() {
        return statement == null ? null : statement.getWhereCondition();
    }

    /** The table the statement is about (for a procedure call, the procedure), or null. */
    public TableRef getTable() {
        return statement == null ? null : statement.getTable();
    }

    /** The table CACHE or REPLICATE copies rows into, or null when the statement is another one. */
    public TableRef getCacheTarget() {
        return statement instanceof ReplicateStatement ? ((ReplicateStatement) statement).getDestination() : null;
    }

    /** The CREATE TABLE statement, or null when the statement is another one. */
    public CreateTableStatement getCreate() {
        return statement instanceof CreateTableStatement ? (CreateTableStatement) statement : null;
    }

    /** The DROP TABLE statement, or null when the statement is another one. */
    public DropTableStatement getDrop() {
        return statement instanceof DropTableStatement ? (DropTableStatement) statement : null;
    }

    /** The CREATE LOCAL VIEW statement, or null when the statement is another one. */
    public LocalViewDefinition getCreateView() {
        return statement instanceof LocalViewDefinition && !((LocalViewDefinition) statement).isAlter()
                ? (LocalViewDefinition) statement : null;
    }

    /** The ALTER LOCAL VIEW statement, or null when the statement is another one. */
    public LocalViewDefinition getAlterView() {
        return statement instanceof LocalViewDefinition && ((LocalViewDefinition) statement).isAlter()
                ? (LocalViewDefinition) statement : null;
    }

    /** The ALTER TABLE statement, or null when the statement is another one. */
    public AlterTableStatement getAlter() {
        return statement instanceof AlterTableStatement ? (AlterTableStatement) statement : null;
    }

    /** The parameter nodes, in the order they appear in the text. */
    public List<ColumnReference> getParameters() {
        return parameters;
    }

    /**
     * Gives the n-th ? parameter (1-based) its value; a TypedValue is taken as it is, any other
     * value is typed by its class.
     *
     * @throws Exception when the statement has no such parameter.
     */
    public void setParameter(int index, Object value) throws Exception {
        // setParameter(2, v) looks for the name "?2".
        setParameter("?" + index, value);
    }

    /**
     * Gives the parameter of the given name (?1 or @name; the @ may be left out) its value, at
     * every place it appears.
     *
     * @throws Exception when the statement has no such parameter.
     */
    public void setParameter(String name, Object value) throws Exception {
        boolean found = false;
        for (ColumnReference p : parameters) {
            String n = p.getName();
            // Names are compared ignoring case, and only a leading @ on the stored name is
            // dropped: "@Id" matches "id" and "@ID", while "?1" does not match "1".
            if (n.equalsIgnoreCase(name) || (n.startsWith("@") && n.substring(1).equalsIgnoreCase(name))) {
                p.setValue(ValueMath.toTyped(value));
                found = true;
            }
        }
        // Thrown only after the loop, so every occurrence of the name gets the value first.
        if (!found) {
            throw ExceptionHelper.create(ErrorCategory.SQL, "The statement has no parameter [{0}].", name);
        }
    }

    /** A deep copy: statement and parameters are copied, so values set on one do not reach the other. */
    @Override
    public Object clone() {
        // The parameters are gathered again from the copied node so that they belong to the copy
        // and not to the original.
        ClauseBase copy = statement == null ? null : (ClauseBase) statement.clone();
        List<ColumnReference> found = new ArrayList<ColumnReference>();
        if (copy != null) {
            ParserUtils.collectParameters(copy, found);
        }
        List<ColumnReference> ordered = new ArrayList<ColumnReference>();
        // Each original parameter is matched, by exact name, with the first copy not yet taken. A
        // repeated name therefore maps to successive copies, and a name the copy lacks is dropped,
        // keeping the original order.
        for (ColumnReference original : parameters) {
            for (ColumnReference p : found) {
                if (p.getName().equals(original.getName()) && !ordered.contains(p)) {
                    ordered.add(p);
                    break;
                }
            }
        }
        return new SqlStatement(text, copy, ordered);
    }

    @Override
    public String toString() {
        return getQueryText();
    }
}
