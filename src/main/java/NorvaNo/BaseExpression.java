package NorvaNo;

import java.util.Vector;

import rssbus.RSBException;

/**
 * A value a script reads by a label: given as it is, or, with a resolver, the object the resolver
 * finds under the value. Its static part makes engine items (RsbItem) visible to scripts.
 */
public class BaseExpression
{
  protected String label;
  protected String value;
  protected ReflectiveResolver resolver;
  /** The type code of the value. */
  protected int dataType;

  public BaseExpression() throws RSBException
  {
  }

  public BaseExpression(String label, String value, ReflectiveResolver resolver, int dataType) throws RSBException
  {
    this.label = label;
    this.value = value;
    this.resolver = resolver;
    this.dataType = dataType;
  }

  /**
   * Adds each engine item to the context as an item of its name, holding the values the item has
   * now.
   */
  public static void addVariables(ContextBuilder context, RsbItem[] items) throws RSBException
  {
    // A null array does nothing, and null entries are skipped.
    if (items == null) return;
    for (RsbItem item : items)
    {
      if (item == null) continue;
      AttributeMap map = new AttributeMap();
      String[] names = item.getAttributeNames();
      for (int i = 0; names != null && i < names.length; i++)
      {
        Vector values = item.getValues(names[i]);
        // Attributes without values are left out of the map.
        if (values != null) map.setAttrValues(names[i], values);
      }
      context.putItem(item.getName(), map);
    }
  }
}
