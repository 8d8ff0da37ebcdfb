package NorvaNo;

import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * An element of an RSS document: its tag name and text, its fields (child values addressed by a
 * path such as "title" or "image/url") and, for a container such as a channel, the items it holds
 * (the elements of this Vector). A missing field reads as "".
 */
public class RssElement extends Vector<Object>
{
  protected final String name;
  protected String value;
  /** True for an element that holds items. */
  protected boolean container = false;
  private LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();

  public RssElement(String name, String value) {
    this.name = name;
    // Null text is stored as "", so the value is never null.
    this.value = value == null ? "" : value;
  }

  /** Clears the fields; subclasses then set their own defaults. */
  public void setDefaults() {
    fields.clear();
  }

  public String getValue(String path) throws ZlibFormatException {
    checkPath(path);
    String v = fields.get(path);
    // An unset field reads the same as a field set to null or "".
    return v == null ? "" : v;
  }

  public void setValue(String path, String value) throws ZlibFormatException {
    checkPath(path);
    fields.put(path, value == null ? "" : value);
  }

  private static void checkPath(String path) {
    // A path must be non-empty and must not start or end with a slash: "image/url" passes,
    // "/title" throws code 101.
    if (path == null || path.length() == 0 || path.startsWith("/") || path.endsWith("/"))
      throw new ZlibFormatException(101, "Invalid RSS field path: " + path + ".");
  }

  /** A copy with its own fields; the items are shared. */
  @Override
  public Object clone() {
    // super.clone copies the item list shallowly. The fields get their own map, so setValue on the
    // copy leaves this element unchanged.
    RssElement copy = (RssElement)super.clone();
    copy.fields = new LinkedHashMap<String, String>(fields);
    return copy;
  }
}
