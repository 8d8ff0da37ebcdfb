package NorvaNo;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * The CachingClassLoader will allow clients to use and cache the same ClassLoader for
 * any number of reloads of the same location.  The reason for this is because 
 * java.lang.Class instances may only be equivalent/assignable if they share the same
 * ClassLoader and, otherwise, if they have the same name or implement the same interfaces,
 * attempting to pass those types into methods will result in undetermined behavior.
 */
public class CachingClassLoader extends URLClassLoader {

    /**
     * A static cache to maintain references to CachingClassLoader instances.
     */
    private static Hashtable LOADERS = new Hashtable();

    /**
     * Creates a new loader for the specified URLs and parent ClassLoader.
     *
     * @param urls a {@link java.net.URL} object.
     * @param parent a {@link java.lang.ClassLoader} object.
     */
    public CachingClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /**
     * Returns a CachingClassLoader instance using the currently available Thread 
     * ClassLoader to initialize the new ClassLoader instance (if it is not already
     * available).  If the loader already exists, we'll add the new location to the
     * loader instance (again, if that location isn't already available).
     *
     * @param location The location of the JAR file containing the loaded data
     * @throws java.lang.Exception Thrown if the location can't be converted to a URL
     * @return a {@link NorvaNo.CachingClassLoader} object.
     */
    public static CachingClassLoader getLoader(String location) throws Exception {
        // First, we'll normalize the location (for cache mapping purposes)
        String normal = StringUtil.normalizeKey(
                StringUtil.normalizeLocation(location));

        CachingClassLoader result = null;
        // Lookup and creation happen under one lock, so concurrent callers for the same location
        // never create two loaders.
        synchronized (CachingClassLoader.LOADERS) {

            // Convert the string into a URL.
            URL url = new File(location).toURL();

            // If we have already loaded this loader, we'll return it now.
            if (LOADERS.containsKey(normal)) {
                // An existing loader is reused as is. The parent is the context loader of the
                // thread that first created it, not of the current caller.
                result = (CachingClassLoader) LOADERS.get(normal);
            } else {
                // If we don't have a classloader, we'll create one and
                // initialize it using the current thread class loader.
                result = createLoader(new URL[]{url},
                        Thread.currentThread().getContextClassLoader());

                // Finally, cache the result (so that we don't load from various
                // resources with two separate class loaders).
                LOADERS.put(normal, result);
            }

            // Finally, we'll add the URL to the loader
            // (only adds if not already added to the loader)
            result.addURL(url);
        }

        return result;
    }

    /**
     * Adds the URL only if the loader doesn't already have it.
     *
     * @param url a {@link java.net.URL} object.
     */
    @Override
    public void addURL(URL url) {
        // The duplicate check is a linear scan of getURLs on every call.
        if (!Arrays.asList(getURLs()).contains(url)) {
            super.addURL(url);
        }
    }

    /**
     * Creates a class loader within a privileged block.
     *
     * @param urls a array of {@link java.net.URL} objects.
     * @param parent a {@link java.lang.ClassLoader} object.
     * @return a {@link NorvaNo.CachingClassLoader} object.
     */
    public static CachingClassLoader createLoader(final URL[] urls, final ClassLoader parent) {
        // We'll use the AccessController so that we don't have to request a special
        // set of priviliges in the calling context.
        return (CachingClassLoader) AccessController.doPrivileged(
                new PrivilegedAction() {
            @Override
            public Object run() {
                // Constructing the loader happens inside doPrivileged, so the caller's protection
                // domain needs no class loader creation permission.
                return createClassLoader();
            }

            public CachingClassLoader createClassLoader() {
                return new CachingClassLoader(urls, parent);
            }
        });
    }
}
