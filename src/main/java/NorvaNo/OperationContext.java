package NorvaNo;

import java.util.Hashtable;

/**
 * What a script run gets from the engine: the statement text or name, the parsed request and its
 * parameter values, the run options, the properties that become the script's inputs, and the HTTP
 * method the script branch is chosen by (0 GET, 1 POST, 2 MERGE, 3 DELETE, 4 GETDELETED; -1 none).
 */
public class OperationContext {
    private final String statement;
    private final QueryRequest query;
    private final Parameters parameters;
    private final int behavior;
    private final Hashtable properties;
    private final int httpMethod;

    public OperationContext(String statement, QueryRequest query, Parameters parameters, int behavior,
                            Hashtable properties, int httpMethod) {
        this.statement = statement;
        this.query = query;
        this.parameters = parameters;
        this.behavior = behavior;
        this.properties = properties;
        this.httpMethod = httpMethod;
    }

    /** A run without a parsed request: just a name and the inputs. */
    public static OperationContext create(String statement, Hashtable properties) {
        return new OperationContext(statement, null, null, 0, properties, -1);
    }

    /**
     * A run for a parsed request: the statement text, its parameters and options, the inputs and
     * the HTTP method.
     */
    public static OperationContext create(QueryRequest query, Parameters parameters, int behavior,
                                          Hashtable properties, int httpMethod) {
        SqlStatement s = query == null ? null : query.getStatement();
        return new OperationContext(s == null ? null : s.getQueryText(), query, parameters, behavior, properties,
                                    httpMethod);
    }

    /** The statement text, or the name of the run. */
    public String getStatement() {
        return statement;
    }

    /** The parsed request, or null. */
    public QueryRequest getQuery() {
        return query;
    }

    public Parameters getParameters() {
        return parameters;
    }

    /** The options the statement runs with. */
    public int getBehavior() {
        return behavior;
    }

    /** The script's inputs, or null. */
    public Hashtable getProperties() {
        return properties;
    }

    /** 0 GET, 1 POST, 2 MERGE, 3 DELETE, 4 GETDELETED, or -1 for none. */
    public int getHttpMethod() {
        return httpMethod;
    }
}
