package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Values a connection keeps between requests (a resolved base URL ...), in its object store.
 */
public final class CacheHelper {
    private CacheHelper() {
    }

    public static Object get(StateStore store, String key) {
        return store.get(key);
    }

    /** The value in the object store of the context's connection. */
    public static Object get(RSBContext context, String key) throws RSBException {
        return store(context).get(key);
    }

    public static void put(RSBContext context, String key, Object value) throws RSBException {
        store(context).put(key, value);
    }

    private static StateStore store(RSBContext context) throws RSBException {
        // The context's "connection" object must be a Connection2; any other type throws
        // ClassCastException.
        return ((Connection2) context.getObject("connection")).getObjectStore();
    }
}
