package NorvaNo;

/**
 * Represents the syntax for managing the cache.
 */
public class CacheClause extends ClauseBase {
    /**
     * True if the SCHEMA form of the statement was parsed.
     */
    private boolean schemaOnly = false;

    /**
     * True if the CONNECTION form of the statement was parsed.
     */
    private boolean connectionOnly = false;

    /**
     * The cache name given in the statement.
     */
    private String cacheName = null;

    /**
     * The maximum number of connections given by MAX CONNECTIONS.
     */
    private int maxConnections = -1;

    /**
     * Initializes a new <code>CacheClause</code>.
     *
     * @param p The <code>Parser</code> to parse the statement from.
     * @param context The <code>ScriptContext</code> for the current script.
     * @throws Exception If an exception occurs.
     */
    public CacheClause(Parser p, ScriptContext context) throws Exception {
        super(context);
        parse(p);
    }

    /**
     * Initializes a new <code>CacheClause</code>.
     *
     * @param context The <code>ScriptContext</code> for the current script.
     */
    private CacheClause(ScriptContext context) {
        super(context);
    }

    /**
     * Parses the statement.
     *
     * @param p The <code>Parser</code> to parse the statement from.
     * @throws Exception If an exception occurs.
     */
    public void parse(Parser p) throws Exception {
        // Skips the leading keyword; the token after it chooses the statement form.
        p.readNext();
        Token token = p.readRecord();

        // Each form sets exactly one field; the others stay false, null or -1.
        if (token.matchesIdentifier("CONNECTION")) {
            p.readNext();
            p.setSort("SCHEMA");
            p.setSort("CACHE");
            connectionOnly = true;
        } else if (token.matchesIdentifier("SCHEMA")) {
            p.readNext();
            p.setSort("CACHE");
            schemaOnly = true;
        } else if (token.matchesIdentifier("MAX")) {
            p.readNext();
            p.setSort("CONNECTIONS");
            // A missing or non-numeric value, or one outside int range, becomes a syntax error
            // that quotes the offending token.
            try {
                token = p.readNext();
                maxConnections = Integer.parseInt(token.text);
            } catch (Exception e) {
                throw p.error(ExceptionHelper.format("Syntax error near [{0}]. Expected an integer value.", new Object[] {token.text}));
            }
        } else {
            // Any other token is read as a cache name, and nothing may follow it.
            p.readNext();
            cacheName = token.text;
            if (!p.isEnd()) {
                throw p.error(ExceptionHelper.format("Syntax error near [{0}]", new Object[] {token.text}));
            }
        }
    }

    /**
     * Returns true if the SCHEMA form was parsed.
     *
     * @return True if the SCHEMA form was parsed.
     */
    public boolean isSchemaOnly() {
        return schemaOnly;
    }

    /**
     * Returns true if the CONNECTION form was parsed.
     *
     * @return True if the CONNECTION form was parsed.
     */
    public boolean isConnectionOnly() {
        return connectionOnly;
    }

    /**
     * The cache name given in the statement.
     *
     * @return The cache name.
     */
    public String getCacheName() {
        return cacheName;
    }

    /**
     * Returns the maximum number of connections.
     *
     * @return The maximum number of connections, or -1 if not given.
     */
    public int getMaxConnections() {
        return maxConnections;
    }

    /**
     * Clones the current object.
     *
     * @return The cloned object.
     */
    @Override
    public Object clone() {
        // Passes a null context; copyFrom then fills in the base fields and all four parsed
        // fields.
        CacheClause p = new CacheClause(null);
        p.copyFrom(this);
        return p;
    }

    /**
     * Copies the contents of the specified clause.
     *
     * @param sc The <code>ClauseBase</code> to clone.
     */
    @Override
    protected void copyFrom(ClauseBase sc) {
        super.copyFrom(sc);
        CacheClause clause = (CacheClause) sc;
        this.schemaOnly = clause.schemaOnly;
        this.maxConnections = clause.maxConnections;
        this.connectionOnly = clause.connectionOnly;
        this.cacheName = clause.cacheName;
    }

    /**
     * Accepts a visitor; this statement has nothing to visit.
     */
    @Override
    public void process(ScriptVisitor v)
            throws Exception {
    }
}
