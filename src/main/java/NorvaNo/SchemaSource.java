package NorvaNo;

/**
 * Where the schema of a table comes from: a table script (.rsd) that describes it, or nothing
 * yet.
 */
public enum SchemaSource {
    FROM_SCRIPTINFO,
    NONE
}
