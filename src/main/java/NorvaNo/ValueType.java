package NorvaNo;

/**
 * The simple kind of a typed value, derived from its SQL type: what comparisons and conversions
 * treat it as.
 */
public enum ValueType {
    NULL,
    STRING,
    NUMBER,
    BOOLEAN,
    DATETIME,
    BINARY,
    /**
     * The kind of a value whose SQL type fits none of the others.
     */
    UNKNOWN
}
