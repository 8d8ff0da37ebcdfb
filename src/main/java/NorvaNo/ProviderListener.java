/*
 * Declares nine handle overloads, through which a provider delivers callbacks. They are told apart
 * only by their parameter lists, so an implementer must supply all nine, along with the
 * BaseListener members.
 */
package NorvaNo;

/**
 * Listener whose overloaded handle methods receive the provider's callbacks.
 */
public interface ProviderListener extends BaseListener{
    void handle(String hCursor, String szEntity, String szCatalog, String szSchema, String xColumns, int nColumns, String szCondition, String xSortBy[], String szContext, int nExpect);

    /**
     * Same name and arity as the (String, int) overload below, so the compiler picks between the
     * two by the argument types at the call site.
     */
    void handle(int hAllocator, String szPath);

    void handle(int hSchema, String szEntity, String szCatalog, String szSchema, String szName, String szKind, int nFlags, String szTags, long dwRows, String szDescription, boolean[] pxIsNull);

    void handle(int nColumns, String xNames[], String xDataTypes, String xSamnpleData, String xWriteBacks, String xExtendedProperties);

    void handle(String szTarget, int nTimeout);

    void handle(int hDescribe, String szSource, String szCatalog, String szSchema, String szEntity, String szMime, long dwSize, byte[] xData);

    /**
     * The parallel arrays here are positional, with index i describing the same column across
     * keys, names, nulls, types and values.
     */
    void handle(String szEntity, String szCatalog, String szSchema, String szName, boolean[] xKeys, String[] xColumns, boolean[] xNulls, int[] xTypes, String[] xValues);

    void handle(int nSecondaryKey, byte[] xPrimaryKey, int nPrimaryKey, String szValues);

    void handle(int hTask, String szName, String szValue);
}
