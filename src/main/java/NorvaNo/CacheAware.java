package NorvaNo;

/**
 * A metadata source that caches what it read and can drop it.
 */
public interface CacheAware {
    /** Drops what is cached for one table. */
    void clearCacheFor(String tableName) throws Exception;

    /** Drops everything cached. */
    void clearCache() throws Exception;
}
