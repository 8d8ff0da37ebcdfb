package NorvaNo;

/**
 * One read or write of a component property by name (for example "OAuthUsePKCE"), with an index
 * for list properties ("OAuthParamName" of parameter 2). A component answers it in its
 * handleProperty/getProperty: a read returns the value as text, a write takes {@link #getValue()}.
 */
public class PropertyRequest {
    private final String name;
    private final int index;
    private final String value;
    private final boolean get;

    /** A read of the property (index -1 when it is not a list). */
    public PropertyRequest(String name, int index) {
        this.name = name;
        this.index = index;
        // A read carries no value, so getValue is null.
        this.value = null;
        this.get = true;
    }

    /** A write of the value to the property. */
    public PropertyRequest(String name, int index, String value) {
        this.name = name;
        this.index = index;
        this.value = value;
        this.get = false;
    }

    /** Whether the request is for the property of that name (any case). */
    public boolean is(String propertyName) {
        // A request with no name matches nothing.
        return name != null && name.equalsIgnoreCase(propertyName);
    }

    public String getName() {
        return name;
    }

    public boolean isGet() {
        return get;
    }

    public String getValue() {
        return value;
    }

    public int getIndex() {
        return index;
    }

    /** The value as a boolean: "true", "on", "yes" or "1" (any case). */
    public boolean getBoolean() {
        // A null value reads as false. Surrounding spaces are ignored, so " Yes " is true but "2"
        // is false.
        String v = value == null ? "" : value.trim();
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("on") || v.equalsIgnoreCase("yes") || v.equals("1");
    }

    /** The value as an integer; text that is not a number fails with code 201. */
    public int getInt() {
        try {
            // Null reads as empty text and fails with code 201 like any other non-number; " 42 "
            // gives 42.
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException ex) {
            throw new ZlibFormatException(201, "Invalid value for " + name + ": " + value);
        }
    }
}
