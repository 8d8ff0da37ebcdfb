package NorvaNo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * What a script's info block declares: the operation's name (its title), description, extra
 * "other:" attributes, the methods the script answers, and its columns, inputs and outputs. The
 * info items describe it in the form the metadata provider reads: a summary item
 * (info:type "summary") followed by one item per attr ("data"), input and output element.
 */
public class OperationDef
{
  /** The name of the operation: the info title, else the script's name. */
  public String name;
  /** The name of the script the operation comes from. */
  public String opName;
  public String description = "";
  public String properties = "";
  public String keywords = "";
  public String url = "";
  /** The methods the script answers, comma separated ("GET,POST"), "" when it has no branches. */
  public String methods = "";
  /** The "other:" attributes of the info block, by name without the prefix. */
  public Hashtable attributes = new Hashtable();
  /** The attr elements of the info block (ParamDef), in order. */
  public Vector columns = new Vector();
  /** The input elements of the info block (ParamDef), in order. */
  public Vector inputs = new Vector();

  private final String tagName;
  private final List<ConditionNode> elements = new ArrayList<ConditionNode>();

  public OperationDef(String tagName, String opName)
  {
    this.tagName = tagName;
    this.opName = opName;
    this.name = opName;
  }

  /**
   * Reads the info block from its text: the opening part (a script element around the info start
   * tag), the inner text of the info element, and the closing parts.
   */
  public void setScript(String open, String content, String endOpen, String tag, String endClose)
      throws ConditionException
  {
    String text = open + (content == null ? "" : content) + endOpen + tag + endClose;
    ConditionNode root = ScriptReader.read(text, null);
    ConditionNode info = findInfo(root);
    if (info == null) return;
    for (Object o : info.attributes)
    {
      XmlAttribute a = (XmlAttribute) o;
      String n = a.getName().toLowerCase();
      String v = a.getValue();
      if (a.getPrefix().equals("other"))
      {
        attributes.put(a.getName(), v);
      }
      else if (n.equals("title"))
      {
        if (v.length() > 0) name = v;
      }
      else if (n.startsWith("desc"))
      {
        description = v;
      }
      else if (n.startsWith("prop"))
      {
        properties = v;
      }
      else if (n.equals("keywords"))
      {
        keywords = v;
      }
      else if (n.equals("url"))
      {
        url = v;
      }
    }
    elements.clear();
    columns.clear();
    inputs.clear();
    for (Object o : info.getChildren())
    {
      ConditionNode child = (ConditionNode) o;
      if (child.isText()) continue;
      elements.add(child);
      if (child.getType().equals("attr")) columns.add(new ParamDef(child));
      else if (child.getType().equals("input")) inputs.add(new ParamDef(child));
    }
  }

  private ConditionNode findInfo(ConditionNode node)
  {
    for (Object o : node.getChildren())
    {
      ConditionNode child = (ConditionNode) o;
      if (child.isText()) continue;
      if (child.getName().equalsIgnoreCase(tagName)) return child;
      ConditionNode found = findInfo(child);
      if (found != null) return found;
    }
    return null;
  }

  /** The info items: the summary item, then one item per declared attr, input or output. */
  public List<AttributeMap> getItems()
  {
    List<AttributeMap> items = new ArrayList<AttributeMap>();
    AttributeMap summary = new AttributeMap();
    summary.setAttr("info:type", "summary");
    summary.setAttr("info:name", name);
    summary.setAttr("info:title", name);
    summary.setAttr("info:description", description);
    summary.setAttr("info:methods", methods);
    if (keywords.length() > 0) summary.setAttr("info:keywords", keywords);
    if (url.length() > 0) summary.setAttr("info:url", url);
    if (properties.length() > 0) summary.setAttr("info:properties", properties);
    for (Object k : attributes.keySet())
    {
      summary.setAttr("other:" + k, (String) attributes.get(k));
    }
    items.add(summary);
    for (ConditionNode e : elements)
    {
      String type = e.getType();
      AttributeMap item = new AttributeMap();
      item.setAttr("info:type", type.equals("attr") ? "data" : type);
      for (Object o : e.attributes)
      {
        XmlAttribute a = (XmlAttribute) o;
        String n = a.getName().toLowerCase();
        String v = a.getValue();
        String p = a.getPrefix();
        if (p.equals("other"))
        {
          item.setAttr("other:" + a.getName(), v);
        }
        else if (n.equals("type") && (p.equals("xs") || p.length() == 0))
        {
          item.setAttr("info:datatype", v);
        }
        else if (n.equals("desc") || n.equals("description"))
        {
          item.setAttr("info:description", v);
        }
        else if (n.equals("values"))
        {
          Vector vs = new Vector();
          for (String part : v.split(",")) vs.add(part.trim());
          item.setAttrValues("info:value", vs);
        }
        else if (n.equals("key"))
        {
          item.setAttr("info:iskey", v);
        }
        else if (n.equals("readonly"))
        {
          item.setAttr("info:isreadonly", v);
        }
        else if (n.equals("nullable"))
        {
          item.setAttr("info:isnullable", v);
        }
        else if (n.equals("reference"))
        {
          item.setAttr("info:references", v);
        }
        else
        {
          item.setAttr("info:" + n, v);
        }
      }
      items.add(item);
    }
    return items;
  }
}
