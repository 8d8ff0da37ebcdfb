package NorvaNo;

/**
 * The statements that copy the rows of a query into a table of the cache database:
 *
 * <pre>
 * CACHE [destination] [WITH option [, option ...]] SELECT ...
 * REPLICATE [destination] [WITH option [, option ...]] SELECT ...
 * REPLICATE table
 * </pre>
 *
 * The destination defaults to the query's table; REPLICATE with a table alone copies all of it.
 * Options: TRUNCATE (the table's rows are deleted first), DROP EXISTING (the table is made anew),
 * SCHEMA ONLY (the table is made, no rows are copied). CACHE adds the rows to the table, replacing
 * those with the same key; REPLICATE backs the table up and writes it anew. Each run is recorded
 * in sys_syncstatus. The other CACHE forms are {@link CacheClause}: CACHE table copies the whole
 * table as CACHE table SELECT * FROM table does.
 */
public class ReplicateStatement extends ClauseBase {
    private boolean replicate;
    private ValueContext options = new ValueContext();
    private QueryBuilder select;

    private ReplicateStatement(ScriptContext context) {
        super(context);
    }

    /**
     * Reads the statement from its CACHE or REPLICATE keyword on.
     *
     * @throws Exception for a syntax error.
     */
    public ReplicateStatement(Parser parser, ScriptContext context) throws Exception {
        super(context);
        // Anything other than REPLICATE counts as CACHE.
        replicate = parser.readNext().matchesText("REPLICATE");
        Token next = parser.readRecord();
        // A destination is read only when the next token starts none of the later parts: WITH,
        // SELECT, or a subquery's parenthesis.
        if (!next.isEmpty() && !next.matchesText("WITH") && !next.matchesText("SELECT") && !next.equals(Token.OPEN_PAREN)) {
            TableRef dest = ParserUtils.parseTableRef(parser, context);
            // The target keeps only the catalog, schema and name of the parsed reference.
            target = TableRef.of(dest.getCatalog(), dest.getSchema(), dest.getName()).build();
            targetName = dest.getName();
        }
        if (parser.readRecord().matchesText("WITH")) {
            // Consumes WITH, so the loop starts at the first option.
            parser.readNext();
            do {
                Token option = parser.readNext();
                if (option.matchesText("TRUNCATE")) {
                    options.setOption(ValueContext.TRUNCATE, true);
                } else if (option.matchesText("DROP")) {
                    parser.setSort("EXISTING");
                    options.setOption(ValueContext.DROP_EXISTING, true);
                } else if (option.matchesText("SCHEMA")) {
                    parser.setSort("ONLY");
                    options.setOption(ValueContext.SCHEMA_ONLY, true);
                } else {
                    throw parser.error(ExceptionHelper.format(
                            "Unknown option [{0}]: expected TRUNCATE, DROP EXISTING or SCHEMA ONLY.", option.text));
                }
            } while (ParserUtils.skipComma(parser));
        }
        Token start = parser.readRecord();
        if (start.matchesText("SELECT")) {
            select = ParserUtils.parseSelect(parser, context);
        } else if (start.equals(Token.OPEN_PAREN)) {
            select = ParserUtils.parseSubquery(parser, context);
        } else if (replicate && target != null && (start.isEmpty() || start.type == TokenType.Semicolon)) {
            select = new QueryBuilder(context);
            CloneableList<ColumnRef> all = new CloneableList<ColumnRef>();
            all.add(new Wildcard());
            select.setColumns(all);
            // A clone, so the query does not share the target's object.
            select.setTable((TableRef) target.clone());
        } else {
            throw parser.error(ExceptionHelper.format("Expected a SELECT statement but found [{0}].", start.text));
        }
        ParserUtils.parseTail(this, parser);
    }

    /**
     * True when the CACHE statement at the parser's position copies a query (a SELECT follows
     * it), rather than being one of {@link CacheClause}'s forms.
     */
    public static boolean isCacheQuery(Parser parser) {
        // Scans from the token after CACHE. The loop stops only at an empty token or a semicolon,
        // or when it finds SELECT or WITH.
        for (int i = 1; ; i++) {
            Token t = parser.lookAhead(i);
            if (t.isEmpty() || t.type == TokenType.Semicolon) {
                return false;
            }
            if (t.matchesText("SELECT") || t.matchesText("WITH")) {
                return true;
            }
        }
    }

    /** True for REPLICATE, false for CACHE. */
    public boolean isReplicate() {
        return replicate;
    }

    /** The WITH options. */
    public ValueContext getOptions() {
        return options;
    }

    /** The query whose rows are copied. */
    public QueryBuilder getSelect() {
        return select;
    }

    /** The table the rows are copied into: the one named, else the query's table. */
    public TableRef getDestination() {
        if (target != null) {
            return target;
        }
        // Without a named target, the query's table is used without its catalog and schema. The
        // result is null when there is no query table.
        TableRef from = select == null ? null : select.getTable();
        return from == null ? null : TableRef.of(null, null, from.getName()).build();
    }

    @Override
    public TableRef getTable() {
        return getDestination();
    }

    @Override
    public void process(ScriptVisitor visitor) throws Exception {
        // Only the query is visited; the destination is not.
        if (select != null) {
            select.process(visitor);
        }
    }

    @Override
    public Object clone() {
        // The private constructor parses nothing; all state comes from copyFrom.
        ReplicateStatement copy = new ReplicateStatement(scriptContext);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(ClauseBase other) {
        super.copyFrom(other);
        ReplicateStatement o = (ReplicateStatement) other;
        replicate = o.replicate;
        // The options object is shared between a statement and its clone, not copied.
        options = o.options;
        select = o.select == null ? null : (QueryBuilder) o.select.clone();
    }
}
