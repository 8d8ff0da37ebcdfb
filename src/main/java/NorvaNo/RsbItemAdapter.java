/*
 * Exposes an AttributeMap node as an RSBItem. Reads go straight to the node, passing the
 * expandValues flag where the node accepts it; writes are allowed only when the adapter is marked
 * writable and otherwise throw ItemNotModifiableException. When a namespace prefix is set,
 * unqualified names given to the name-based writers gain that prefix first. Copying and indexed
 * writes choose their path by whether the node is a vector item or a plain item.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import rssbus.RSBException;
import rssbus.RSBItem;

public class RsbItemAdapter
  implements RSBItem
{
  /**
   * The wrapped map is also returned as is by getNode and getQuery, so callers can change it
   * directly whatever the writable flag says.
   */
  private AttributeMap node;
  /**
   * The prefix and its qualifier (prefix plus colon) are set together by setNamespacePrefix; the
   * prefix is only tested for null, and the qualifier is what gets prepended.
   */
  private String namespacePrefix = null;
  private String namespaceQualifier = null;
  /**
   * The adapter is read-only unless the two-argument constructor or setWritable turns writing on.
   */
  private boolean writable = false;
  /**
   * Passed to name-based reads so the node may expand values; index-based reads do not use it.
   */
  private boolean expandValues = true;
  
  public RsbItemAdapter(AttributeMap note)
  {
    node = note;
  }
  
  public RsbItemAdapter(AttributeMap note, boolean writable)
  {
    node = note;
    this.writable = writable;
  }
  
  public void setExpandValues(boolean value)
  {
    expandValues = value;
  }
  
  @Override
  public void appendAttr(String name, String content)
    throws RSBException
  {
    if (!writable) {
      throw new ItemNotModifiableException();
    }
    // Names already containing a colon count as qualified and are left alone; for example, with
    // prefix "x", "id" becomes "x:id" but "y:id" is kept.
    if ((namespacePrefix != null) && (name.indexOf(':') == -1)) {
      name = namespaceQualifier + name;
    }
    node.appendAttr(name, content);
  }
  
  @Override
  public void setAttrValues(String name, Vector values)
    throws RSBException
  {
    if (!writable) {
      throw new ItemNotModifiableException();
    }
    if ((namespacePrefix != null) && (name.indexOf(":") == -1)) {
      name = namespaceQualifier + name;
    }
    node.setAttrValues(name, values);
  }
  
  @Override
  public void clearAttrs(String name)
    throws RSBException
  {
    if (!writable) {
      throw new ItemNotModifiableException();
    }
    // As in the other writers, unqualified names are given the namespace prefix here.
    if ((namespacePrefix != null) && (name.indexOf(':') == -1)) {
      name = namespaceQualifier + name;
    }
    node.clearAttrs(name);
  }
  
  @Override
  public void copyFrom(RSBItem item)
    throws RSBException
  {
    if (!writable) {
      throw new ItemNotModifiableException();
    }
    if ((item instanceof RsbItemAdapter))
    {
      AttributeMap otherNode = ((RsbItemAdapter)item).getNode();
      // The XOR rejects a copy between a vector item and a plain item in either direction.
      if (otherNode.isVectorItem() ^ node.isVectorItem()) {
        throw new RSBException("rsb:item", "You can only copy from similar items.");
      }
      if (otherNode.isVectorItem())
      {
        // Vector items take over the other node's key index and values, then append its child
        // items to this node's list; for example, 2 existing plus 3 copied gives 5.
        node.setKeyIndex(otherNode.getKeyIndex());
        node.setValues(otherNode.getValues());
        ArrayList items = node.getItems();
        ArrayList otherItems = otherNode.getItems();
        // The append is skipped when both nodes share one list, because appending to the list
        // being iterated would grow its size forever.
        if (items != otherItems) {
          for (int i = 0; i < otherItems.size(); i++) {
            items.add((AttributeMap)otherItems.get(i));
          }
        }
        return;
      }
      node.copyFrom(otherNode, true);
      return;
    }
    // Any other RSBItem implementation is rejected, because its attributes cannot be reached as an
    // AttributeMap.
    throw new RSBException("rsb:item", "The item specified to copy the values from is not an RSSBus item.");
  }
  
  @Override
  public int getAttrIndex(String name)
    throws RSBException
  {
    return node.getAttrIndex(name);
  }
  
  @Override
  public String getAttr(String name)
    throws RSBException
  {
    return node.getAttr(name, expandValues);
  }
  
  @Override
  public String getAttr(String name, int index)
    throws RSBException
  {
    // The public index is zero-based but the node's is one-based, so index 0 asks the node for
    // occurrence 1.
    return node.getAttr(name, expandValues, index + 1);
  }
  
  @Override
  public String getAttr(int index)
    throws RSBException
  {
    return node.getAttr(index);
  }
  
  @Override
  public String getAttr(int index, int index2)
    throws RSBException
  {
    return node.getAttr(index, index2);
  }
  
  @Override
  public int getAttrCount(String name)
    throws RSBException
  {
    return node.getAttrCount(name, expandValues);
  }
  
  @Override
  public int getAttrCount(int index)
    throws RSBException
  {
    return node.getAttrCount(index);
  }
  
  public AttributeMap getNode()
  {
    return node;
  }
  
  /** The item as the query of a call: its attributes are the call's parameters. */
  public AttributeMap getQuery()
  {
    return node;
  }
  
  public String getNamespace(String prefix)
  {
    return node.getNamespace(prefix);
  }
  
  public boolean isWritable()
  {
    return writable;
  }
  
  @Override
  public String[] listAttrs()
  {
    return listAttrs(null);
  }
  
  @Override
  public String[] listAttrs(String name)
  {
    Vector names = node.listAttrs(name, expandValues);
    // The names are copied into a fresh array, so callers get a String[] separate from the node's
    // Vector.
    String[] result = new String[names.size()];
    for (int i = 0; i < names.size(); i++) {
      result[i] = ((String)names.elementAt(i));
    }
    return result;
  }
  
  @Override
  public void setAttr(String name, String value)
    throws RSBException
  {
    if (!writable) {
      throw new ItemNotModifiableException();
    }
    if ((namespacePrefix != null) && (name.indexOf(':') == -1)) {
      name = namespaceQualifier + name;
    }
    node.setAttr(name, value);
  }
  
  @Override
  public void setAttr(String name, String value, int index)
    throws RSBException
  {
    if (!writable) {
      throw new ItemNotModifiableException();
    }
    if ((namespacePrefix != null) && (name.indexOf(':') == -1)) {
      name = namespaceQualifier + name;
    }
    // Vector items take the index directly, while plain items encode it in the name as a one-based
    // #n suffix; for example, index 0 on "id" sets "id#1", or "x:id#1" under prefix x.
    if (node.isVectorItem()) {
      node.setAttr(name, value, index);
    } else {
      node.setAttr(name + "#" + (index + 1), value);
    }
  }
  
  @Override
  public void setAttr(int index, String value)
    throws RSBException
  {
    if (!writable) {
      throw new ItemNotModifiableException();
    }
    node.setAttr(index, value);
  }
  
  public void setAttr(int index, String value, int index2)
    throws RSBException
  {
    if (!writable) {
      throw new ItemNotModifiableException();
    }
    node.setAttr(index, value, index2);
  }
  
  public void setNamespacePrefix(String prefix)
  {
    // A null prefix is ignored rather than clearing an existing one, so once set the prefix cannot
    // be removed through this method.
    if (prefix != null)
    {
      namespacePrefix = prefix;
      namespaceQualifier = (prefix + ":");
    }
  }
  
  public void setNamespace(String prefix, String name)
    throws RSBException
  {
    // Namespace declarations count as writes and need writable, unlike setNamespacePrefix, which
    // changes only this adapter.
    if (!writable) {
      throw new ItemNotModifiableException();
    }
    node.setNamespace(prefix, name);
  }
  
  public void setWritable(boolean value)
  {
    writable = value;
  }
  
  @Override
  public String toString()
  {
    // Renders the attributes as a simple HTML table with one row per value; an attribute with
    // several values gets labels name#1, name#2 and so on, while a single value keeps the bare
    // name.
    String result = "<table>";
    String[] attrs = listAttrs();
    for (int i = 0; i < attrs.length; i++) {
      // A read failure skips the rest of that attribute's rows without stopping the table.
      try
      {
        int attrCount = getAttrCount(attrs[i]);
        for (int j = 0; j < attrCount; j++)
        {
          String tName = attrs[i];
          if (attrCount > 1) {
            tName = tName + "#" + (j + 1);
          }
          String attrValue = getAttr(attrs[i], j);
          result = result + "<tr>";
          result = result + "<td>" + tName + "</td>";
          result = result + "<td>" + attrValue + "</td>";
          result = result + "</tr>";
        }
      }
      catch (Exception ignored) {}
    }
    result = result + "</table>";
    return result;
  }
  
  /**
   * The shape and vector-data members from here on (useVectorItem through setValues) forward to
   * the node without checking writable.
   */
  @Override
  public void useVectorItem(boolean value)
  {
    node.useVectorItem(value);
  }
  
  @Override
  public boolean isVectorItem()
  {
    return node.isVectorItem();
  }
  
  @Override
  public HashMap getKeyIndex()
    throws RSBException
  {
    return node.getKeyIndex();
  }
  
  @Override
  public void setKeyIndex(HashMap value)
    throws RSBException
  {
    node.setKeyIndex(value);
  }
  
  @Override
  public Vector getValues()
    throws RSBException
  {
    return node.getValues();
  }
  
  @Override
  public void setValues(Vector value)
    throws RSBException
  {
    node.setValues(value);
  }
}
