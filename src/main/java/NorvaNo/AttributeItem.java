/*
 * Stores attributes as a table from lower-cased key to a list of string values, so key lookups
 * ignore case and one key can hold several values. Reads, writes, appends and copies all go
 * through that one table. The index-based, namespace, key-index and whole-vector members either
 * throw a Not supported error, return a fixed null or false, or do nothing.
 */
package NorvaNo;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import rssbus.RSBException;
import rssbus.RSBItem;

class AttributeItem implements RSBItem {
  
  /**
   * Each key maps to its values in insertion order, and setAttr stores every key lower-cased.
   */
  private Hashtable<String, Vector<String>> attributes = 
          new Hashtable<String, Vector<String>>();

  public String getNamespace(String prefix) {
    return null;
  }

  public void setNamespace(String prefix, String uri) throws RSBException {
    throw ExceptionHelper.newException(new ErrorDetail("Not supported."));
  }

  @Override
  public String getAttr(String key) throws RSBException {    
    return getAttr(key, 0);
  }

  @Override
  public String getAttr(String key, int index) throws RSBException {
    // Lower-casing here matches setAttr, so Name and NAME read the same values.
    key = key.toLowerCase();
    if (attributes.containsKey(key)) {
      Vector<String> values = attributes.get(key);
      // A key with an empty list reads as the empty string. Otherwise index must be below the
      // value count, or Vector.get throws ArrayIndexOutOfBoundsException.
      return values != null && values.size() > 0 ? values.get(index) : "";
    }
    // A missing key reads as the empty string rather than null.
    return "";
  }

  @Override
  public int getAttrCount(String key) throws RSBException {
    // Returns the number of values stored for key.
    Vector<String> values = attributes.get(key.toLowerCase());
    // A missing key counts as zero, so appendAttr on a new key writes at position 0.
    return values == null ? 0 : values.size();
  }

  @Override
  public String[] listAttrs() {
    return listAttrs("");
  }

  @Override
  public String[] listAttrs(String prefix) {
    // Keys come back as stored, lower-cased, in the Hashtable's enumeration order, which is not
    // defined.
    Vector<String> list = new Vector<String>();
    Enumeration<String> en = attributes.keys();
    while(en.hasMoreElements()) {
      list.add(en.nextElement());
    }
    return list.toArray(new String[0]);
  }

  @Override
  public void setAttr(String key, String value) throws RSBException {
    setAttr(key, value, 0);    
  }
  
  @Override
  public void appendAttr(String key, String value) throws RSBException {    
    // The append position comes from getAttrCount, so it is the number of values for key.
    setAttr(key, value, getAttrCount(key));
  }
  
  @Override
  public void setAttr(String key, String value, int index) throws RSBException {
    key = key.toLowerCase();
    Vector<String> values = null;
    if (attributes.containsKey(key)) {
      values = attributes.get(key);
    } 
    // A key seen for the first time gets a fresh list before the value is placed.
    if (values == null) {
      values = new Vector<String>();
      attributes.put(key, values);
    }
    // An index inside the list replaces that value, and any other index, negative or past the end,
    // appends. For a key with values [a, b], index 1 replaces b, while index 5 adds c as a third
    // value.
    if (index > -1 && index < values.size()) {
      values.set(index, value);
    } else {
      values.add(value);
    }
  }

  @Override
  public void setAttr(int attrIndex, String value) throws RSBException {
    throw ExceptionHelper.newException(new ErrorDetail("Not supported."));
  }

  public void setAttr(int attrIndex, String value, int index) throws RSBException {
    throw ExceptionHelper.newException(new ErrorDetail("Not supported."));
  }

  @Override
  public void clearAttrs(String prefix) throws RSBException {
    //TODO: what about prefix...
    attributes.clear();
  }

  @Override
  public void useVectorItem(boolean useVectorItem) {
  }

  @Override
  public boolean isVectorItem() {
    return false;
  }

  @Override
  public HashMap getKeyIndex() throws RSBException {
    return null;
  }

  @Override
  public void setKeyIndex(HashMap keyIndex) throws RSBException {
    throw ExceptionHelper.newException(new ErrorDetail("Not supported."));
  }

  @Override
  public void copyFrom(RSBItem itm) throws RSBException {
    // Existing attributes are dropped first, so the result holds only the source's keys.
    clearAttrs("");
    
    // An RSBItem that is not an AttributeItem fails this cast with ClassCastException. A null
    // argument leaves this item empty.
    AttributeItem other = (AttributeItem) itm;
    if (other != null) {
      Enumeration<String> en = other.attributes.keys();
      while(en.hasMoreElements()) {
        String key = en.nextElement();
        Vector<String> values = other.attributes.get(key);
        // Each list is copied, so later changes to either item do not show up in the other.
        attributes.put(key, new Vector<String>(values));
      }
    }
  }

  @Override
  public Vector getValues() throws RSBException {
    throw ExceptionHelper.newException(new ErrorDetail("Not supported."));
  }

  @Override
  public void setValues(Vector values) throws RSBException {
    throw ExceptionHelper.newException(new ErrorDetail("Not supported."));
  }

  @Override
  public void setAttrValues(String key, Vector values) throws RSBException {
    throw ExceptionHelper.newException(new ErrorDetail("Not supported."));
  }

  @Override
  public int getAttrIndex(String key) throws RSBException {
    throw ExceptionHelper.newException(new ErrorDetail("Not supported."));    
  }

  @Override
  public String getAttr(int attrIndex) throws RSBException {
    throw ExceptionHelper.newException(new ErrorDetail("Not supported."));
  }

  @Override
  public String getAttr(int attrIndex, int index) throws RSBException {
    throw ExceptionHelper.newException(new ErrorDetail("Not supported."));
  }

  @Override
  public int getAttrCount(int attrIndex) throws RSBException {
    throw ExceptionHelper.newException(new ErrorDetail("Not supported."));
  }
  
}
