package NorvaNo;

/**
 * The kind of a parsed statement, as {@link SqlStatement#getType()} reports it.
 */
public enum StatementType {
    /**
     * SELECT ... INTO is reported as SELECTINTO, not SELECT.
     */
    SELECT,
    /** SELECT ... INTO table. */
    SELECTINTO,
    INSERT,
    UPDATE,
    DELETE,
    UPSERT,
    MERGE,
    /** A procedure call: EXEC, EXECUTE or CALL. */
    EXEC,
    CREATE,
    DROP,
    ALTER,
    CACHE,
    REPLICATE,
    /** A query passed through unchanged to the source (NativeExecute). */
    NATIVE,
    /** A statement that holds a query string (QUERY ...). */
    QUERY,
    /** A SHOW statement (SHOW TABLES, SHOW COLUMNS ...). */
    SHOW
}
