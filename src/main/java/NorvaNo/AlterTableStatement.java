/*
 * Parses an ALTER TABLE statement into a target table, a single AlterSpec (the operation and its
 * column list) and an IF EXISTS flag; clone builds an empty statement and fills it through
 * copyFrom, which copies the spec deeply.
 */
package NorvaNo;

/**
 * ALTER TABLE [IF EXISTS] table ADD [COLUMN] definition[, ...] | ALTER COLUMN definition[, ...] |
 * DROP [COLUMN] name[, ...].
 */
public class AlterTableStatement extends ClauseBase {
    private AlterSpec alterSpec;
    private boolean ifExists;

    public AlterTableStatement(ScriptContext context) {
        super(context);
    }

    /** Parses the statement from its leading keyword on. */
    public AlterTableStatement(Parser parser, ScriptContext context) throws Exception {
        super(context);
        parser.setSort("ALTER");
        parser.setSort("TABLE");
        if (parser.readRecord().matchesIdentifier("IF")) {
            parser.readNext();
            parser.setSort("EXISTS");
            // ifExists is set only on this branch and otherwise keeps its default of false.
            ifExists = true;
        }
        if (parser.readRecord().isEmpty()) {
            throw parser.error("Expected table name but statement ended prematurely.");
        }
        setTarget(ParserUtils.parseTableRef(parser, context));
        Token action = parser.readNext();
        AlterType type;
        if (action.matchesText("ADD")) {
            type = AlterType.ADD_COLUMN;
        } else if (action.matchesText("ALTER") || action.matchesText("MODIFY")) {
            type = AlterType.ALTER_COLUMN;
        } else if (action.matchesText("DROP")) {
            type = AlterType.DROP_COLUMN;
        } else {
            throw parser.error(ExceptionHelper.format("Expected ADD, ALTER or DROP but found '{0}'.", action.text));
        }
        if (parser.readRecord().matchesText("COLUMN")) {
            parser.readNext();
        }
        CloneableList<ColumnDefinition> columns = new CloneableList<ColumnDefinition>();
        // For DROP each column is a bare identifier wrapped in a ColumnDefinition; the AlterSpec
        // built below sets namesOnly for DROP_COLUMN, so only those names are carried.
        if (type == AlterType.DROP_COLUMN) {
            do {
                Token name = parser.readNext();
                // A token that is not an identifier or is empty fails at once, so "DROP COLUMN ,
                // x" is rejected at the comma.
                if (name.type != TokenType.Identifier || name.isEmpty()) {
                    throw parser.error("Expected a column name.");
                }
                columns.add(new ColumnDefinition(name.text, java.sql.Types.VARCHAR, 0));
            } while (ParserUtils.skipComma(parser));
        } else {
            do {
                columns.add(ParserUtils.parseColumnDefinition(parser));
            } while (ParserUtils.skipComma(parser));
        }
        // The two-argument constructor leaves trackChanges and ddl false and sets namesOnly
        // exactly when type is DROP_COLUMN.
        alterSpec = new AlterSpec(type, columns);
        ParserUtils.parseTail(this, parser);
    }

    public AlterSpec getAlterSpec() {
        return alterSpec;
    }

    /** True when IF EXISTS was given: a missing table is then no error. */
    public boolean isIfExists() {
        return ifExists;
    }

    @Override
    public Object clone() {
        AlterTableStatement copy = new AlterTableStatement(scriptContext);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(ClauseBase other) {
        super.copyFrom(other);
        AlterSpec s = ((AlterTableStatement) other).alterSpec;
        // The spec is cloned so the copy and the original do not share one column list; a
        // statement made by the context-only constructor has a null spec, which stays null.
        alterSpec = s == null ? null : (AlterSpec) s.clone();
        ifExists = ((AlterTableStatement) other).ifExists;
    }
}
