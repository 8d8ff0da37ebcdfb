/*
 * Parses and holds a DROP statement: the constructor reads the keywords, records whether IF EXISTS
 * appeared and whether a table or a local view is dropped, then hands the name and any trailing
 * clauses to ParserUtils.
 */
package NorvaNo;

/**
 * DROP TABLE [IF EXISTS] table, also DROP LOCAL VIEW [IF EXISTS] view.
 */
public class DropTableStatement extends ClauseBase {
    private boolean ifExists;
    private String objectType = "TABLE";

    public DropTableStatement(ScriptContext context) {
        super(context);
    }

    /** Parses the statement from its leading keyword on. */
    public DropTableStatement(Parser parser, ScriptContext context) throws Exception {
        super(context);
        parser.setSort("DROP");
        // LOCAL is optional; when it is present the next keyword must be VIEW, otherwise TABLE, so
        // DROP LOCAL VIEW v gives objectType LOCAL VIEW.
        if (parser.readRecord().matchesIdentifier("LOCAL")) {
            parser.readNext();
            parser.setSort("VIEW");
            objectType = "LOCAL VIEW";
        } else {
            parser.setSort("TABLE");
        }
        if (parser.readRecord().matchesIdentifier("IF")) {
            parser.readNext();
            parser.setSort("EXISTS");
            ifExists = true;
        }
        // Checked before parseTableRef, so input like DROP TABLE IF EXISTS with no name fails with
        // a clear message.
        if (parser.readRecord().isEmpty()) {
            throw parser.error("Expected table name but statement ended prematurely.");
        }
        setTarget(ParserUtils.parseTableRef(parser, context));
        ParserUtils.parseTail(this, parser);
    }

    public boolean isIfExists() {
        return ifExists;
    }

    /** What is dropped: TABLE or LOCAL VIEW. */
    public String getObjectType() {
        return objectType;
    }

    @Override
    public Object clone() {
        DropTableStatement copy = new DropTableStatement(scriptContext);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(ClauseBase other) {
        // Copies the fields this subclass adds. clone starts from the one-argument constructor, so
        // without this step a copy would fall back to TABLE without IF EXISTS.
        super.copyFrom(other);
        ifExists = ((DropTableStatement) other).ifExists;
        objectType = ((DropTableStatement) other).objectType;
    }
}
