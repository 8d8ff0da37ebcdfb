/*
 * Holds one XML attribute's name, namespace, prefix and value. It compares against plain or
 * prefixed names and serialises itself as prefix:name="value".
 */
package NorvaNo;

public class XmlAttribute extends XmlAttributeBase
{
	String name;
	String namespace;
	String prefix;
	String value;

	public XmlAttribute(String src_name, String src_namespace, String src_prefix, String src_value)
	{
		this.name = src_name;
		this.namespace = src_namespace;
		this.prefix = src_prefix;
		this.value = src_value;
	}

	public XmlAttribute()
	{
		this.name = "";
		this.namespace = "";
		this.prefix = "";
		this.value = "";
	}

	public String getName()
	{
		return name;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * Text with a colon after its first character is compared in prefixed form, so "x:id" matches
	 * prefix x and name id. Plain "id" matches the bare name, and ":id" is also compared to the
	 * bare name.
	 */
	public boolean matchesName(String otherName)
	{
		if (otherName.indexOf(':') > 0)
			return otherName.equals(prefix + ":" + name);
		else
			return otherName.equals(name);
	}

	/**
	 * A String is compared by name; another XmlAttribute is compared by namespace and name,
	 * ignoring prefix and value.
	 */
	public boolean equals(Object otherName)
	{
		if (otherName instanceof String)
			return matchesName((String) otherName);
		else if (otherName instanceof XmlAttribute)
		{
			XmlAttribute attrOther = (XmlAttribute) otherName;
			return namespace.equals(attrOther.namespace) && name.equals(attrOther.name);
		} else
			return super.equals(otherName);
	}

	public int hashCode()
	{
		return super.hashCode();
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		if (prefix.length() > 0)
			sb.append(prefix + ":");
		int containsQuote = value.indexOf('"');
		int quoteType;
		// A double quote inside the value switches the delimiter, so value a"b is written as
		// name='a"b'.
		if (containsQuote > 0)
			quoteType = '\'';
		else
			quoteType = '"';
		sb.append(name + "=" + (char) quoteType + value + (char) quoteType);
		return sb.toString();
	}
	
	public Object clone() throws CloneNotSupportedException
	  {
	    return super.clone();
	  }

}
