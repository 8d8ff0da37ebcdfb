package NorvaNo;

/**
 * Names the kinds of table a source has, when it has others than TABLE and VIEW: the types of its
 * tables and those of its views (as DatabaseMetaData.getTableTypes lists them).
 */
public interface TableTypeProvider {
    /**
     * Types to list as tables.
     */
    String[] getTableTypes();

    /**
     * Types to list as views.
     */
    String[] getViewTypes();
}
