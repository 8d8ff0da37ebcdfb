/*
 * Holds one parsed map directive and copies attribute values from a named input item to a named
 * output item. The constructor reads the from, to and map attributes of the node. applyMapping
 * resolves both items through the context and parses the map string into source-to-destination
 * pairs, which are cached on the instance. It then copies each source attribute's values to
 * numbered destination attributes. A wildcard pair copies every matching attribute under a new
 * prefix.
 */
package NorvaNo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import rssbus.RSBException;

/**
 * Executes a map element, copying attribute values from an input item to an output item.
 */
public class ItemMapping
  implements Directive
{
  /**
   * The element names this directive answers to.
   */
  static final ExistsOperators MAP_TYPES = new ExistsOperators("map", "rsb:map", "api:map", "arc:map");

  private ConditionNode source = null;

  private ConditionValue map_from = null;
  private ConditionValue map_to = null;
  private ConditionValue map_map = null;

  /**
   * Parsed source-to-destination pairs, cached together with the map text they came from; both are
   * rebuilt when that text is null or dynamic.
   */
  Hashtable mappings = null;
  String map_string = null;
  private String elementName = null;

  public ItemMapping(ConditionNode node)
    throws ConditionException
  {
    this.source = node;

    this.elementName = MAP_TYPES.resolveName(this.source);

    Enumeration attributes = this.source.attributes.elements();
    while (attributes.hasMoreElements())
    {
      XmlAttribute attribute = (XmlAttribute)attributes.nextElement();

      String attrName = attribute.getName();
      String attrValue = attribute.getValue();

      // "from" or any name starting with "in", such as "input", sets the source, and "to" or any
      // name starting with "out" sets the target. A repeated attribute overwrites the earlier one,
      // and any other name throws.
      if ((attrName.equals("from")) || (attrName.startsWith("in")))
        this.map_from = new ConditionValue(attrValue, node);
      else if ((attrName.equals("to")) || (attrName.startsWith("out")))
        this.map_to = new ConditionValue(attrValue, node);
      else if (attrName.equals("map"))
        this.map_map = new ConditionValue(attrValue, node);
      else
        throw new ConditionException(getElementName(), "Unknown attribute \"" + attrName + "\".", this.source);
    }

    // All three attributes are required, so a map node with only from and to is rejected at
    // construction.
    if ((this.map_from == null) || (this.map_to == null) || (this.map_map == null))
      throw new ConditionException(getElementName(), "The \"from\", \"to\" and \"map\" attributes must be specified.", this.source);
  }

  /**
   * Each value of src is written to dest#1, dest#2 and so on in order; a null value list copies
   * nothing.
   */
  private static void copyValues(String src, String dest, AttributeMap srcItem, AttributeMap destItem) throws RSBException
  {
    Vector values = srcItem.getValues(src, true);

    if (values == null)
      return;
    for (int i = 0; i < values.size(); i++)
      destItem.setAttr(dest + "#" + (i + 1), (String)values.elementAt(i));
  }

  @Override
  public void execute(ContextBuilder context)
    throws RSBException
  {
    // Exit runs in finally, so the context is always left even when the mapping fails; failures
    // are reported through onError and then rethrown.
    context.setLine(this.source.line);
    context.enter(this);
    try
    {
      applyMapping(this, context);
    }
    catch (RSBException e)
    {
      context.onError(this, e);
      throw e;
    }
    finally
    {
      context.exit(this);
    }
  }

  public static void applyMapping( ItemMapping runSetting, ContextBuilder context )
    throws RSBException
  {
    AttributeMap inputItem = context.getItem(runSetting.map_from.evaluate(context));
    if (inputItem == null) {
      throw new ConditionException(runSetting.getElementName(), new StringBuilder().append("The input item ").append(runSetting.map_from.evaluate(context)).append(" could not be found.").toString(), runSetting.source);
    }
    AttributeMap outputItem = context.getOutputItem(runSetting.map_to.evaluate(context));

    // A static map is parsed once per instance; a dynamic one is parsed again on every run.
    if ((runSetting.map_string == null) || (runSetting.map_map.isDynamic()))
    {
      runSetting.map_string = runSetting.map_map.evaluate(context);
      runSetting.mappings = new Hashtable();
      String token = "";
      int state = 1;
      int targetState = 2;
      String pendingKey = null;
      // Tokens alternate: the first of each pair is the key, the second its mapped value.
      for (int pos = 0; pos < runSetting.map_string.length(); pos++)
      {
        char c = runSetting.map_string.charAt(pos);
        // Name characters are letters, digits, ':', '@', '#', '_', '*', and '-' unless it is last
        // or followed by '>'; anything else ends a token. For example "a:x -> b:y, c -> d" gives
        // the tokens a:x, b:y, c, d and the pairs a:x to b:y and c to d. A later duplicate key
        // replaces the earlier pair.
        if (((c < 'A') || (c > 'Z')) && ((c < 'a') || (c > 'z')) && ((c < '0') || (c > '9')) && (c != ':') && (c != '@') && (c != '#') && (c != '_') && (c != '*') && ((c != '-') || (pos + 1 >= runSetting.map_string.length()) || (runSetting.map_string.charAt(pos + 1) == '>')))
        {
          if (!token.equals(""))
          {
            if (state == 1)
            {
              state = targetState;
              pendingKey = token.toString();
              token = "";
            }
            else
            {
              state = 1;
              runSetting.mappings.put(pendingKey, token);
              token = "";
            }
          }
        }
        else token = token + c;
      }

      // A trailing token must complete a pair, and a key left without a value is also invalid. The
      // map text is cleared on error so the next run parses it again. An empty map text gives no
      // pairs and copies nothing.
      if (!token.equals(""))
      {
        if (state != targetState) {
          runSetting.map_string = null;
          throw new ConditionException(runSetting.getElementName(), "Invalid map string.", runSetting.source);
        }
        runSetting.mappings.put(pendingKey, token);
      }
      else if (state == targetState) {
        runSetting.map_string = null;
        throw new ConditionException(runSetting.getElementName(), "Invalid map string.", runSetting.source);
      }
    }

    int aggregateFound = 0;
    for (Enumeration keys = runSetting.mappings.keys(); keys.hasMoreElements(); )
    {
      // Once a wildcard key has been handled, reaching any further key throws.
      if (aggregateFound != 0) {
        throw new ConditionException(runSetting.getElementName(), "The map can have only one mapping if an aggregate map (foo:* -> bar:*) is used.", runSetting.source);
      }
      String srcName = (String)keys.nextElement();
      String destName = (String)runSetting.mappings.get(srcName);

      int destStar = destName.indexOf('*');
      int srcStar = srcName.indexOf('*');
      if (srcStar != -1)
      {
        aggregateFound = 1;

        if (destStar == -1) {
          throw new ConditionException(runSetting.getElementName(), "If the source maps to more than one attribute, the destination cannot be a single attribute.", runSetting.source);
        }

        // Example: the source "foo:*" with the star at 4 and the destination "bar:*" turn the
        // listed attribute "foo:name" into "bar:" plus "name", which is "bar:name".
        Vector names = inputItem.listAttrs(srcName, true);
        for (int idx = 0; idx < names.size(); idx++)
        {
          String destPrefix = new StringBuilder().append("").append(destName.substring(0, destStar)).toString();
          String srcAttr = (String)names.elementAt(idx);
          copyValues(srcAttr, destPrefix + srcAttr.substring(srcStar), inputItem, outputItem);
        }
        continue;
      }

      copyValues(srcName, destName, inputItem, outputItem); }
  }

  public String getElementName()
  {
    return this.elementName;
  }
}
