/*
 * Mutable XML element tree node with a name, a text value, parallel attribute name and value
 * vectors, and a child list. writeTo appends the element to a StringBuilder recursively. With
 * newlines on, elements are separated by CRLF and each child level is indented two more spaces;
 * with newlines off, everything runs together. A leaf writes its value and closing tag on the same
 * line as its opening tag, and elements named UNNAMED are written with empty tag names.
 */
package NorvaNo;

import java.util.Vector;

import rssbus.RSBException;

public class XmlElement {

	/** The name of an element whose tags are written without a name. */
	public static final String UNNAMED = "#unnamed";

	private XmlElement parent = null;
	/**
	 * attrNames and attrValues are kept parallel by index: the constructor and addAttribute always
	 * add to both together.
	 */
	private Vector attrNames;
	private Vector attrValues;
	private Vector children;
	private String name;
	private String value;
	private boolean selfClosing;

	public XmlElement(String name) throws RSBException {
		this(name, null, null, null, true);
	}

	public XmlElement(String name, String value) throws RSBException {
		this(name, value, null, null, true);
	}

	/**
	 * When attrName is given, value becomes that attribute's value and the text is emptied; for
	 * example, ("a", "1", "id", null, true) writes <a id="1"></a>.
	 */
	public XmlElement(String name, String value, String attrName,
			Vector children, boolean selfClosing) throws RSBException {
		setName(name);
		if (attrNames == null) {
			attrNames = new Vector();
			attrValues = new Vector();
		}
		if (!StringUtil.isNullOrEmpty(attrName)) {
			attrNames.add(attrName);
			attrValues.add(value);
			setValue("");
		} else {
			setValue(value);
		}

		this.selfClosing = selfClosing;

		// A supplied children vector is stored as is, so later addChild calls also change the
		// caller's vector.
		if (children == null)
			this.children = new Vector();
		else
			this.children = children;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) throws RSBException {
		// A null or empty name throws, while UNNAMED is accepted like any other name.
		if (StringUtil.isNullOrEmpty(name))
			throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 0x50005, "You must specify an element name."));

		this.name = name;
	}

	public String getValue() {
		return this.value;
	}

	public String getEncodedValue() {
		// An empty value is returned without escaping; otherwise the escaped text is returned.
		if (StringUtil.isNullOrEmpty(value))
			return value;
		return StringUtil.escapeXml(this.value);
	}

	public void setValue(String value) {

		// A null value is stored as an empty string.
		if (StringUtil.isNullOrEmpty(value))
			this.value = "";
		else
			this.value = value;
	}

	/**
	 * In writeTo this flag only chooses between an escaped and a raw value; no element is ever
	 * written as a self-closing tag.
	 */
	public void setSelfClosing(boolean selfClosing) {
		this.selfClosing = selfClosing;
	}

	public Vector getAttrNames() {
		return this.attrNames;
	}

	public void setParent(XmlElement node) throws RSBException {
		parent = node;
	}

	public XmlElement getParent() {
		return this.parent;
	}

	public Vector getChildren() {
		return this.children;
	}

	public XmlElement getChild(int i) {
		return (XmlElement) this.children.get(i);
	}

	public void addChild(XmlElement child) {
		getChildren().add(child);
	}

	public void clearChildren() throws RSBException {
		getChildren().clear();
	}

	public void addAttribute(String attrName, String attrValue) {
		// An empty name is skipped for both vectors, so they stay the same length.
		if (!StringUtil.isNullOrEmpty(attrName)) {
			attrNames.add(attrName);
			attrValues.add(attrValue);
		}
	}

	public void reset() {

		// Name and value are cleared directly, bypassing the checks in setName and setValue.
		name = "";
		value = "";
		attrNames.clear();
		attrValues.clear();
		parent = null;
		children.clear();
		selfClosing = false;
	}

	public void writeTo(String indent, StringBuilder out) {
		writeTo(indent, out, true);
	}
	
	public void writeTo(String indent, StringBuilder out, boolean useNewlinesAndIndents) {
		// CRLF is added only when output already exists, so the first element starts at the very
		// beginning.
		if (useNewlinesAndIndents && out.length() > 0) {
			out.append("\r\n");
		}

		out.append(indent).append("<");

		// Elements named UNNAMED are written with an empty tag name.
		if (!getName().equals(UNNAMED))
			out.append(getName());

		for (int i = 0; i < getAttrNames().size(); i++) {
			String attValue = (String) attrValues.get(i);
			final String attrName = (String) attrNames.get(i);

			// Only non-empty values are escaped; a null value is appended by StringBuilder as the
			// text null.
			if (!StringUtil.isNullOrEmpty(attValue)) {
				attValue = StringUtil.escapeXml(attValue);
			}

			// Always include the field name, even if invalid.
			out.append(" ").append(attrName).append("=");
			out.append("\"").append(attValue).append("\"");
		}
		out.append(">");

		// For example, parent r with one leaf child c whose value is x writes <r>, CRLF, two
		// spaces and <c>x</c>, CRLF, then </r>.
		if (getChildren().size() > 0) {
			// is a parent
			for (int i = 0; i < getChildren().size(); i++) {
				if(!useNewlinesAndIndents)
					getChild(i).writeTo("", out, useNewlinesAndIndents);
				else
					getChild(i).writeTo(indent + "  ", out, useNewlinesAndIndents);
			}
			// The CRLF puts the closing tag on its own line at the parent's indent.
			if(useNewlinesAndIndents)
				out.append("\r\n");
			
			out.append(indent).append("</");

			if (!getName().equals(UNNAMED))
				out.append(getName());

			out.append(">");
		} else {
			// is a value
			if (selfClosing)
				out.append(getEncodedValue());
			else
				out.append(getValue());

			out.append("</");

			if (!getName().equals(UNNAMED))
				out.append(getName());

			out.append(">");
		}

	}

}
