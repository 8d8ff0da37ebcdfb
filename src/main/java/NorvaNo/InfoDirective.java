/*
 * Turns an info keyword node into script text held by an OperationDef. The constructor validates
 * the node and reads each attribute into a local value. It keeps attributes with the other prefix
 * and rejects any other unknown name with a ConditionException. It then builds an opening wrapper
 * and the info tag, and stores them with the node body and the closing tags. execute later records
 * the node line and both adds and pushes this directive on a ContextBuilder.
 */
package NorvaNo;

import java.util.Enumeration;
import java.util.Hashtable;

import rssbus.RSBException;

/**
 * This class provides info keyword parsing and construction of the callable script.
 */
public class InfoDirective implements Directive {

  /**
   * The name resolved from these tags is reused as the generated element name and in its closing
   * tag, so the output keeps whichever form the node used.
   */
  static final ExistsOperators KEYWORDS =
    new ExistsOperators("info", "rsb:info", "api:info", "arc:info");

  private String tagName = null;
  private OperationDef definition = null;

  private ConditionNode owner;

  /**
   * This method provides all parsing logic for the info keyword.
   *
   * @throws ConditionException When Parsing fails.
   */
  public InfoDirective(ConditionNode node) throws ConditionException {

    this.owner = node;

    this.tagName = KEYWORDS.resolveName(owner);

    String desc = "";
    String keywords = "";
    String title = "";
    // Defaults used when an attribute is absent: treatas falls back to "list" and every other text
    // value to an empty string.
    String treatAs = "list";
    String url = "";
    String props = "";
    // Tri-state: -1 means the attribute was absent, so no validate attribute is emitted; 1 and 0
    // map to "true" and "false".
    int validate = -1;
    String compileOptions = "";
    String connection = "";
    String restrictUser = "";
    String restrictRole = "";

    // Keys carry the "other:" prefix. Output follows the Hashtable's key enumeration, not source
    // order.
    Hashtable otherAttributes = new Hashtable();

    NodeValidator.validate(owner);
    // ----------------------------------------------------------------------------------------
    // Parse all attributes / arguments.
    for (Enumeration e = owner.attributes.elements(); e.hasMoreElements(); ) {
      XmlAttribute att = (XmlAttribute)e.nextElement();

      String attName = att.getName();
      String attValue = att.getValue();
      // ------------------------------------------------------------------------------------
      if (attName.startsWith("desc")) {
        desc = attValue;
      } else if (attName.startsWith("title")) {
        title = attValue;
      } else if (attName.startsWith("url")) {
        url = attValue;
      } else if (attName.toLowerCase().equals("treatas")) {
        treatAs = attValue;
      } else if (attName.toLowerCase().equals("keywords")) {
        keywords = attValue;
      } else if (attName.toLowerCase().startsWith("prop")) {
        props = attValue;
      } else if (attName.toLowerCase().equals("validate")) {
        // Only "true" in any letter case gives 1; any other value, e.g. "yes", gives 0 and is
        // emitted as validate="false".
        validate = attValue.toLowerCase().equals("true")?1:0;
      } else if (attName.toLowerCase().equals("compileoptions")) {
        compileOptions = attValue;
      } else if (attName.toLowerCase().equals("connection")) {
        connection = attValue;
      } else if (attName.toLowerCase().equals("restrictuser")) {
        restrictUser = attValue;
      } else if (attName.toLowerCase().equals("restrictrole")) {
        restrictRole = attValue;
      } else if (!att.getPrefix().equals("other")) {
        throw new ConditionException(
          getTagName(),
          "Attribute "+attName+" is not recognized by Info keyword.",
          this.owner
        );
      } else {
        otherAttributes.put("other:"+attName, attValue);
      }
    }
    // ----------------------------------------------------------------------------------------
    StringBuilder buffer = new StringBuilder();
    // The wrapper declares the default, api, rsb, other and xs prefixes, so the generated tag and
    // any prefixed body content resolve inside it.
    buffer.append("<rsb:script ")
    .append("xmlns=\"").append("http://www.rssbus.com/ns?RsbOps/v2/").append("\" ")
    .append("xmlns:api=\"").append("http://www.rssbus.com/ns?RsbOps/v2/").append("\" ")
    .append("xmlns:rsb=\"").append("http://www.rssbus.com/ns?RsbOps/v2/").append("\" ")
    .append("xmlns:other=\"http://apiscript.com/ns?v1\" ")
    .append("xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" ")
    .append(">");
    // ----------------------------------------------------------------------------------------
    // Construct info tag ...
    buffer.append("<").append(getTagName());
    // Each append begins by closing the previous attribute's quote, giving for example <info
    // description="a" keywords="b" ...; every value is XML-encoded first.
    buffer.append(" description=\"").append(StringUtil.xmlEncode(desc));
    buffer.append("\" keywords=\"").append(StringUtil.xmlEncode(keywords));
    buffer.append("\" title=\"").append(StringUtil.xmlEncode(title));
    buffer.append("\" treatas=\"").append(StringUtil.xmlEncode(treatAs));
    buffer.append("\" url=\"").append(StringUtil.xmlEncode(url));
    buffer.append("\" properties=\"").append(StringUtil.xmlEncode(props));
    buffer.append("\" compileoptions=\"").append(StringUtil.xmlEncode(compileOptions));
    buffer.append("\" connection=\"").append(StringUtil.xmlEncode(connection));
    buffer.append("\" restrictuser=\"").append(StringUtil.xmlEncode(restrictUser));
    buffer.append("\" restrictrole=\"").append(StringUtil.xmlEncode(restrictRole));
    for (Enumeration e = otherAttributes.keys(); e.hasMoreElements();) {
      String name = (String)e.nextElement();
      // Same chaining: the leading quote closes the prior value before the other-prefixed
      // attribute opens.
      buffer.append("\" ").append(name).append("=\"")
      .append( StringUtil.xmlEncode((String)otherAttributes.get(name)) );
    }
    // Closes the last open value; validate, when present, is appended after it with its own
    // closing quote.
    buffer.append("\" ");
    if (validate != -1) {
      buffer.append("validate=\"").append(validate == 1 ? "true" : "false").append("\" ");
    }
    buffer.append(">");
    // ----------------------------------------------------------------------------------------
    // Create Info operation part ...
    definition = new OperationDef(
      getTagName(),
      FormatterNames.nameOf(owner.script.path)
      );
    // ----------------------------------------------------------------------------------------
    // Body of the info element, if any
    String content = 
      (owner.body != null && owner.body.length() > 0)
      ? owner.body.toString() : null;

    // The script is split into an opening text, the optional body and closing parts that rejoin as
    // </tag></rsb:script>, matching the wrapper opened above.
    definition.setScript(
      buffer.toString(),
      content,
      "</", getTagName(), "></rsb:script>"
      );
  }

  @Override
  public void execute(ContextBuilder parent) throws RSBException {
    // The source line is set before the directive is registered.
    parent.setLine(owner.line);
    parent.add(this);
    parent.push(this);
  }

  public OperationDef getDefinition() {
    return definition;
  }

  public String getTagName() {
    return tagName;
  }
}
