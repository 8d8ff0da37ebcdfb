package NorvaNo;

/**
 * CREATE LOCAL VIEW name AS SELECT ... or ALTER LOCAL VIEW name AS SELECT ...: a view kept in the
 * connection's views file ({@link LocalViewCatalog}).
 */
public class LocalViewDefinition extends ClauseBase {
    private QueryBuilder query;
    private boolean alter;

    /**
     * Used only by clone; query stays null and alter false until copyFrom fills them.
     */
    public LocalViewDefinition(ScriptContext context) {
        super(context);
    }

    /**
     * Reads the statement from its CREATE or ALTER keyword on.
     *
     * @throws Exception for a syntax error.
     */
    public LocalViewDefinition(Parser parser, ScriptContext context) throws Exception {
        super(context);
        Token first = parser.readNext();
        // Only the first token decides: any keyword other than ALTER counts as CREATE.
        alter = first.matchesText("ALTER");
        parser.setSort("LOCAL");
        parser.setSort("VIEW");
        // A statement that stops after VIEW fails here with a clear message, before the table-name
        // parse runs.
        if (parser.readRecord().isEmpty()) {
            throw parser.error("Expected a view name but statement ended prematurely.");
        }
        setTarget(ParserUtils.parseTableRef(parser, context));
        parser.setSort("AS");
        query = ParserUtils.parseSubquery(parser, context);
        ParserUtils.parseTail(this, parser);
    }

    /** True for ALTER LOCAL VIEW, false for CREATE LOCAL VIEW. */
    public boolean isAlter() {
        return alter;
    }

    /** The name of the view. */
    public String getViewName() {
        return target == null ? null : target.getName();
    }

    /** The query the view runs. */
    public QueryBuilder getQuery() {
        return query;
    }

    @Override
    public void process(ScriptVisitor visitor) throws Exception {
        // The base clause is visited before the view's query.
        super.process(visitor);
        if (query != null) {
            query.process(visitor);
        }
    }

    @Override
    public Object clone() {
        LocalViewDefinition copy = new LocalViewDefinition(scriptContext);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(ClauseBase other) {
        super.copyFrom(other);
        LocalViewDefinition o = (LocalViewDefinition) other;
        // The copy gets its own clone of the query, not the same object, so changing one leaves
        // the other alone.
        query = o.query == null ? null : (QueryBuilder) o.query.clone();
        alter = o.alter;
    }

    @Override
    public String toString() {
        return (alter ? "ALTER" : "CREATE") + " LOCAL VIEW " + ParserUtils.quoteName(getViewName()) + " AS " + query;
    }
}
