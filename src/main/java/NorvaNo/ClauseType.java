package NorvaNo;

/**
 * The part of a statement a node was found in, as query rewriters record it.
 */
public enum ClauseType {
    /** The select list. */
    COLUMNS,
    /** A WHERE (or HAVING) condition. */
    CRITERIA,
    /**
     * The GROUP BY and ORDER BY lists.
     */
    GROUPBY,
    ORDERBY,
    /** The HAVING condition, where it must be told apart from WHERE. */
    Having,
    /** The ON condition of a join. */
    Join,
    /** One item of a select list. */
    SelectListItem
}
