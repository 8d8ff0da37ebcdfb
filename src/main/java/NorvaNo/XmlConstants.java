package NorvaNo;

import java.util.Vector;

/**
 * One node of the JSON document {@link XPathBuilder} builds: an object, an array or a value, with
 * its name (the member name inside an object, "" inside an array), its children and, for a value,
 * the text and how to write it. The TYPE_* codes say how a value is written; the NODE_* codes
 * what the node is.
 */
public class XmlConstants {
  /** Written as a JSON string (null stays null). */
  public static final int TYPE_DEFAULT = 0;
  /**
   * TEXT_NODE and PATH_LOOKUP equal this code and TEMP_XPATH equals TYPE_NUMBER: value types, not
   * NODE_* codes.
   */
  public static final int TYPE_STRING = 1;
  /** Written as it is: a JSON number. */
  public static final int TYPE_NUMBER = 2;
  /** Written as true or false. */
  public static final int TYPE_BOOLEAN = 3;
  /** Written as null. */
  public static final int TYPE_NULL = 4;
  /** Written as it is: a number with a decimal point. */
  public static final int TYPE_DECIMAL = 5;
  /** Written as it is: JSON text. */
  public static final int TYPE_RAW = 6;
  /** A text value: written as a JSON string. */
  public static final int TEXT_NODE = TYPE_STRING;
  /** A paging value looked up and sent as text (a page token). */
  public static final int PATH_LOOKUP = TYPE_STRING;
  /** A paging value sent as a number (an offset or a page size). */
  public static final int TEMP_XPATH = TYPE_NUMBER;

  /**
   * NODE_* codes go in type, TYPE_* codes in valueType; NODE_VALUE and TYPE_DEFAULT share 0.
   */
  public static final int NODE_VALUE = 0;
  public static final int NODE_OBJECT = 1;
  public static final int NODE_ARRAY = 2;

  private int type;
  private final String name;
  private String value;
  private int valueType;
  private Vector<XmlConstants> children;
  private char quoteChar = '"';

  public XmlConstants(int type, String name, String value) {
    this(type, name, value, TYPE_DEFAULT);
  }

  public XmlConstants(int type, String name, String value, int valueType) {
    this.type = type;
    // A null name is kept as "", so quote never gets null.
    this.name = name == null ? "" : name;
    this.value = value;
    this.valueType = valueType;
    this.children = new Vector<XmlConstants>();
  }

  /**
   * A node that takes over the given children: a deep copy of each when deepCopy is set, else the
   * same child nodes in a list of its own (so clearing the old node keeps them here).
   */
  public XmlConstants(int type, String name, String value, int valueType, Vector<XmlConstants> children, boolean deepCopy) {
    this(type, name, value, valueType);
    // children must not be null; this node's list is always its own.
    for (XmlConstants c : children) {
      this.children.add(deepCopy ? c.copy() : c);
    }
  }

  private XmlConstants copy() {
    // Copies the whole subtree, child by child.
    return new XmlConstants(type, name, value, valueType, children, true);
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public int getValueType() {
    return valueType;
  }

  public void setValueType(int valueType) {
    this.valueType = valueType;
  }

  public Vector<XmlConstants> getChildren() {
    return children;
  }

  public XmlConstants getChild(int index) {
    return children.get(index);
  }

  public void addChild(XmlConstants child) {
    children.add(child);
  }

  /** Drops the children and the value. */
  public void clear() {
    children.clear();
    // The value becomes "", not null: a default value then writes "" and a number type writes
    // null.
    value = "";
  }

  public void setQuoteChar(char quoteChar) {
    this.quoteChar = quoteChar;
  }

  /**
   * Writes the node as JSON (its name is written by the parent object). Pretty output puts each
   * member on its own line, indented two spaces a level.
   */
  public void write(String indent, StringBuilder out, boolean pretty) {
    if (type == NODE_VALUE) {
      writeValue(out);
      return;
    }
    boolean object = type == NODE_OBJECT;
    out.append(object ? '{' : '[');
    // Each level is indented two spaces deeper than its parent.
    String inner = indent + "  ";
    for (int i = 0; i < children.size(); i++) {
      XmlConstants child = children.get(i);
      if (i > 0) {
        out.append(',');
      }
      if (pretty) {
        out.append('\n').append(inner);
      }
      if (object) {
        quote(child.name, out);
        out.append(pretty ? ": " : ":");
      }
      child.write(inner, out, pretty);
    }
    // An empty object or array stays {} or [] on one line, even when pretty.
    if (pretty && !children.isEmpty()) {
      out.append('\n').append(indent);
    }
    out.append(object ? '}' : ']');
  }

  private void writeValue(StringBuilder out) {
    // A null value writes null whatever its value type.
    if (value == null || valueType == TYPE_NULL) {
      out.append("null");
      return;
    }
    switch (valueType) {
      case TYPE_NUMBER:
      case TYPE_DECIMAL:
      case TYPE_RAW:
        // An empty number is written as null, since no text at all would not be JSON.
        out.append(value.isEmpty() ? "null" : value);
        break;
      case TYPE_BOOLEAN:
        // "true" in any case or "1", after trimming, gives true; anything else, such as "yes",
        // gives false.
        out.append(value.trim().equalsIgnoreCase("true") || value.trim().equals("1") ? "true" : "false");
        break;
      default:
        quote(value, out);
        break;
    }
  }

  private void quote(String text, StringBuilder out) {
    out.append(quoteChar);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Escapes whichever quote character is set, along with the backslash.
      if (c == quoteChar || c == '\\') {
        out.append('\\').append(c);
      } else if (c == '\n') {
        out.append("\\n");
      } else if (c == '\r') {
        out.append("\\r");
      } else if (c == '\t') {
        out.append("\\t");
      } else if (c < 0x20) {
        out.append(String.format("\\u%04x", (int) c));
      } else {
        out.append(c);
      }
    }
    out.append(quoteChar);
  }
}
