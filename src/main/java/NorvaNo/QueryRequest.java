package NorvaNo;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A parsed statement handed to the session chain, with its kind (1 a statement on a table, 4 a
 * procedure call), an id for logs and scripts, properties the table script receives as inputs,
 * and hints for the links of the chain.
 */
public class QueryRequest {
    /** A statement on a table: SELECT, INSERT, UPDATE, DELETE and the like. */
    public static final int TABLE = 1;
    /** A procedure call (EXEC, CALL). */
    public static final int PROCEDURE = 4;

    /**
     * Shared by all requests and atomic, so requests made on different threads still get distinct
     * ids; the first generated id is "1".
     */
    private static final AtomicLong nextId = new AtomicLong();

    private final SqlStatement statement;
    private final int kind;
    private final String id;
    private Hashtable properties;
    private Hashtable hints;
    private Parameters parameters;
    private String[] columns;

    public QueryRequest(SqlStatement statement, int kind) {
        this(statement, kind, null, null);
    }

    public QueryRequest(SqlStatement statement, int kind, String id) {
        this(statement, kind, id, null);
    }

    /**
     * A request of the given kind; a null id gets a new one, and properties may be null.
     */
    public QueryRequest(SqlStatement statement, int kind, String id, Hashtable properties) {
        this.statement = statement;
        this.kind = kind;
        // A null or empty id takes the next counter value ("1", then "2", and so on). A given id
        // is kept as it is and is not checked against generated ones, so ids can repeat.
        this.id = id == null || id.isEmpty() ? Long.toString(nextId.incrementAndGet()) : id;
        this.properties = properties;
    }

    /**
     * A request with the parameter values to run it with; a procedure call is of kind 4, any other
     * statement of kind 1.
     */
    public QueryRequest(SqlStatement statement, Parameters parameters, String id, Hashtable properties) {
        // A null statement counts as a table statement (kind 1). The columns stay null, meaning
        // all columns.
        this(statement, statement != null && statement.isProcedure() ? PROCEDURE : TABLE, id, properties);
        // Set after the delegated constructor, which does not take parameters.
        this.parameters = parameters;
    }

    /**
     * A request for the given columns of the statement's result (by name, as the statement
     * writes them); kind as for the other requests.
     */
    public QueryRequest(SqlStatement statement, String[] columns, String id, Hashtable properties) {
        // A null statement counts as a table statement (kind 1). The parameters stay null.
        this(statement, statement != null && statement.isProcedure() ? PROCEDURE : TABLE, id, properties);
        this.columns = columns;
    }

    /** The columns the request asks for, or null for all. */
    public String[] getColumns() {
        return columns;
    }

    /** The parsed statement. */
    public SqlStatement getStatement() {
        return statement;
    }

    /** Same as {@link #getStatement()}. */
    public SqlStatement getParsedQuery() {
        // All three getters return the same object.
        return statement;
    }

    /** Same as {@link #getStatement()}. */
    public SqlStatement getQuery() {
        return statement;
    }

    /** 1 for a statement on a table, 4 for a procedure call. */
    public int getKind() {
        return kind;
    }

    public String getId() {
        return id;
    }

    /** Properties the table script receives as inputs, or null. */
    public Hashtable getProperties() {
        return properties;
    }

    public void setProperties(Hashtable properties) {
        // Replaces the table, not its entries; the table given is kept by reference.
        this.properties = properties;
    }

    /** Hints for the links of the session chain, or null. */
    public Hashtable getHints() {
        return hints;
    }

    public void setHints(Hashtable hints) {
        this.hints = hints;
    }

    /** The parameter values the request was made with, or null. */
    public Parameters getParameters() {
        return parameters;
    }
}
