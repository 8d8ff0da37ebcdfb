/*
 * Hands out one reference-counted lock per string key, creating it on first acquire and dropping
 * it once releases balance acquires; every map change happens under the map's own lock.
 */
package NorvaNo;

import java.util.Hashtable;

class LockedCacheMap
{
    private Hashtable<String, RefCountedLock> entries = new Hashtable<String, RefCountedLock>();
        
    public RefCountedLock acquire(String key)
    {
        RefCountedLock entry;
        
        synchronized(entries)
        {
            if(!entries.containsKey(key))
            {
                entries.put(key, new RefCountedLock());
            }
            
            entry = entries.get(key);
    		entry.retain();
        }
        
        return entry;
    }
    
    public void release(String key)
    {
		synchronized(entries)
		{
	    	RefCountedLock entry = entries.get(key);
			// Releasing an unknown key does nothing.
			if(entry != null && entry.release() == 0)
				{
					entries.remove(key);
				}
		}
    }
    
}
