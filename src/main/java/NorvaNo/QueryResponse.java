/*
 * Turns the tokens of a SHOW statement into a kind number, an optional modifier, an object name, a
 * schema and a where condition, and writes them back out as SHOW text. The parsing constructor
 * reads an optional modifier and then switches on the next word. Helpers read the optional FROM/IN
 * and LIKE/WHERE parts, peeking with readRecord and consuming with readNext. The single objectName
 * field holds either a table or a routine, and the kind decides which getter returns it. clone and
 * copyFrom copy the four fields of this class on top of the QueryBuilder state.
 */
package NorvaNo;

/**
 * A SHOW statement: what it lists ({@link #getKind()}), its modifier (FULL, GLOBAL or SESSION), the
 * table or routine it is about, the database named with FROM/IN, and a filter: LIKE 'pattern'
 * (kept as a LIKE comparison) or WHERE condition ({@link #getWhere()}).
 *
 * <pre>
 *   SHOW [FULL] TABLES [{FROM|IN} db] [LIKE 'p' | WHERE ...]
 *   SHOW [FULL] {COLUMNS|FIELDS} {FROM|IN} table [{FROM|IN} db] [LIKE 'p' | WHERE ...]
 *   SHOW {INDEX|INDEXES|KEYS} {FROM|IN} table [{FROM|IN} db] [WHERE ...]
 *   SHOW CREATE TABLE table | SHOW CREATE PROCEDURE name
 *   SHOW {DATABASES|SCHEMAS} | SHOW TABLE STATUS [{FROM|IN} db] | SHOW {PROCEDURE|FUNCTION} STATUS
 *   SHOW [GLOBAL|SESSION] {VARIABLES|STATUS} | SHOW {CHARACTER SET|CHARSET} | SHOW COLLATION
 *   SHOW [FULL] PROCESSLIST | SHOW TRIGGERS | SHOW WARNINGS | SHOW ERRORS | SHOW PLUGINS | SHOW ENGINES
 * </pre>
 */
public class QueryResponse extends QueryBuilder {
    /**
     * Kind numbers run from 2 to 38 with no gaps, and each one is an index into KIND_TEXT, so a
     * new kind needs its words added at the matching position there.
     */
    public static final int CHARSET = 2;
    public static final int COLLATION = 3;
    public static final int COLUMNS = 4;
    public static final int CREATE_DATABASE = 5;
    public static final int CREATE_EVENT = 6;
    public static final int CREATE_PROCEDURE = 7;
    public static final int CREATE_TABLE = 8;
    public static final int CREATE_VIEW = 9;
    public static final int DATABASES = 10;
    public static final int ENGINE = 11;
    public static final int ENGINES = 12;
    public static final int ERRORS = 13;
    public static final int EVENTS = 14;
    public static final int PROCESSLIST = 15;
    public static final int GRANTS = 16;
    public static final int KEYS = 17;
    public static final int MASTER_STATUS = 18;
    public static final int OPEN_TABLES = 19;
    public static final int PRIVILEGES = 20;
    public static final int PROCEDURE_CODE = 21;
    public static final int PROFILE = 22;
    public static final int PROFILES = 23;
    public static final int RELAYLOG_EVENTS = 24;
    public static final int PROCEDURE_STATUS = 25;
    public static final int SLAVE_HOSTS = 26;
    public static final int SLAVE_STATUS = 27;
    public static final int BINARY_LOGS = 28;
    public static final int BINLOG_EVENTS = 29;
    public static final int CREATE_FUNCTION = 30;
    public static final int STATUS = 31;
    public static final int TABLE_STATUS = 32;
    public static final int TABLES = 33;
    public static final int TRIGGERS = 34;
    public static final int VARIABLES = 35;
    public static final int WARNINGS = 36;
    public static final int CREATE_TRIGGER = 37;
    public static final int PLUGINS = 38;

    /** The words of each kind, by kind number. */
    private static final String[] KIND_TEXT = {
        "", "", "CHARACTER SET", "COLLATION", "COLUMNS FROM", "CREATE DATABASE", "CREATE EVENT", "CREATE PROCEDURE",
        "CREATE TABLE", "CREATE VIEW", "DATABASES", "ENGINE", "ENGINES", "ERRORS", "EVENTS", "PROCESSLIST", "GRANTS",
        "INDEX FROM", "MASTER STATUS", "OPEN TABLES", "PRIVILEGES", "PROCEDURE CODE", "PROFILE", "PROFILES",
        "RELAYLOG EVENTS", "PROCEDURE STATUS", "SLAVE HOSTS", "SLAVE STATUS", "BINARY LOGS", "BINLOG EVENTS",
        "CREATE FUNCTION", "STATUS", "TABLE STATUS", "TABLES", "TRIGGERS", "VARIABLES", "WARNINGS", "CREATE TRIGGER",
        "PLUGINS"};

    /**
     * Stays 0 when an instance is made with the context-only constructor; toString then prints the
     * empty word at index 0.
     */
    private int kind;
    private String modifier;
    private String objectName;
    private String schema;

    /**
     * Leaves kind at 0 and the other fields null; clone uses it and then fills the fields through
     * copyFrom.
     */
    public QueryResponse(ScriptContext context) {
        super(context);
    }

    /**
     * Reads a SHOW statement.
     *
     * @throws Exception for a syntax error.
     */
    public QueryResponse(Parser parser, ScriptContext context) throws Exception {
        super(context);
        // Marks the parser with the statement word before any token is read; what the parser does
        // with it is up to Parser.
        parser.setSort("SHOW");
        // Words come back upper-cased unless quoted, so "show full tables" reaches the switch as
        // FULL and then TABLES.
        String word = nextWord(parser, "Expected what to SHOW but the statement ended.");
        // The modifier is taken before any kind and is not checked against it, so "SESSION TABLES"
        // is accepted with modifier SESSION.
        if (word.equals("FULL") || word.equals("GLOBAL") || word.equals("SESSION")) {
            modifier = word;
            word = nextWord(parser, "Expected what to SHOW after " + word + ".");
        }
        switch (word) {
            case "TABLES":
                kind = TABLES;
                readDatabase(parser);
                break;
            case "COLUMNS":
            case "FIELDS":
                kind = COLUMNS;
                readTable(parser);
                readDatabase(parser);
                break;
            case "INDEX":
            case "INDEXES":
            case "KEYS":
                kind = KEYS;
                readTable(parser);
                readDatabase(parser);
                break;
            // Accepts seven object words here, more than the error message names. The name after
            // them is read as a table reference and sets objectName, schema and the builder's
            // table.
            case "CREATE": {
                String what = nextWord(parser, "Expected TABLE or PROCEDURE after SHOW CREATE.");
                if (what.equals("TABLE")) {
                    kind = CREATE_TABLE;
                } else if (what.equals("PROCEDURE")) {
                    kind = CREATE_PROCEDURE;
                } else if (what.equals("FUNCTION")) {
                    kind = CREATE_FUNCTION;
                } else if (what.equals("VIEW")) {
                    kind = CREATE_VIEW;
                } else if (what.equals("DATABASE") || what.equals("SCHEMA")) {
                    kind = CREATE_DATABASE;
                } else if (what.equals("TRIGGER")) {
                    kind = CREATE_TRIGGER;
                } else if (what.equals("EVENT")) {
                    kind = CREATE_EVENT;
                } else {
                    throw parser.error(ExceptionHelper.format("Syntax error near [{0}].", what));
                }
                TableRef name = ParserUtils.parseTableRef(parser, context);
                objectName = name.getName();
                schema = name.getSchema();
                setTable(name);
                break;
            }
            case "DATABASES":
            case "SCHEMAS":
                kind = DATABASES;
                break;
            case "TABLE":
                expectWord(parser, "STATUS");
                kind = TABLE_STATUS;
                readDatabase(parser);
                break;
            case "PROCEDURE":
            case "FUNCTION":
                // readRecord only peeks, so CODE is consumed by hand. The routine name then sets
                // objectName only, leaving schema and the builder's table unset.
                if (isWord(parser.readRecord(), "CODE")) {
                    parser.readNext();
                    kind = PROCEDURE_CODE;
                    objectName = ParserUtils.parseTableRef(parser, context).getName();
                } else {
                    expectWord(parser, "STATUS");
                    kind = PROCEDURE_STATUS;
                }
                break;
            case "VARIABLES":
                kind = VARIABLES;
                break;
            case "STATUS":
                kind = STATUS;
                break;
            case "CHARACTER":
                expectWord(parser, "SET");
                kind = CHARSET;
                break;
            case "CHARSET":
                kind = CHARSET;
                break;
            case "COLLATION":
                kind = COLLATION;
                break;
            case "PROCESSLIST":
                kind = PROCESSLIST;
                break;
            case "TRIGGERS":
                kind = TRIGGERS;
                readDatabase(parser);
                break;
            case "WARNINGS":
                kind = WARNINGS;
                break;
            case "ERRORS":
                kind = ERRORS;
                break;
            case "PLUGINS":
                kind = PLUGINS;
                break;
            case "ENGINES":
                kind = ENGINES;
                break;
            case "ENGINE":
                kind = ENGINE;
                break;
            case "EVENTS":
                kind = EVENTS;
                break;
            case "GRANTS":
                kind = GRANTS;
                break;
            case "PRIVILEGES":
                kind = PRIVILEGES;
                break;
            case "PROFILE":
                kind = PROFILE;
                break;
            case "PROFILES":
                kind = PROFILES;
                break;
            case "OPEN":
                expectWord(parser, "TABLES");
                kind = OPEN_TABLES;
                break;
            case "MASTER":
                expectWord(parser, "STATUS");
                kind = MASTER_STATUS;
                break;
            case "SLAVE":
                // Any word after SLAVE other than HOSTS gives SLAVE_STATUS, and the next token is
                // consumed in both cases.
                kind = isWord(parser.readRecord(), "HOSTS") ? SLAVE_HOSTS : SLAVE_STATUS;
                parser.readNext();
                break;
            case "BINARY":
                expectWord(parser, "LOGS");
                kind = BINARY_LOGS;
                break;
            case "BINLOG":
                expectWord(parser, "EVENTS");
                kind = BINLOG_EVENTS;
                break;
            case "RELAYLOG":
                expectWord(parser, "EVENTS");
                kind = RELAYLOG_EVENTS;
                break;
            default:
                throw parser.error(ExceptionHelper.format("Syntax error near [{0}].", word));
        }
        // Every kind passes through the filter and tail parsing, including kinds that take no FROM
        // or filter in the grammar above.
        readFilter(parser);
        ParserUtils.parseTail(this, parser);
    }

    private static boolean isWord(Token t, String word) {
        // Only an unquoted identifier matches, ignoring case, so a quoted `FROM` is read as a name
        // and not as a keyword.
        return t.type == TokenType.Identifier && !t.quoted && t.text.equalsIgnoreCase(word);
    }

    private static String nextWord(Parser parser, String message) throws Exception {
        Token t = parser.readNext();
        // An empty token means the statement ended and gives the caller's message. Any other kind
        // of token gives a syntax error that quotes its text.
        if (t.isEmpty() || t.type != TokenType.Identifier) {
            throw parser.error(t.isEmpty() ? message : ExceptionHelper.format("Syntax error near [{0}].", t.text));
        }
        return t.quoted ? t.text : t.text.toUpperCase();
    }

    private static void expectWord(Parser parser, String word) throws Exception {
        Token t = parser.readNext();
        if (!isWord(t, word)) {
            throw parser.error(ExceptionHelper.format("Expected {0} but found '{1}'.", word, t.text));
        }
    }

    /** {FROM|IN} table */
    private void readTable(Parser parser) throws Exception {
        // Unlike readDatabase, this clause is required: SHOW COLUMNS must go on with FROM or IN.
        Token t = parser.readNext();
        if (!isWord(t, "FROM") && !isWord(t, "IN")) {
            throw parser.error(ExceptionHelper.format("Expected FROM but found '{0}'.", t.text));
        }
        TableRef table = ParserUtils.parseTableRef(parser, scriptContext);
        objectName = table.getName();
        schema = table.getSchema();
        setTable(table);
    }

    /** [{FROM|IN} db] */
    private void readDatabase(Parser parser) throws Exception {
        // Peeks twice without consuming. Only when FROM or IN is found are that word and the name
        // after it read.
        if (isWord(parser.readRecord(), "FROM") || isWord(parser.readRecord(), "IN")) {
            parser.readNext();
            Token db = parser.readNext();
            // The database name may be an identifier or a quoted string. It replaces any schema
            // taken from a qualified table, so "COLUMNS FROM db1.t FROM db2" ends with schema db2.
            if (db.isEmpty() || (db.type != TokenType.Identifier && db.type != TokenType.String)) {
                throw parser.error("Expected a database name.");
            }
            schema = db.text;
        }
    }

    /** [LIKE 'pattern' | WHERE condition] */
    private void readFilter(Parser parser) throws Exception {
        // A LIKE pattern becomes the condition Name LIKE 'pattern', so it is later held and
        // printed as a WHERE condition.
        if (isWord(parser.readRecord(), "LIKE")) {
            parser.readNext();
            Token pattern = parser.readNext();
            if (pattern.type != TokenType.String) {
                throw parser.error("Expected a pattern in quotes after LIKE.");
            }
            setWhere(new Comparison(new ColumnRef("Name"), Operator.LIKE, new ColumnReference(ValueType.STRING, pattern.text)));
        } else {
            // Anything other than LIKE is handed to parseWhereCondition, and its result is stored
            // as the where condition, whatever it returns.
            setWhere(ParserUtils.parseWhereCondition(parser, this));
        }
    }

    /** What the statement lists: one of the constants of this class. */
    public int getKind() {
        return kind;
    }

    /** FULL, GLOBAL or SESSION, or null. */
    public String getModifier() {
        return modifier;
    }

    /** The table the statement is about (SHOW COLUMNS, SHOW INDEX, SHOW CREATE TABLE), or null. */
    @Override
    public String getTableName() {
        // Three kinds keep a routine in objectName: CREATE_PROCEDURE, CREATE_FUNCTION and
        // PROCEDURE_CODE. For them this returns null, and every other kind returns objectName,
        // which may itself be null.
        return kind == CREATE_PROCEDURE || kind == CREATE_FUNCTION || kind == PROCEDURE_CODE ? null : objectName;
    }

    /** The routine SHOW CREATE PROCEDURE is about, or null. */
    public String getRoutineName() {
        // This is the reverse of getTableName, so for any kind at most one of the two returns a
        // non-null name.
        return kind == CREATE_PROCEDURE || kind == CREATE_FUNCTION || kind == PROCEDURE_CODE ? objectName : null;
    }

    /** The database named with FROM or IN (or as the qualifier of the table), or null. */
    public String getSchema() {
        // Set by a qualified table name in readTable or SHOW CREATE, and replaced by a later
        // FROM/IN database.
        return schema;
    }

    @Override
    public Object clone() {
        // The copy starts from the context-only constructor, and copyFrom then fills both the
        // builder state and this class's fields.
        QueryResponse copy = new QueryResponse(scriptContext);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(ClauseBase other) {
        super.copyFrom(other);
        // The cast throws ClassCastException when other is not a QueryResponse, so the argument
        // must be one.
        QueryResponse o = (QueryResponse) other;
        kind = o.kind;
        modifier = o.modifier;
        objectName = o.objectName;
        schema = o.schema;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SHOW");
        if (modifier != null) {
            sb.append(' ').append(modifier);
        }
        // A kind outside the table prints "?", and kinds 0 and 1 print an empty word. Each table
        // entry already carries FROM where one is needed, so COLUMNS prints "COLUMNS FROM" before
        // the table name.
        sb.append(' ').append(kind >= 0 && kind < KIND_TEXT.length ? KIND_TEXT[kind] : "?");
        if (objectName != null) {
            sb.append(' ').append(ParserUtils.quoteName(objectName));
        }
        // The schema is printed only for these five kinds. "SHOW FULL COLUMNS FROM t FROM db"
        // comes out as SHOW FULL COLUMNS FROM, the quoted t, FROM, the quoted db. A schema kept
        // for SHOW CREATE TABLE is not printed.
        if (schema != null && (kind == TABLES || kind == TABLE_STATUS || kind == TRIGGERS || kind == COLUMNS || kind == KEYS)) {
            sb.append(" FROM ").append(ParserUtils.quoteName(schema));
        }
        if (getWhere() != null) {
            // A LIKE filter appears here as a WHERE clause, because readFilter stored it as a
            // comparison.
            sb.append(" WHERE ").append(getWhere());
        }
        return sb.toString();
    }
}
