package NorvaNo;

/**
 * The rewrite rules ({@link RewriteRule}) of the query engine, by what they do. A name listed in
 * the DisableEngineOptimization provider option switches its rule off.
 */
public enum RuleType {
    /** ISNULL(key, x) becomes the key column, which is never null. */
    MinimizeIsnullKeyColumn,
    /** DISTINCT is dropped when the selected columns are unique. */
    RemoveDistinctIfColumnUnique,
    /** Column references lose their catalog qualifier. */
    RemoveCatalogColumnQualifier,
    /** Conditions that hold a subquery. */
    CriteriaWithSubQuery
}
