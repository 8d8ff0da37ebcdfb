package NorvaNo;

/**
 * A parsed SQL statement: SELECT ({@link QueryBuilder}), INSERT, UPDATE, DELETE, MERGE, EXEC,
 * CREATE/DROP/ALTER TABLE, CACHE and the others. A statement is also a query node, so a SELECT
 * can stand as a subquery in an expression.
 *
 * <p>Every statement keeps the dialect it was parsed with and, where it has one, its target
 * table. {@link #process(ScriptVisitor)} walks the statement; {@link #clone()} makes a deep copy.
 */
public abstract class ClauseBase extends AbstractQueryNode {
    /** The dialect the statement was parsed with. */
    protected ScriptContext scriptContext;
    /** The table the statement changes or reads first, or null. */
    protected TableRef target;
    /** The name of the target table, or null. */
    protected String targetName;
    /** The bare name of the table the statement is about, or null. */
    protected String tableName;
    /** The qualified name (catalog.schema.name) of the table the statement is about, or null. */
    protected String tableRef;

    protected ClauseBase(ScriptContext context) {
        this.scriptContext = context;
    }

    /** The dialect the statement was parsed with, or null. */
    public ScriptContext getScriptContext() {
        return scriptContext;
    }

    /** The table the statement changes or reads first, or null. */
    public TableRef getTarget() {
        return target;
    }

    public void setTarget(TableRef target) {
        this.target = target;
        // targetName follows the target, and getTableName prefers it to the parsed tableName.
        this.targetName = target == null ? null : target.getName();
    }

    /** The bare name of the table the statement is about: the target's, else the one parsed. */
    public String getTableName() {
        if (targetName != null) {
            return targetName;
        }
        return tableName;
    }

    /**
     * The table the statement is about: the target, else the table named when the statement was
     * parsed; null when there is none.
     */
    public TableRef getTable() {
        if (target != null) {
            return target;
        }
        if (tableRef != null || tableName != null) {
            // tableRef supplies the catalog and schema when it is set. A set tableName overrides
            // the parsed bare name.
            ItemDescriptor d = ItemDescriptor.parse(tableRef != null ? tableRef : tableName);
            // A new reference with no alias is built on each call; changing it leaves the
            // statement as it is.
            return new TableRef(d.getCatalog(), d.getSchema(), tableName != null ? tableName : d.getName(), null);
        }
        return null;
    }

    /** The WHERE condition, or null; statements without a WHERE clause have none. */
    public SqlCondition getWhereCondition() {
        return null;
    }

    /**
     * Replaces the WHERE condition.
     *
     * @throws Exception when the statement has no WHERE clause.
     */
    public void setWhereCondition(SqlCondition whereCondition) throws Exception {
        // This base statement has no WHERE clause. A subclass that has one must override all three
        // WHERE methods.
        throw ExceptionHelper.create(ErrorCategory.SQL, "The statement has no WHERE clause.");
    }

    /**
     * ANDs a condition onto the WHERE condition.
     *
     * @throws Exception when the statement has no WHERE clause.
     */
    public void addWhereCondition(SqlCondition condition) throws Exception {
        throw ExceptionHelper.create(ErrorCategory.SQL, "The statement has no WHERE clause.");
    }

    /**
     * The table a qualifier (alias or name) refers to: the target when its alias or name matches,
     * else null.
     */
    public TableRef resolveTable(String name) {
        if (target != null && name != null) {
            // Alias or name is matched ignoring case. Only the target is known here, so every
            // other qualifier gives null.
            if (name.equalsIgnoreCase(target.getAlias()) || name.equalsIgnoreCase(target.getName())) {
                return target;
            }
        }
        return null;
    }

    /**
     * The item of the statement's select list (the SELECT, or the SELECT of INSERT ... SELECT)
     * that stands for the column: qualified by the table (alias or name; any qualifier when the
     * table is null or empty) and aliased or named so; null when there is none.
     */
    public ColumnRef findColumnRef(String table, String name) {
        QueryBuilder select = this instanceof QueryBuilder ? (QueryBuilder) this
                : this instanceof InsertStatement ? ((InsertStatement) this).getSelect() : null;
        if (select == null || select.getColumns() == null || name == null) {
            return null;
        }
        for (ColumnRef c : select.getColumns()) {
            // A column with no table qualifier matches any table.
            boolean sameTable = table == null || table.isEmpty() || c.getTable() == null
                    || table.equalsIgnoreCase(c.getTable());
            // An aliased column matches only by its alias; its own name counts only when it has no
            // alias.
            if (sameTable && (name.equalsIgnoreCase(c.getAlias()) || (!c.hasAlias() && name.equalsIgnoreCase(c.getName())))) {
                return c;
            }
        }
        return null;
    }

    /** Statements have no value of their own. */
    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public TypedValue getDataType() {
        return TypedValue.nullValue();
    }

    /** Visits the target table; statements with more parts visit those too. */
    @Override
    public void process(ScriptVisitor visitor) throws Exception {
        if (target != null) {
            target.process(visitor);
        }
    }

    @Override
    public abstract Object clone();

    /** Copies the state of another statement of the same class; subclasses add their own parts. */
    protected void copyFrom(ClauseBase other) {
        scriptContext = other.scriptContext;
        // The target is cloned, so the copy can be changed without touching the original. The
        // dialect object is shared.
        target = other.target == null ? null : (TableRef) other.target.clone();
        targetName = other.targetName;
        tableName = other.tableName;
        tableRef = other.tableRef;
    }

    @Override
    protected final void copyFrom(AbstractQueryNode other) {
        // Final, so that every copy goes through the ClauseBase overload. The cast fails for a
        // node that is not a statement.
        copyFrom((ClauseBase) other);
    }
}
