/*
 * Holds one attribute as name, namespace URI, prefix and value. It can be matched against a plain
 * or prefixed name and printed as name="value" text.
 */
package NorvaNo;

public class Attribute extends BaseValue {

	String name;
	String uri;
	String prefix;
	String value;
	
	public Attribute(String name, String uri, String prefix, String value){
		this.name = name;
		this.uri = uri;
		this.prefix = prefix;
		this.value = value;
	}
	
	public Attribute(){
		this.name = "";
		this.uri = "";
		this.prefix = "";
		this.value = "";
	}
	
	public String getName() {
		return name;
	}
	
	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getPrefix() {
		return prefix;	
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * A name with a colon after its first character is compared with prefix:name, and any other
	 * name with the bare name. So "a:b" never matches an attribute whose prefix is empty.
	 */
	public boolean matches (String name) {
		if (name.indexOf(":") > 0) {
			return name.equals(this.prefix + ":" + this.name);
		} else {
			return name.equals(this.name);
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		// A String is compared through matches. Two Attributes are equal when their URI and local
		// name agree, whatever their prefix and value.
		if (obj instanceof String) {
			return this.matches((String) obj);
		} else if (obj instanceof Attribute) {
			Attribute att = (Attribute) obj;
			return this.uri.equals(att.uri) && this.name.equals(att.name);
		}
		return super.equals(obj);
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (prefix.length() > 0) {
			sb.append(prefix + ":");
		}
		
		// The delimiter is held as a char code. 34 is '"', and it becomes 39 ('\'') when the value
		// itself contains a double quote.
		int s = 34;
		
		/*
		 * We need quotes in the attribute. Make 
		 * sure we use the right delimiters.
		 */
		if(value.indexOf("\"")>=0){
			s = 39;
		}
		
		sb.append(name + "=" + (char)s + value + (char)s);
		return sb.toString();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
}
