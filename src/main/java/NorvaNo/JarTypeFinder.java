/*
 * Resolves jar paths against a base path and caches one JarTypeInfo per resolved path. Separately,
 * it looks up classes by name through this class's own loader, gated by a feature flag for each
 * element kind. findType does not consult the jar cache.
 */
package NorvaNo;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import rssbus.RSBException;

/**
 * Provides lazy loading and caching of resources stored
 *  in a JAR file. Maintains a cache of open jar files.
 */
class JarTypeFinder implements TypeFinder {

	private String basePath;
	private ErrorLogger jarLoader;
	
	/**
	 * Keyed by the joined path string, so two names for the same file share an entry only if they
	 * produce the same string.
	 */
	private Hashtable jarCache = new Hashtable();

	public JarTypeFinder(String basePath, ErrorLogger jarLoader) {
		this.basePath = basePath;
		this.jarLoader = jarLoader;
	}

	@Override
	public TypeFinder forJar(String jarFile) throws RSBException {

		String actualFile = jarFile;

		if (isRelativePath(jarFile))
			actualFile = FormatterNames.join(basePath, jarFile);

		// Find in the cache, create if necessary.
		JarTypeInfo jarTypeInfo = (JarTypeInfo)jarCache.get(actualFile);
		if (jarTypeInfo == null) {
			try {
				jarTypeInfo = new JarTypeInfo(actualFile, jarLoader);
				jarCache.put(actualFile, jarTypeInfo);
			} catch (IOException e) {
				// A failed open is not cached, so a later call for the same path tries again.
				throw new RSBException("rsb:typefinder", "Could not load Jar file '" + actualFile + "'. Reason: " + e.getMessage());
			}
		}
		return jarTypeInfo;
	}


	@Override
	public FormatterDescriptor findType(String typeName, int jarElement)  throws RSBException {

                // some element kinds are only available when their feature is enabled
                if (jarElement==1
                        && !FeatureFlags.isEnabled(2))
                    return null;
                // Kinds 2, 3 and 4 share one flag, while kinds 1 and 5 each have their own. A
                // disabled kind returns null, the same as a missing class.
                if ((jarElement==2
                        || jarElement==4
                        || jarElement==3)
                        && !FeatureFlags.isEnabled(3))
                    return null;
                if (jarElement==5
                        && !FeatureFlags.isEnabled(4))
                    return null;

		FormatterDescriptor fd = new FormatterDescriptor();
		try {
			// Initializes the class, which runs its static initializers. A missing class or a
			// broken dependency yields null instead of an exception.
			fd.type = Class.forName(typeName,true,getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			return null;
		} catch (NoClassDefFoundError e) {
			return null;
		}
		return fd;
	}


	
	
	private boolean isRelativePath(String path) {
		return !new File(path).isAbsolute();		
	}
}
