/*
 * Turns slash- or backslash-separated paths into a normalized XPath-like form and builds lookup
 * tables keyed by those paths. toXPath does the work: normalizePath and copyTableNormalized both
 * route keys through it, so table keys and normalized paths share one form. ElementAttributes
 * stores an element's SAX attributes as bracket predicates keyed by path, and NameStack tracks
 * open element names with per-depth occurrence counts. An exception stored in the error field is
 * rethrown as an RSBException by throwIfError.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import rssbus.RSBException;

public class PathTableBase 
{
  protected String charset = "utf-8";
  /**
   * Every * in a path given to toXPath becomes this text; the field is static, so changing it
   * affects all instances.
   */
  public static String wildcardReplacement = "%";
  /**
   * Default used by copyTable: when true, copied values are lower-cased.
   */
  protected boolean lowerCaseValues = true;
  
  protected String xmlContent = null;
  protected String xmlPrefix = "";
  
  public Exception error;

  /**
   * Prime numbers used as table capacities.
   */
  static int primeSizes[] = new int[] {11, 23, 31, 43, 61, 83, 101, 127, 149, 163, 181, 211, 233, 251, 271, 293, 313, 347, 373, 401};

  public void setXmlContent (String value)
  {
    xmlContent = StringUtil.normalize(value);
  }
  
  public void throwIfError () throws RSBException
  {
    if (error==null)
      return;
    
    // An RSBException is rethrown unchanged; any other exception is converted first.
    if (error instanceof RSBException)
      throw (RSBException)error;
    
    throw ExceptionHelper.asRsbExceptionDefault (error);
  }
  
  public static String normalizePath (String path)
  {
    return toXPath (path, false);
  }

  /**
   * Example: "ns:a\b[0]\c/" with ignoreFirstRecord true gives "/a/b/c": backslashes become
   * slashes, a leading slash is added and the trailing one dropped, every [0] is removed, and each
   * step loses the text up to its first colon.
   */
  public static String toXPath (String path, boolean ignoreFirstRecord)
  {
    if (StringUtil.isNullOrEmpty (path))
      return "";
    
    path = path.replaceAll("\\\\", "/").replaceAll("\\*", PathTableBase.wildcardReplacement);

    if (!path.startsWith("/"))
      path = "/" + path;
    // A path that is only "/" is returned as is rather than being trimmed to nothing.
    if (path.endsWith("/")) {
      if (path.length() == 1)
        return path;
      else
        path = path.substring(0, path.length() - 1);
    }
    if (ignoreFirstRecord) {
      // drop every [0] index from the path
      path = path.replaceAll("\\[0\\]", "");
    }
    String[] all = StringUtil.split(path, "/");
    path = "";

    for (int i = 0; i < all.length; i++) {
      if (StringUtil.isNullOrEmpty(all[i]))
        continue;
      // Text before the first colon is treated as a prefix and cut off.
      int ix = all[i].indexOf(':');

      String s = all[i];
      // Only the last step keeps its bracket predicate, with whitespace and &quot; removed, so
      // "a[@id = &quot;1&quot;]" becomes "a[@id=1]".
      if (i == all.length-1 && all[i].indexOf('[') > 0) {
        int inx = all[i].indexOf('[');
        // A colon that lies inside the predicate is not a prefix, so for "a[@x:y=1]" the whole
        // name "a" before '[' is kept.
        if (ix > inx)
          ix = -1;
        path += "/" + s.substring(ix + 1, inx);

        String attrs = StringUtil.replaceAll(s.substring(inx), "\\s+|&quot;", "");
        path += attrs;

      } else {
        path += "/" + s.substring(ix + 1, s.length());
      }
    }
    return path;
  }
  
  public Hashtable copyTable (Hashtable table)
  {
    return copyTableNormalized (table, lowerCaseValues, true);
  }
  
  public Hashtable copyTableNormalized (Hashtable table, boolean lowercaseValues, boolean ignoreFirstRecord)
  {
    if (table==null)
      return new Hashtable (1);

    // Capacity is the first listed prime above twice the entry count, e.g. 7 entries give 14 and
    // then 23; when no listed prime exceeds the doubled count, the doubled count itself is used.
    int s = table.size()*2;
    for (int i=0; i<primeSizes.length; i++)
      if (primeSizes[i] > s)
      {
        s = primeSizes[i];
        break;
      }

    Hashtable tmpTable = new Hashtable (s);

    Enumeration keysEnum = table.keys();
    while (keysEnum.hasMoreElements()) {
      // Keys and values must be Strings; two keys that normalize to the same path leave one entry,
      // whichever is enumerated last.
      String key = (String) keysEnum.nextElement();
      String value = (String) table.get(key);
      key = toXPath(key, ignoreFirstRecord);    
      tmpTable.put(key, lowercaseValues ? value.toLowerCase() : value);      
    }
    
    return tmpTable;
  }
  
  /**
   * Validates the XML content stream.
   *
   * @throws RSBException if the content lacks the expected XML markup.
   */
  protected void validateXmlContent()
    throws RSBException
  {
    // Check for XML markup
    if (xmlContent != null && !xmlContent.contains(StringUtil.qualify(xmlPrefix, "xml"))) {
      // The check is a plain substring search for the qualified xml name, not a parse, and runs
      // before the content is released.
      throw ConfigOverrides.newException(ErrorCategory.DATA_SOURCE, 0x00050005,
        "Invalid XML markup. Expected xml, but instead found [{0}].", xmlContent);
    }

    //Release the Xml contents to the gc
    if (xmlContent != null) {
      xmlContent = null;
    }
  }//validateXmlContent

  /**
   * Additional attributes that can be used to descend down into the element tree.
   */
  public class ElementAttributes {
    private HashMap<String, String[]> m = new HashMap<String, String[]>();

    public void putAttributes(String path, org.xml.sax.Attributes atts) {
      // Elements without attributes get no entry, so expandAttributes returns null for their path.
      int count = atts.getLength();
      if (count == 0)
        return;

      String[] attrs = new String[count];
      for (int i = 0; i < attrs.length; i++) {
        attrs[i] = "[@" + atts.getQName(i) + "=" + atts.getValue(i) + "]";
      }

      // A later call for the same path replaces the attributes stored earlier.
      m.put(path, attrs);
    }

    public void removeAttributes(String path) {
      m.remove(path);
    }

    public String[] expandAttributes(String path) {
      if (!m.containsKey(path))
        return null;
      String[] atts = m.get(path);
      String[] result = new String[atts.length];
      for (int i = 0; i < atts.length; i++)
        result[i] = path + atts[i];
      return result;
    }
  }//class ElementAttributes

  /**
   * A stack of element names.
   */
  public class NameStack {
    private String[] names; // names in a stack
    private int[] counts; // occurrence counters for each name in a stack

    private ArrayList[] nameLists; // ArrayLists of String names held in a stack
    private ArrayList[] countLists; // ArrayLists of Integer counters held in a stack

    private int capacity;
    private int depth;

    public NameStack() {
      this.capacity = 16;

      names = new String[16];
      counts = new int[16];
      nameLists = new ArrayList[16];
      countLists = new ArrayList[16];
    }

    /**
     * Records the name at the current depth with how often that name was already pushed at this
     * depth under the same parent: pushing b, c, b as children of one element gives counts 0, 0,
     * 1.
     */
    public void push(String name) {
      // Full arrays double in size, copying only the live entries below depth.
      if (depth == capacity) {
        capacity *= 2;

        String[] namesTemp = new String[capacity];
        System.arraycopy(names, 0, namesTemp, 0, depth);
        names = namesTemp;

        int[] countsTemp = new int[capacity];
        System.arraycopy(counts, 0, countsTemp, 0, depth);
        counts = countsTemp;

        ArrayList[] nameListsTemp = new ArrayList[capacity];
        System.arraycopy(nameLists, 0, nameListsTemp, 0, depth);
        nameLists = nameListsTemp;

        ArrayList[] countListsTemp = new ArrayList[capacity];
        System.arraycopy(countLists, 0, countListsTemp, 0, depth);
        countLists = countListsTemp;
      }

      // Lists for a level survive the pops of its own elements and are created only on first use.
      if (nameLists[depth] == null) {
        nameLists[depth] = new ArrayList();
        countLists[depth] = new ArrayList();
      }

      int count = 0;

      int ind = nameLists[depth].indexOf(name);
      if (ind >= 0) {
        count = ((Integer)countLists[depth].get(ind)).intValue();
        count++;
        countLists[depth].set(ind, count);
      } else {
        nameLists[depth].add(name);
        countLists[depth].add(0);
      }

      names[depth] = name;
      counts[depth] = count;
      depth++;
    }

    public void pop() {
      // Popping an empty stack is ignored.
      if (depth <= 0)
        return;

      // Discards the lists one level below the popped element, i.e. its children's counts, so the
      // next element at this depth starts its children from 0, while siblings at this depth keep
      // counting.
      if (depth < nameLists.length) {
        nameLists[depth] = null;
        countLists[depth] = null;
      }
      depth--;
    }

    /**
     * Callers must pass an index below size(); slots above it may still hold names from popped
     * elements.
     */
    public String getNameAt(int index) {
      return names[index];
    }

    public int getCurrentCount() {
      // Returns -1 when nothing is pushed; otherwise the occurrence count of the top name.
      if (depth == 0 )
        return -1;
      else
        return counts[depth - 1];
    }

    public int getCountAt(int index) {
      return counts[index];
    }

    public int size() {
      return depth;
    }
  }//class NameStack
}
