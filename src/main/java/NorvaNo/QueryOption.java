package NorvaNo;

/**
 * Names of the options a query source is given ({@link QueryOptions#set}).
 */
public enum QueryOption {
    /**
     * Whether the source computes the functions of the query ("Disable": the driver evaluates
     * them over the source's rows).
     */
    SourceResolvesFunctions
}
