package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

/**
 * coreClearMetadataCache (the ClearMetadataCache procedure, SYS_CLEARMETADATACACHE.RSB): drops
 * what the connection has cached about tables, views, their columns and procedures
 * ({@link MetadataCache}), so that the next statement reads it again (for example a column added
 * to a file): all of it, or of one CacheType, and with a Name only what concerns that table or
 * procedure. CacheType All without a Name also drops what the links of both session chains cache
 * (their loaded scripts).
 */
public class ClearMetadataCacheOperation implements RSBOperation {
    /**
     * CacheType is matched against these ignoring case, after trimming; a missing CacheType means
     * All.
     */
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
        // A missing or empty Name clears the whole chosen type; any other Name is trimmed.
        String name = StringUtil.isNullOrEmpty(context.getInput("Name")) ? null : context.getInput("Name").trim();

        // Anything other than an HttpConnection is refused before any cache is cleared.
        Object conn = context.getObject("connection");
        if (!(conn instanceof HttpConnection)) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.RSB,
                    "ClearMetadataCache must run on a connection: the context has none."));
        }
        HttpConnection connection = (HttpConnection) conn;
        try {
            connection.getMetadataCache().clear(cacheType, name);
            // The session chains are cleared only for All with no Name; a named or narrower clear
            // leaves them as they are.
            if (name == null && cacheType.equalsIgnoreCase("All")) {
                clearChain(connection.openSession(false));
                clearChain(connection.openSession(true));
            }
        } catch (RSBException e) {
            // RSBException passes through unchanged; other failures are wrapped with their
            // message.
            throw e;
        } catch (Exception e) {
            throw ExceptionHelper.wrapException(e, new ErrorDetail(ErrorCategory.RSB,
                    "Unable to clear the metadata cache: " + StringUtil.getMessage(e)));
        }
    }

    /** Clears every link of one session chain that caches metadata. */
    private static void clearChain(Session first) throws Exception {
        // A link can be both CacheAware and SchemaCache; both clears then run.
        for (Session s = first; s != null; s = s.getNext()) {
            if (s instanceof CacheAware) {
                ((CacheAware) s).clearCache();
            }
            if (s instanceof SchemaCache) {
                ((SchemaCache) s).clear();
            }
        }
    }
}
