package NorvaNo;

import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Objects that operations keep between the runs of a connection (the iterator of a paged
 * request, saved indexes, ...), by key. A store is a view: every store made for the same owner
 * (the connection's transport) sees the same objects, so a value put during one statement is
 * found by the next. A store made without an owner keeps its objects to itself.
 */
public class StateStore
{
  /**
   * Weak keys: an owner's table goes once the owner is no longer strongly reachable. Owners match
   * by equals.
   */
  private static final Map<Object, Hashtable<String, Object>> SHARED = new WeakHashMap<Object, Hashtable<String, Object>>();

  private final Hashtable<String, Object> values;

  public StateStore(Object owner)
  {
    if (owner == null)
    {
      values = new Hashtable<String, Object>();
    }
    else
    {
      // WeakHashMap is not synchronized. The lock makes the look-up and the put one step, so two
      // stores of one owner get the same table.
      synchronized (SHARED)
      {
        Hashtable<String, Object> v = SHARED.get(owner);
        if (v == null)
        {
          v = new Hashtable<String, Object>();
          SHARED.put(owner, v);
        }
        values = v;
      }
    }
  }

  /** The object stored under the key, or null. */
  public Object get(String key)
  {
    // Hashtable rejects null keys and values, hence the null checks here and in put and remove.
    return key == null ? null : values.get(key);
  }

  /** Stores the object under the key; null removes the key. */
  public void put(String key, Object value)
  {
    if (key == null) return;
    if (value == null) values.remove(key);
    else values.put(key, value);
  }

  public Object remove(String key)
  {
    return key == null ? null : values.remove(key);
  }
}
