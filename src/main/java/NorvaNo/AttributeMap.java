package NorvaNo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import rssbus.RSBException;

/**
 * An item of the script engine: named attributes, each with one or more string values, kept in
 * the order they were first set. Names compare without regard to case. With name expansion on,
 * "name#" appends a value, "name#n" addresses the n-th value (from 1) and a trailing "*" in a name
 * pattern matches every attribute that starts with the text before it.
 * <p>
 * A vector item keeps its values by position instead: a list (one entry per column, a String or
 * a list of Strings) and a key index that maps each name to its position.
 */
public class AttributeMap
{
  /** Named attributes, keyed by lower-case name. */
  private LinkedHashMap<String, Entry> attrs = new LinkedHashMap<String, Entry>();
  /** Namespace declarations, prefix to URI. */
  private LinkedHashMap<String, String> namespaces = new LinkedHashMap<String, String>();
  /** Child items that travel with this item. */
  private ArrayList items = new ArrayList();

  /**
   * In the vector form a cell is null, a String or a List. keyIndex maps a name to its position in
   * values.
   */
  private boolean vectorItem = false;
  private HashMap keyIndex = new HashMap();
  private Vector values = new Vector();

  /** One named attribute: the name as first written and its values. */
  private static final class Entry
  {
    /**
     * The name keeps the case of its first write, while the map key is lower-case.
     */
    String name;
    Vector<String> values = new Vector<String>();

    Entry(String name)
    {
      this.name = name;
    }
  }

  public AttributeMap()
  {
  }

  // ------------------------------------------------------------------------------------------
  // Reading by name

  /** The first value of the attribute, or null when it is not set. */
  public String getAttr(String name)
  {
    return getAttr(name, true);
  }

  /** The first value of the attribute (or the value "name#n" names), or null when not set. */
  public String getAttr(String name, boolean expand)
  {
    if (name == null) return null;
    if (vectorItem && !expand)
    {
      Integer pos = vectorPosition(name);
      return pos == null ? null : getAttr(pos.intValue(), 0);
    }
    int index = 1;
    if (expand)
    {
      // "a#2" reads the second value of "a", and "a#" reads the first. A "#" at the start, or
      // followed by text that is not digits, stays part of the name.
      int hash = name.lastIndexOf('#');
      if (hash > 0 && hash < name.length() - 1 && isDigits(name.substring(hash + 1)))
      {
        // A digit run too long for an int makes parseInt throw NumberFormatException.
        index = Integer.parseInt(name.substring(hash + 1));
        name = name.substring(0, hash);
      }
      else if (hash > 0 && hash == name.length() - 1)
      {
        name = name.substring(0, hash);
      }
    }
    return getAttr(name, expand, index);
  }

  /** The value at the given position (from 1) of the attribute, or null when there is none. */
  public String getAttr(String name, boolean expand, int index)
  {
    if (name == null) return null;
    if (vectorItem)
    {
      Integer pos = vectorPosition(name);
      // This index counts from 1 and the positional getAttr from 0, hence the index - 1.
      return pos == null ? null : getAttr(pos.intValue(), index - 1);
    }
    if (expand && name.endsWith("#")) name = name.substring(0, name.length() - 1);
    Entry e = attrs.get(key(name));
    // An index of 0 or past the last value gives null.
    if (e == null || index < 1 || index > e.values.size()) return null;
    return e.values.get(index - 1);
  }

  /** How many values the attribute has; 0 when it is not set. */
  public int getAttrCount(String name)
  {
    return getAttrCount(name, true);
  }

  public int getAttrCount(String name, boolean expand)
  {
    if (name == null) return 0;
    if (vectorItem)
    {
      Integer pos = vectorPosition(name);
      return pos == null ? 0 : getAttrCount(pos.intValue());
    }
    if (expand && name.endsWith("#")) name = name.substring(0, name.length() - 1);
    Entry e = attrs.get(key(name));
    return e == null ? 0 : e.values.size();
  }

  /** All values of the attribute, or null when it is not set. */
  public Vector getValues(String name, boolean expand)
  {
    if (name == null) return null;
    if (vectorItem)
    {
      Integer pos = vectorPosition(name);
      if (pos == null) return null;
      Vector result = new Vector();
      for (int i = 0; i < getAttrCount(pos.intValue()); i++) result.add(getAttr(pos.intValue(), i));
      return result;
    }
    if (expand && name.endsWith("#")) name = name.substring(0, name.length() - 1);
    Entry e = attrs.get(key(name));
    // The caller gets a copy, so changing the result leaves the item as it is.
    return e == null ? null : new Vector(e.values);
  }

  /** Whether the attribute is set (with at least one value). */
  public boolean hasAttr(String name)
  {
    return getAttrCount(name, true) > 0;
  }

  /**
   * The names of the attributes that match the pattern, in their order. A null or empty pattern,
   * or "*", lists all; "prefix*" lists the names that start with prefix; any other pattern lists
   * the attribute of that name when it is set.
   */
  public Vector listAttrs(String pattern, boolean expand)
  {
    Vector result = new Vector();
    List<String> names = allNames();
    for (String n : names)
    {
      if (matches(pattern, n, expand)) result.add(n);
    }
    return result;
  }

  /**
   * The attributes that match the pattern (see listAttrs) as an item: a copy of their values when
   * copy is set, else an item that shares their value lists.
   */
  public AttributeMap select(String pattern, boolean copy)
  {
    AttributeMap result = new AttributeMap();
    for (Object n : listAttrs(pattern, true))
    {
      String name = (String) n;
      // A vector item has no Entry, so its values are always copied. Otherwise both items hold the
      // same Entry objects, and a change to one shows in the other.
      if (vectorItem || copy) result.setAttrValues(name, getValues(name, false));
      else result.attrs.put(key(name), attrs.get(key(name)));
    }
    return result;
  }

  // ------------------------------------------------------------------------------------------
  // Writing by name

  /**
   * Sets the attribute to a single value. "name#" appends the value; "name#n" sets the n-th
   * value (from 1), filling any gap with empty values. A null value removes the attribute.
   */
  public void setAttr(String name, String value)
  {
    if (name == null) return;
    int hash = name.lastIndexOf('#');
    if (hash > 0 && hash == name.length() - 1)
    {
      // "name#" with a null value does nothing. It does not remove the attribute.
      if (value != null) appendAttr(name.substring(0, hash), value);
      return;
    }
    if (hash > 0 && isDigits(name.substring(hash + 1)))
    {
      int index = Integer.parseInt(name.substring(hash + 1));
      // "name#0" fails this test and is set as a plain name that contains "#0".
      if (index >= 1)
      {
        // "name#n" counts from 1, and the overload takes a 0-based index.
        setAttr(name.substring(0, hash), value, index - 1);
        return;
      }
    }
    if (vectorItem)
    {
      // In the vector form a null value empties the cell but keeps the name's position. allNames
      // then leaves the name out.
      setVectorValue(name, value);
      return;
    }
    if (value == null)
    {
      attrs.remove(key(name));
      return;
    }
    Entry e = entry(name);
    e.values.clear();
    e.values.add(value);
  }

  /** Sets the value at the given position (from 0) of the attribute. */
  public void setAttr(String name, String value, int index)
  {
    if (vectorItem)
    {
      Integer pos = vectorPosition(name);
      if (pos == null)
      {
        // A new name takes the next position, at the end of values.
        pos = Integer.valueOf(values.size());
        keyIndex.put(name, pos);
        values.add(null);
      }
      setAttr(pos.intValue(), value, index);
      return;
    }
    // setValueAt takes a 1-based index.
    setValueAt(name, value, index + 1);
  }

  /** Adds a value to the attribute. */
  public void appendAttr(String name, String value)
  {
    if (name == null) return;
    // A trailing "#" is dropped whether or not expansion is on.
    if (name.endsWith("#")) name = name.substring(0, name.length() - 1);
    if (vectorItem)
    {
      Integer pos = vectorPosition(name);
      if (pos == null)
      {
        setVectorValue(name, value);
        return;
      }
      // Appending writes at the index equal to the current count, just after the last value.
      setAttr(pos.intValue(), value, getAttrCount(pos.intValue()));
      return;
    }
    // A null value is stored as an empty string.
    entry(name).values.add(value == null ? "" : value);
  }

  /** Replaces all values of the attribute with the given ones. */
  public void setAttrValues(String name, Vector newValues)
  {
    if (name == null) return;
    if (vectorItem)
    {
      Integer pos = vectorPosition(name);
      if (pos == null)
      {
        pos = Integer.valueOf(values.size());
        keyIndex.put(name, pos);
        values.add(null);
      }
      // In the vector form a null or empty list keeps the name, while the named form removes the
      // attribute.
      values.set(pos.intValue(), newValues == null ? null : new Vector(newValues));
      return;
    }
    if (newValues == null || newValues.isEmpty())
    {
      // A null or empty list removes the attribute.
      attrs.remove(key(name));
      return;
    }
    Entry e = entry(name);
    e.values.clear();
    // Null elements become empty strings, and other elements are stored through toString.
    for (Object v : newValues) e.values.add(v == null ? "" : v.toString());
  }

  /**
   * Removes the attributes that match the pattern ("*" or null removes all of them, and the
   * namespaces and child items too).
   */
  public void clearAttrs(String pattern)
  {
    if (pattern == null || pattern.equals("*") || pattern.length() == 0)
    {
      // New objects are assigned rather than the old ones cleared, so a shallow copy keeps the old
      // storage. The vectorItem flag is left unchanged.
      attrs = new LinkedHashMap<String, Entry>();
      namespaces = new LinkedHashMap<String, String>();
      items = new ArrayList();
      keyIndex = new HashMap();
      values = new Vector();
      return;
    }
    if (vectorItem)
    {
      // The keys are iterated over a copy. A matched cell becomes null instead of being removed,
      // so the other names keep their positions.
      for (Object k : new ArrayList(keyIndex.keySet()))
      {
        if (matches(pattern, (String) k, true))
        {
          int pos = ((Integer) keyIndex.get(k)).intValue();
          // keyIndex and values can be set apart, so a position may lie past the end of values.
          if (pos < values.size()) values.set(pos, null);
        }
      }
      return;
    }
    for (Iterator<Map.Entry<String, Entry>> it = attrs.entrySet().iterator(); it.hasNext(); )
    {
      // The pattern is matched against the name as first written.
      if (matches(pattern, it.next().getValue().name, true)) it.remove();
    }
  }

  // ------------------------------------------------------------------------------------------
  // Reading and writing by position

  public int getAttrIndex(String name)
  {
    if (vectorItem)
    {
      Integer pos = vectorPosition(name);
      return pos == null ? -1 : pos.intValue();
    }
    int i = 0;
    for (Entry e : attrs.values())
    {
      // The position follows insertion order and is found by a linear scan.
      if (e.name.equalsIgnoreCase(name)) return i;
      i++;
    }
    return -1;
  }

  /** The first value at the position. */
  public String getAttr(int attrIndex)
  {
    return getAttr(attrIndex, 0);
  }

  /** The value at the position (from 0) of the attribute at the given position. */
  public String getAttr(int attrIndex, int index)
  {
    Object cell = cell(attrIndex);
    if (cell == null) return null;
    if (cell instanceof List)
    {
      List l = (List) cell;
      // A null element reads as null.
      return index >= 0 && index < l.size() ? (l.get(index) == null ? null : l.get(index).toString()) : null;
    }
    // A single value answers only index 0.
    return index == 0 ? cell.toString() : null;
  }

  public int getAttrCount(int attrIndex)
  {
    Object cell = cell(attrIndex);
    if (cell == null) return 0;
    return cell instanceof List ? ((List) cell).size() : 1;
  }

  public void setAttr(int attrIndex, String value)
  {
    setAttr(attrIndex, value, 0);
  }

  public void setAttr(int attrIndex, String value, int index)
  {
    // values is padded with nulls up to attrIndex.
    if (vectorItem)
    {
      while (values.size() <= attrIndex) values.add(null);
      Object cell = values.get(attrIndex);
      // A value at index 0 stays a plain String unless the cell is already a list.
      if (index == 0 && !(cell instanceof List))
      {
        values.set(attrIndex, value);
        return;
      }
      Vector l;
      // The cell is replaced by a new list, so a list read from the item earlier is not changed.
      if (cell instanceof List) l = new Vector((List) cell);
      else
      {
        l = new Vector();
        if (cell != null) l.add(cell);
      }
      while (l.size() <= index) l.add("");
      // Gaps are filled with "". For example, index 2 on the cell "a" gives ["a", "", value].
      l.set(index, value);
      values.set(attrIndex, l);
      return;
    }
    Entry e = entryAt(attrIndex);
    // In the named form a position cannot create an attribute.
    if (e == null) throw new IndexOutOfBoundsException("No attribute at position " + attrIndex + ".");
    while (e.values.size() <= index) e.values.add("");
    // Gaps are filled with "". For example, index 3 on one value v gives [v, "", "", value].
    e.values.set(index, value);
  }

  // ------------------------------------------------------------------------------------------
  // Vector form

  public boolean isVectorItem()
  {
    return vectorItem;
  }

  /** Switches between the named and the vector form; the values are moved across. */
  public void useVectorItem(boolean value)
  {
    if (value == vectorItem) return;
    if (value)
    {
      HashMap ki = new HashMap();
      Vector vs = new Vector();
      for (Entry e : attrs.values())
      {
        ki.put(e.name, Integer.valueOf(vs.size()));
        // A single value becomes a plain String and several become a list. Keys keep their
        // first-written case.
        vs.add(e.values.size() == 1 ? (Object) e.values.get(0) : new Vector(e.values));
      }
      attrs = new LinkedHashMap<String, Entry>();
      keyIndex = ki;
      values = vs;
      vectorItem = true;
    }
    else
    {
      // Names with a null cell are left out by allNames, and names with an empty list are dropped
      // below.
      List<String> names = allNames();
      LinkedHashMap<String, Entry> named = new LinkedHashMap<String, Entry>();
      for (String n : names)
      {
        Entry e = new Entry(n);
        int pos = ((Integer) keyIndex.get(n)).intValue();
        for (int i = 0; i < getAttrCount(pos); i++) e.values.add(getAttr(pos, i));
        if (!e.values.isEmpty()) named.put(key(n), e);
      }
      vectorItem = false;
      attrs = named;
      keyIndex = new HashMap();
      values = new Vector();
    }
  }

  public HashMap getKeyIndex()
  {
    // In the named form a fresh index is built on every call. The vector form returns the live
    // map, so changes to it reach the item.
    if (!vectorItem)
    {
      HashMap ki = new HashMap();
      int i = 0;
      for (Entry e : attrs.values()) ki.put(e.name, Integer.valueOf(i++));
      return ki;
    }
    return keyIndex;
  }

  public void setKeyIndex(HashMap value)
  {
    // Nothing checks that the index agrees with values. Positions past the end are ignored on
    // read.
    keyIndex = value == null ? new HashMap() : value;
  }

  public Vector getValues()
  {
    if (!vectorItem)
    {
      Vector vs = new Vector();
      for (Entry e : attrs.values()) vs.add(e.values.size() == 1 ? (Object) e.values.get(0) : new Vector(e.values));
      return vs;
    }
    // This is the live vector, not a copy.
    return values;
  }

  public void setValues(Vector value)
  {
    values = value == null ? new Vector() : value;
  }

  /** The child items that travel with this item. */
  public ArrayList getItems()
  {
    // This is the live list.
    return items;
  }

  // ------------------------------------------------------------------------------------------
  // Namespaces

  public String getNamespace(String prefix)
  {
    return prefix == null ? null : namespaces.get(prefix);
  }

  public void setNamespace(String prefix, String uri)
  {
    if (prefix == null) return;
    if (uri == null) namespaces.remove(prefix);
    else namespaces.put(prefix, uri);
  }

  // ------------------------------------------------------------------------------------------
  // Copies

  /**
   * Copies the attributes of the other item into this one; an attribute of the same name is
   * replaced. With withNamespaces the namespace declarations are copied too.
   */
  public void copyFrom(AttributeMap other, boolean withNamespaces)
  {
    // Copying an item into itself does nothing.
    if (other == null || other == this) return;
    if (other.vectorItem)
    {
      for (String n : other.allNames()) setAttrValues(n, other.getValues(n, false));
    }
    else
    {
      for (Entry e : other.attrs.values())
      {
        if (vectorItem) setAttrValues(e.name, e.values);
        else
        {
          Entry mine = entry(e.name);
          // A new vector is used so the two items do not share values. An existing entry keeps the
          // case of its name.
          mine.values = new Vector<String>(e.values);
        }
      }
    }
    // The other item's URI wins for a prefix that both items declare.
    if (withNamespaces) namespaces.putAll(other.namespaces);
  }

  /** A deep copy of the item. */
  public static AttributeMap copyOf(AttributeMap src, boolean withNamespaces)
  {
    AttributeMap copy = new AttributeMap();
    if (src == null) return copy;
    copy.vectorItem = src.vectorItem;
    if (src.vectorItem)
    {
      copy.keyIndex = new HashMap(src.keyIndex);
      Vector vs = new Vector();
      // Inner lists are copied, and the Strings are shared.
      for (Object cell : src.values) vs.add(cell instanceof List ? new Vector((List) cell) : cell);
      copy.values = vs;
    }
    else
    {
      for (Map.Entry<String, Entry> me : src.attrs.entrySet())
      {
        Entry e = new Entry(me.getValue().name);
        e.values.addAll(me.getValue().values);
        copy.attrs.put(me.getKey(), e);
      }
    }
    if (withNamespaces) copy.namespaces.putAll(src.namespaces);
    for (Object child : src.items)
    {
      // Every child is expected to be an AttributeMap, and the cast throws otherwise.
      copy.items.add(copyOf((AttributeMap) child, withNamespaces));
    }
    return copy;
  }

  /**
   * A copy that shares the value storage of the source. The source must get new storage before
   * it is written again (clearAttrs("*") does that).
   */
  public static AttributeMap shallowCopyOf(AttributeMap src, boolean withNamespaces)
  {
    AttributeMap copy = new AttributeMap();
    if (src == null) return copy;
    copy.vectorItem = src.vectorItem;
    // The copy holds the same maps and vectors, so a write through either item shows in both. Only
    // the namespaces are copied.
    copy.attrs = src.attrs;
    copy.keyIndex = src.keyIndex;
    copy.values = src.values;
    copy.items = src.items;
    if (withNamespaces) copy.namespaces.putAll(src.namespaces);
    return copy;
  }

  /**
   * The form in which an output item leaves the engine when output conversion is on: a copy in
   * the named form. With dropEmpty, attributes whose only value is empty are left out.
   */
  public static AttributeMap convert(AttributeMap src, boolean dropEmpty)
  {
    AttributeMap copy = copyOf(src, true);
    // Switching to the named form drops names with null cells.
    if (copy.vectorItem) copy.useVectorItem(false);
    if (dropEmpty)
    {
      for (Iterator<Map.Entry<String, Entry>> it = copy.attrs.entrySet().iterator(); it.hasNext(); )
      {
        Entry e = it.next().getValue();
        // Only an attribute with a single empty value is dropped. Several empty values stay.
        if (e.values.size() == 1 && (e.values.get(0) == null || e.values.get(0).length() == 0)) it.remove();
      }
    }
    return copy;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder("{");
    boolean first = true;
    for (String n : allNames())
    {
      if (!first) sb.append(", ");
      first = false;
      sb.append(n).append('=').append(getValues(n, false));
    }
    return sb.append('}').toString();
  }

  // ------------------------------------------------------------------------------------------
  // Helpers

  private static String key(String name)
  {
    // Lower-casing uses the default locale's case rules.
    return name.toLowerCase();
  }

  private Entry entry(String name)
  {
    String k = key(name);
    Entry e = attrs.get(k);
    if (e == null)
    {
      // A new entry keeps the name as written, and later writes in another case reuse it.
      e = new Entry(name);
      attrs.put(k, e);
    }
    return e;
  }

  private Entry entryAt(int attrIndex)
  {
    int i = 0;
    for (Entry e : attrs.values())
    {
      if (i++ == attrIndex) return e;
    }
    return null;
  }

  private Object cell(int attrIndex)
  {
    // A position out of range reads as null.
    if (vectorItem) return attrIndex >= 0 && attrIndex < values.size() ? values.get(attrIndex) : null;
    Entry e = entryAt(attrIndex);
    if (e == null || e.values.isEmpty()) return null;
    // One value is returned as a String, and several as the entry's live vector.
    return e.values.size() == 1 ? (Object) e.values.get(0) : e.values;
  }

  private void setValueAt(String name, String value, int index1)
  {
    Entry e = entry(name);
    while (e.values.size() < index1) e.values.add("");
    // index1 counts from 1. Gaps are filled with "", so index1 3 on an empty entry gives ["", "",
    // value].
    e.values.set(index1 - 1, value == null ? "" : value);
  }

  private void setVectorValue(String name, String value)
  {
    Integer pos = vectorPosition(name);
    if (pos == null)
    {
      pos = Integer.valueOf(values.size());
      keyIndex.put(name, pos);
      values.add(null);
    }
    while (values.size() <= pos.intValue()) values.add(null);
    // values is padded when keyIndex points past its end.
    values.set(pos.intValue(), value);
  }

  private Integer vectorPosition(String name)
  {
    Object pos = keyIndex.get(name);
    if (pos == null)
    {
      // After an exact lookup fails, the keys are scanned without case. When two keys differ only
      // in case, HashMap order decides which one is returned.
      for (Object k : keyIndex.keySet())
      {
        if (k instanceof String && ((String) k).equalsIgnoreCase(name)) return (Integer) keyIndex.get(k);
      }
      return null;
    }
    return (Integer) pos;
  }

  private List<String> allNames()
  {
    List<String> names = new ArrayList<String>();
    if (vectorItem)
    {
      // Names come out in position order. A name whose position is out of range or whose cell is
      // null is left out.
      String[] byPos = new String[values.size()];
      for (Object k : keyIndex.keySet())
      {
        int pos = ((Integer) keyIndex.get(k)).intValue();
        if (pos >= 0 && pos < byPos.length) byPos[pos] = (String) k;
      }
      for (int i = 0; i < byPos.length; i++)
      {
        if (byPos[i] != null && values.get(i) != null) names.add(byPos[i]);
      }
      return names;
    }
    for (Entry e : attrs.values()) names.add(e.name);
    return names;
  }

  private static boolean matches(String pattern, String name, boolean expand)
  {
    if (pattern == null || pattern.length() == 0 || pattern.equals("*")) return true;
    if (expand && pattern.endsWith("*"))
    {
      String prefix = pattern.substring(0, pattern.length() - 1);
      // The prefix compares without case, so "tit*" matches "Title".
      return name.length() >= prefix.length() && name.substring(0, prefix.length()).equalsIgnoreCase(prefix);
    }
    // "name#" matches the name itself.
    if (expand && pattern.endsWith("#")) pattern = pattern.substring(0, pattern.length() - 1);
    return name.equalsIgnoreCase(pattern);
  }

  private static boolean isDigits(String s)
  {
    if (s.length() == 0) return false;
    for (int i = 0; i < s.length(); i++)
    {
      // Character.isDigit also accepts digits of other scripts, which parseInt accepts too.
      if (!Character.isDigit(s.charAt(i))) return false;
    }
    return true;
  }
}
