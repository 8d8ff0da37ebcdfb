package NorvaNo;

/**
 * Where an error comes from: the script engine, the core, the data source, metadata discovery,
 * OAuth, HTTP, SQL parsing, statement execution or bulk loading. A wrapped exception without an
 * explicit code attribute reports its category's name in lower case as its code.
 */
public enum ErrorCategory {
    /**
     * ErrorDetail.getCategory falls back to CORE when no category was set.
     */
    RSB,
    CORE,
    DATA_SOURCE,
    METADATA,
    OAUTH,
    HTTP,
    SQL,
    STMT,
    BULK
}
