package NorvaNo;

import java.util.Vector;

/**
 * One node of a read script: an element with its qualified name, attributes (XmlAttribute),
 * child nodes and the raw text between its tags, or a run of text. The handler is the directive
 * built for the element, set once the script is read.
 */
public class ConditionNode
{
  /** The qualified element name as written (for example "api:call"); null for a text node. */
  String name;
  /** The attributes in the order written (XmlAttribute). */
  Vector attributes = new Vector();
  /** The child nodes, text nodes included. */
  Vector children = new Vector();
  /** The raw text between the start and the end tag, markup included; null when empty. */
  String body;
  /** The text of a text node. */
  String text;
  /** The line of the script where the element starts (from 1). */
  int line;
  /** The script the node belongs to. */
  FileScript script;
  /** The directive built for this element, or null. */
  Object directive;
  /** On a root node: the path of a script included while reading. */
  String includePath;

  private ConditionNode parent;
  private Vector includes = new Vector();
  private ConditionNode includedBy;

  public ConditionNode(String name, ConditionNode parent, int line)
  {
    this.name = name;
    this.parent = parent;
    this.line = line;
    if (parent != null) this.script = parent.script;
  }

  /** The qualified name, for example "rsb:set". */
  public String getName()
  {
    return name;
  }

  /** The name without its prefix, lower case, for example "set". */
  public String getType()
  {
    if (name == null) return "#text";
    int colon = name.indexOf(':');
    return (colon < 0 ? name : name.substring(colon + 1)).toLowerCase();
  }

  /** The prefix of the qualified name, or "" when there is none. */
  public String getPrefix()
  {
    if (name == null) return "";
    int colon = name.indexOf(':');
    return colon < 0 ? "" : name.substring(0, colon);
  }

  public boolean isText()
  {
    return name == null;
  }

  public ConditionNode getParent()
  {
    return parent;
  }

  public Vector getChildren()
  {
    return children;
  }

  public int childCount()
  {
    return children.size();
  }

  public ConditionNode getChild(int index)
  {
    return index >= 0 && index < children.size() ? (ConditionNode) children.get(index) : null;
  }

  /** The top node of the script this node belongs to. */
  public ConditionNode getRoot()
  {
    ConditionNode n = this;
    while (n.parent != null) n = n.parent;
    return n;
  }

  /** The raw inner text of the element as written, without evaluation ("" when empty). */
  public String getValue()
  {
    if (isText()) return text;
    return body == null ? "" : body;
  }

  /** The value of the named attribute (name compared without case), or null. */
  public String getAttribute(String attrName)
  {
    for (Object o : attributes)
    {
      XmlAttribute a = (XmlAttribute) o;
      String qualified = a.getPrefix().length() > 0 ? a.getPrefix() + ":" + a.getName() : a.getName();
      if (qualified.equalsIgnoreCase(attrName)) return a.getValue();
    }
    return null;
  }

  /** Makes the node a child of this one, moving it from its former parent. */
  public void adopt(ConditionNode node)
  {
    if (node == null || node.parent == this) return;
    if (node.parent != null) node.parent.children.remove(node);
    node.parent = this;
    children.add(node);
  }

  void addChild(ConditionNode node)
  {
    node.parent = this;
    children.add(node);
  }

  /** Records the root node of a script that this node includes. */
  public void addInclude(ConditionNode document)
  {
    if (document != null && !includes.contains(document)) includes.add(document);
  }

  /** Records the node that includes the script this root node belongs to. */
  public void setIncludedBy(ConditionNode node)
  {
    includedBy = node;
  }

  public ConditionNode getIncludedBy()
  {
    return includedBy;
  }

  public Vector getIncludes()
  {
    return includes;
  }

  @Override
  public String toString()
  {
    return isText() ? "#text" : "<" + name + ">";
  }
}
