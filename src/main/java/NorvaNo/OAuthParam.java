package NorvaNo;

/**
 * One extra parameter of an OAuth request (sent with the authorization URL and the token request).
 */
public class OAuthParam {
	private String name = "";
	private String value = "";

	public OAuthParam() {
	}

	/**
	 * This goes through the setters, so a null name or value is stored as an empty string.
	 */
	public OAuthParam(String name, String value) {
		setName(name);
		setValue(value);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value == null ? "" : value;
	}
}
