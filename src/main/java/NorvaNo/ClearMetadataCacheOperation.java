package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

/**
 * coreClearMetadataCache (the ClearMetadataCache procedure, SYS_CLEARMETADATACACHE.RSB): drops
 * what the session chains of the connection have cached about tables, views, their columns and
 * procedures, so that the next statement reads it again (for example a column added to a file).
 * With a Name and a table CacheType (Tables, Views, TableColumns) only that table is dropped from
 * the metadata sources that cache per table; the loaded table and procedure scripts of the chain
 * are dropped in every case.
 */
public class ClearMetadataCacheOperation implements RSBOperation {
    private static final String[] CACHE_TYPES = {
        "All", "Tables", "Views", "TableColumns", "Procedures", "ProcedureParameters"
    };

    @Override
    public String info() {
        return "";
    }

    @Override
    public void exec(RSBContext context) throws RSBException {
        String cacheType = StringUtil.orDefault(context.getInput("CacheType"), "All").trim();
        if (!StringUtil.contains(CACHE_TYPES, cacheType, true)) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.RSB, 327683,
                    "Invalid CacheType '" + cacheType + "'. Use one of: All, Tables, Views, TableColumns, Procedures, ProcedureParameters."));
        }
        String name = context.getInput("Name");
        boolean oneTable = !StringUtil.isNullOrEmpty(name)
                && (cacheType.equalsIgnoreCase("Tables") || cacheType.equalsIgnoreCase("Views")
                    || cacheType.equalsIgnoreCase("TableColumns"));

        Object conn = context.getObject("connection");
        if (!(conn instanceof HttpConnection)) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.RSB,
                    "ClearMetadataCache must run on a connection: the context has none."));
        }
        HttpConnection connection = (HttpConnection) conn;
        try {
            clearChain(connection.openSession(false), oneTable ? name : null);
            clearChain(connection.openSession(true), oneTable ? name : null);
        } catch (RSBException e) {
            throw e;
        } catch (Exception e) {
            throw ExceptionHelper.wrapException(e, new ErrorDetail(ErrorCategory.RSB,
                    "Unable to clear the metadata cache: " + StringUtil.getMessage(e)));
        }
    }

    /** Clears every link of one session chain that caches metadata. */
    private static void clearChain(Session first, String tableName) throws Exception {
        for (Session s = first; s != null; s = s.getNext()) {
            if (s instanceof CacheAware) {
                if (tableName != null) {
                    ((CacheAware) s).clearCacheFor(tableName);
                } else {
                    ((CacheAware) s).clearCache();
                }
            }
            if (s instanceof SchemaCache) {
                ((SchemaCache) s).clear();
            }
        }
    }
}
