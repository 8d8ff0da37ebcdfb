/*
 * Keeps an ordered list of items plus a lazily built table that maps each item's normalized key to
 * its position, and leaves it to subclasses to supply each item's key and sort order. Key lookups
 * build the table on first use and normalize the requested key the same way, with a null key
 * treated as the empty string. Sorting, filtering and the add, remove and set methods change or
 * replace the list and drop the table, so the next key query rebuilds it from the current order.
 * Filters pick items by an integer operator code, tested against the item's own key or against a
 * key derived for a named column.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import rssbus.RSBException;

/**
 * The collection is its own Comparator, so the compare method a subclass implements decides the
 * order that sort produces.
 */
public abstract class ColumnCollection<T>  implements Comparator<T> {
  /**
   * Insertion-ordered backing list; the filter methods may replace it with a new list instead of
   * changing it in place.
   */
  protected List<T> items = new ArrayList();
  /**
   * Null until a key query needs it, then it maps each normalized key to its position in items, so
   * any reorder or change to items must clear it.
   */
  private Hashtable<String, Integer> keyIndex;
  
  protected ColumnCollection (T[] items) {
    for (T t : items) {
      this.items.add(t);
    }
  }
  
  public int count() {
    return items.size();
  }
  
  public void sort() throws RSBException {
    // Sorting moves items to new positions, so the recorded positions are dropped after the sort.
    Collections.sort( items, this );
    keyIndex = null; //reset index
  }
  
  /**
   * Keeps only the items that pass every condition (a logical AND); a null or empty condition list
   * leaves the collection untouched.
   */
  public void filter(List<ConditionData> filters) {
    if (filters == null || filters.size() <= 0)
      return;
    
    List<T> newList = new ArrayList();

    for (T item : items) {
      boolean matched = true;
      for (ConditionData filter : filters) {
        // One failing condition is enough to drop the item, so the remaining conditions are
        // skipped.
        if (!matches(item, filter.operator, filter.value, filter.column)) {
          matched = false;
          break;
        }
      }
      if (matched)
        newList.add(item);
    }
    // Filtering can only remove items and keeps their order, so an equal size means nothing
    // changed; only then are the list and index left as they were.
    if (newList.size() != items.size()) {
      items = newList;
      // need to re-index keys
      invalidateIndex();
    }
  }
  
  /**
   * A null column makes matches test each item's own key against the value.
   */
  public void filterByValue(int compareOp, String item) {
    filterByComparison(compareOp, item, null);
  }
  
  public void filterByComparison(int compareOp, String pattern, String item) {
    // A null pattern becomes the empty string, so with operator 1 only items whose key equals ""
    // survive.
    if (pattern == null) 
      pattern = "";
    List<T> newList = new ArrayList<T> ();
    for (T name : items) {
      if (matches(name, compareOp, pattern, item)) {
        newList.add(name);
      }
    }
    
    if (newList.size() != items.size()) {
      items = newList;
      // need to re-index keys
      invalidateIndex();  
    }
  }
  
  public void addAllFrom(ColumnCollection<T> list) throws RSBException {
    addFrom(list, null);
  }
  
  /**
   * With a key, copies just that one item from the other collection, and does nothing if the key
   * is absent; with a null key, appends all of its items in order.
   */
  public void addFrom(ColumnCollection<T> list, String key) throws RSBException {
    if (key != null) {
      if (list.containsKey(key)) {
        this.items.add(list.getByKey(key));
        keyIndex = null; //reset index
      }
    } else {
      items.addAll(list.items);
      keyIndex = null; //reset index
    }
  }
  
  /**
   * The null or empty check only guards the loop, so the index is cleared even when nothing was
   * added.
   */
  public void addItems(T[] dest) throws RSBException {
    if (dest != null && dest.length > 0)
    for (T item: dest) {
      items.add(item);
    }
    keyIndex = null; //reset index
  }
  
  public void add(T item) {
    items.add(item);
    keyIndex = null; //reset index
  }
  
  public void remove(T item) {
    items.remove(item);
    keyIndex = null; //reset index
  }
  
  public String getExtraInfo(int ordinal, String name) throws RSBException {
    throw ExceptionHelper.create(ErrorCategory.CORE, 
        "ExtraInfo is not implemented on ColumnCollection");
  }
  
  public String setExtraInfo(String name, String value)
     throws RSBException {
    throw ExceptionHelper.create(ErrorCategory.CORE, "ExtraInfo is not implemented on ColumnCollection");
  }
  
  /**
   * Never throws: any exception raised while building the index or normalizing the key is reported
   * as "not present".
   */
  public boolean containsKey(String key) {
    try {
      buildIndex();
      if (key == null)
        key = "";
      else
        key = StringUtil.normalizeKey(key);
      return keyIndex.containsKey(key);
    } catch (Exception ex) {
      return false;
    }
  }

  public void invalidateIndex() {
    keyIndex = null; 
  }
  
  /**
   * Returns the position stored when the index was built; throwKeyNotFound always throws, so the
   * final return of -1 is never reached.
   */
  public int indexOfKey(String key) throws RSBException {
    buildIndex();
    String ckey;
    if (key == null)
      ckey = "";
    else
      ckey = StringUtil.normalizeKey(key);
    
    if (keyIndex.containsKey(ckey))
      return ((Integer) keyIndex.get(ckey)).intValue();
    
    throwKeyNotFound(key);
    return -1;
  }

  public boolean isEmpty() {
    return items == null || items.size() <= 0;
  }
  
  public T get(int ordinal) throws RSBException {
    // Valid ordinals run from 0 to size-1, so ordinal 3 on a three-item list goes to
    // throwOutOfRange.
    if (ordinal > -1 && ordinal < items.size()) {
      return items.get(ordinal);
    }

    throwOutOfRange(ordinal);
    return null;
  }

  public void set(int ordinal, T item) throws RSBException {
    if (ordinal <= -1 || ordinal >= items.size()) {
      throwOutOfRange(ordinal);
      return;
    }

    items.set(ordinal, item);
    keyIndex = null; //reset index
  }

  public int indexOfItem(T item) {
    return items.indexOf(item);
  }

  /**
   * Returns the live list, and changes made through it do not clear the key index.
   */
  public List<T> getItems() {
    return items;
  }

  protected void throwOutOfRange(int ordinal) throws RSBException {
    throw ExceptionHelper.create(ErrorCategory.CORE,
        "The {0} {1} out of range", new Object[] { "index", Integer.valueOf(ordinal) });
  }

  protected void throwKeyNotFound(java.lang.String key)
      throws RSBException {
    throw ExceptionHelper.create(ErrorCategory.CORE,
        "The key [{0}] does not exist.", new Object[] { key });
  }

  /**
   * Key used by the index and by matches when no column is named; items with an empty key are left
   * out of the index.
   */
  protected abstract java.lang.String getKey(T item);
  
  /**
   * The base class has no per-column keys, so column-based matches see null here unless a subclass
   * overrides this.
   */
  protected String getKeyFor(T item, String valueColumn) {
    return null; //not supported
  }

  public T getByKey(java.lang.String key)
      throws RSBException {
    buildIndex();
    String ckey;
    if (key == null)
      ckey = "";
    else
      ckey = StringUtil.normalizeKey(key);
    if (keyIndex.containsKey(ckey)) {
      int index = ((Integer) keyIndex.get(ckey)).intValue();
      return items.get(index);
    }

    throwKeyNotFound(key);
    return null;
  }

  /**
   * A null key sorts before any non-null key and two nulls compare equal; otherwise the normalized
   * strings are compared with String.compareTo, so compareKeys(null, "a") is -1.
   */
  protected int compareKeys(java.lang.String key1, java.lang.String key2) {
    String ckey1 = null, ckey2 = null;
    if (key1 != null) {
      ckey1 = StringUtil.normalizeForCompare(key1);
    }
    if (key2 != null) {
      ckey2 = StringUtil.normalizeForCompare(key2);
    }
    if (ckey1 != null)
      return ckey2 == null ? 1 : ckey1.compareTo(ckey2);
    else
      return ckey2 == null ? 0 : -1;
  }
  
  /**
   * Operator codes are 0 match all, 1 equal ignoring case, 2 starts with, 3 ends with, 4 contains,
   * 5 pattern match and 6 not equal. Any other code matches nothing.
   */
  protected boolean matches(T colName, int compareOp, 
      String pattern, String itemName) {
    if (0 == compareOp) {
      return true;
    } else if (1 == compareOp) {
      // A non-null itemName switches the tested value from the item's key to the value getKeyFor
      // returns for that column.
      String name = (itemName == null) ? getKey(colName) : getKeyFor(colName, itemName);
      return name != null && name.equalsIgnoreCase(pattern);
    } else if (2 == compareOp) {
      return StringUtil.startsWith((itemName == null) ? getKey(colName) : getKeyFor(colName, itemName), pattern, true);
    } else if (3 == compareOp) {
      return StringUtil.endsWith((itemName == null) ? getKey(colName) : getKeyFor(colName, itemName), pattern, true);
    } else if (4 == compareOp) {
      return StringUtil.contains((itemName == null) ? getKey(colName) : getKeyFor(colName, itemName), pattern, true);
    } else if (5 == compareOp) {
      return StringUtil.matchesPattern(pattern, (itemName == null) ? getKey(colName): getKeyFor(colName, itemName));
    } else if (6 == compareOp) {
      String name = (itemName == null) ? getKey(colName) : getKeyFor(colName, itemName);
      // A missing value counts as "not equal", so items with a null key pass operator 6.
      return name == null || !name.equalsIgnoreCase(pattern);
    }
    return false;
  }
  
  /**
   * Positions count from zero in list order, and items with empty keys still use up a position.
   * When two keys normalize alike, the later put replaces the earlier one, so lookups return the
   * last such item.
   */
  private void buildIndex() throws RSBException {
    if (keyIndex == null) {
      keyIndex = new Hashtable<String, Integer>();
      int index = -1;
      for (T item : items) {
        index++;
        String key = getKey(item);
        if (!StringUtil.isEmpty(key)) {
          String ckey = StringUtil.normalizeKey(key);
          keyIndex.put(ckey, index);
        }
      }
    }
  }
}
