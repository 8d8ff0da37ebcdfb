/*
 * Static wrappers over Object monitor calls and Map operations, plus helpers that expose a map's
 * keys, or any collection, as an Enumeration backed by IteratorEnumeration.
 */
package NorvaNo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

public class ObjectMapUtil {
    /**
     * As Object.notifyAll requires, the caller must hold obj's monitor, or
     * IllegalMonitorStateException is thrown; the same holds for waitMonitor.
     */
    public static void notifyMonitor(Object obj) {
        obj.notifyAll();
    }

    public static void waitMonitor(Object obj, int milliseconds) {
        try {
            obj.wait(milliseconds);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and is only logged, not rethrown.
            ErrorLogger.log(e);
        }
    }

    public static Object getFromMap(Map map, Object key) {
        return map.get(key);
    }

    public static void putInMap(Map map, Object key, Object value) {
        map.put(key, value);
    }

    // Hashtables are copied before their keys are enumerated
    public static java.util.Enumeration iterateKeys(Map map) {
        if (map instanceof Hashtable) {
            map = (Map) ((Hashtable)map).clone();
        }
        return iterate(map.keySet());
    }

    public static java.util.Enumeration iterate(Collection col) {
        return new IteratorEnumeration(col.iterator());
    }

    public static int sizeOf(Map map) {
        return map.size();
    }
}
