/*
 * Looks up named objects and loads classes by name, failing with RSBException.
 */
package NorvaNo;

import rssbus.RSBException;

public interface ReflectiveResolver {
    Object lookupObject(String key) throws RSBException;
    Class loadClass(String className) throws RSBException;
}
