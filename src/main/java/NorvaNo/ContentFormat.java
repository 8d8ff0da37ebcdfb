package NorvaNo;

/**
 * The kind of text a secret is redacted from (see {@link ValueTransformer#parseContentType}).
 */
public enum ContentFormat {
    /** HTTP header lines: {@code Name: value}. */
    HTTP_HEADER,
    /** Key/value pairs as in a connection string: {@code name=value;name2=value2}. */
    KEY_VALUE,
    /** URL query or form parameters: {@code name=value&name2=value2}. */
    PARAMETER,
    /** JSON members: {@code "name": value}. */
    JSON,
    /** XML elements and attributes: {@code <name>value</name>}, {@code name="value"}. */
    XML
}
