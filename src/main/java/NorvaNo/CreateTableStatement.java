/*
 * Parses and holds a CREATE TABLE statement: the words before TABLE, an optional IF NOT EXISTS,
 * the table name, either a column list or an AS subquery, and an optional ON COMMIT action. The
 * parsing constructor reads tokens strictly left to right, so each step relies on the previous one
 * having consumed its part. parseExtra lets subclasses read extra syntax between the table name
 * and the body, and clone rebuilds the statement through copyFrom rather than by parsing again.
 */
package NorvaNo;

public class CreateTableStatement extends ClauseBase {
	private CloneableList<ColumnDefinition> columns;
    private boolean ifNotExists;
    private QueryBuilder selectSource;
    private String prefix;
    private String onCommit;

    public boolean isIfNotExists() {
        return ifNotExists;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setOnCommit(String onCommit) {
        this.onCommit = onCommit;
    }

    public String getOnCommit() {
        return onCommit;
    }

    public CloneableList<ColumnDefinition> getColumns() {
        return columns;
    }

    public QueryBuilder getSelectSource() {
        return selectSource;
    }

    public void setColumns(CloneableList<ColumnDefinition> value) {
        columns = value;
    }

    @Override
    public void process(ScriptVisitor visitor) throws Exception {
    }

    public CreateTableStatement(ScriptContext context) {
        super(context);
        columns = new CloneableList<ColumnDefinition>();
        ifNotExists = false;
        selectSource = null;
        prefix = "";
        onCommit = null;
    }

    public CreateTableStatement(Parser cursor, ScriptContext context) throws Exception {
        super(context);
        columns = new CloneableList<ColumnDefinition>();
        ifNotExists = false;
        selectSource = null;
        prefix = "";
        onCommit = null;

        // Skips the first token, then joins every token up to TABLE into prefix with single
        // spaces, e.g. CREATE GLOBAL TEMPORARY TABLE t gives GLOBAL TEMPORARY; an empty token also
        // ends the loop.
        cursor.readNext();
        for (Token token = cursor.readRecord(); !token.matchesText("TABLE") &&
                !token.isEmpty(); token = cursor.readRecord()) {
            if (prefix == null || prefix.length() == 0) {
                prefix = token.text;
            } else {
                prefix = prefix + " " + token.text;
            }

            cursor.readNext();
        }

        cursor.setSort("TABLE");
        parseTableName(cursor);
        parseExtra(cursor);

        // AS switches to a subquery source and leaves columns empty; any other token starts the
        // column list.
        if (cursor.readRecord().matchesText("AS")) {
            cursor.readNext();
            selectSource = ParserUtils.parseSubquery(cursor, context);
        } else {
            ParserUtils.parseColumnList(cursor, columns, scriptContext);
        }

        if (cursor.readRecord().matchesText("ON")) {
            cursor.readNext();
            cursor.setSort("COMMIT");
            // onCommit keeps the text of the token readNext returns between the COMMIT and ROWS
            // calls.
            onCommit = cursor.readNext().text;
            cursor.setSort("ROWS");
        }
    }

    protected void parseExtra(Parser cursor) throws Exception {
    }

    private void parseTableName(Parser cursor) throws Exception {
        Token token;
        token = cursor.readRecord();
        if (token.matchesText("IF")) {
            cursor.readNext();
            cursor.setSort("NOT");
            cursor.setSort("EXISTS");
            ifNotExists = true;
            token = cursor.readRecord();
        }

        // An empty token here means the statement ended after TABLE or after IF NOT EXISTS.
        if (token.isEmpty()) {
            throw cursor.error(ExceptionHelper.format(
                    "Expected table name but statement ended prematurely."));
        }

        ItemDescriptor tablePath = ParserUtils.parseTableRef(cursor, scriptContext);
        tableName = tablePath.getName();
        // tableRef re-qualifies the name with the parsed schema and catalog, while tableName keeps
        // the bare name.
        tableRef = ItemDescriptor.qualify(tablePath.getSchema(),
                tablePath.getCatalog(), tableName).getQualifiedName();
    }

    @Override
    public Object clone() {
        // The copy starts with a null context, and copyFrom then fills in its fields from this
        // statement.
        CreateTableStatement clonedObject = new CreateTableStatement(null);
        clonedObject.copyFrom(this);

        return clonedObject;
    }

    @Override
    protected void copyFrom(ClauseBase obj) {
        super.copyFrom(obj);

        CreateTableStatement c = (CreateTableStatement) obj;
        // Columns and the select source get their own clone() results, and a null list or source
        // stays null.
        columns = (c.columns == null) ? null
                : (CloneableList<ColumnDefinition>) c.columns.clone();
        ifNotExists = c.ifNotExists;
        prefix = c.prefix;
        selectSource = (c.getSelectSource() == null) ? null
                : (QueryBuilder) c.getSelectSource().clone();
    }
}
