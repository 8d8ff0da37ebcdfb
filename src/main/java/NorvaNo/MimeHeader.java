package NorvaNo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Vector;

/**
 * One parameter of a MIME header value, such as charset="utf-8" in
 * "text/plain; charset="utf-8"". parse() splits a value at the ';' outside quotes; a part
 * without '=' becomes a parameter with that text as name and an empty value. Quoted values lose
 * their quotes and backslash escapes.
 */
public class MimeHeader
{
  private final String name;
  private final String value;

  public MimeHeader(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public boolean hasName(String other) {
    return name.equalsIgnoreCase(other);
  }

  /**
   * The parameters of a header value in order (MimeHeader elements); null gives none.
   */
  public static Vector parse(String headerValue) {
    Vector result = new Vector();
    if (headerValue == null) return result;
    StringBuilder part = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < headerValue.length(); i++) {
      char c = headerValue.charAt(i);
      // The quote is kept in the part so that addPart can recognise and strip it.
      if (c == '"') quoted = !quoted;
      else if (c == '\\' && quoted && i + 1 < headerValue.length()) {
        part.append(c).append(headerValue.charAt(++i));
        continue;
      }
      // A ';' inside quotes belongs to the value: a="x;y"; b gives two parameters.
      if (c == ';' && !quoted) {
        addPart(result, part.toString());
        part.setLength(0);
      } else {
        part.append(c);
      }
    }
    // The text after the last ';'. Empty parts are dropped in addPart.
    addPart(result, part.toString());
    return result;
  }

  private static void addPart(Vector result, String part) {
    part = part.trim();
    // Empty parts, as in "a;;b", add nothing.
    if (part.length() == 0) return;
    int eq = part.indexOf('=');
    // A bare token such as text/plain becomes a name with the value "".
    if (eq < 0) {
      result.add(new MimeHeader(part, ""));
      return;
    }
    String value = part.substring(eq + 1).trim();
    // Strips only a value quoted at both ends; a lone '"' stays as it is.
    if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
      StringBuilder sb = new StringBuilder();
      for (int i = 1; i < value.length() - 1; i++) {
        char c = value.charAt(i);
        // A backslash is dropped and the next character kept; one just before the closing quote
        // stays.
        if (c == '\\' && i + 1 < value.length() - 1) c = value.charAt(++i);
        sb.append(c);
      }
      value = sb.toString();
    }
    // Split at the first '=', so the value may itself contain '='.
    result.add(new MimeHeader(part.substring(0, eq).trim(), value));
  }

  /**
   * The value of the named parameter, "" when absent. An RFC 2231 form (name*=charset''text with
   * %XX escapes) is decoded when the plain form is missing.
   */
  public static String getParam(Vector headers, String paramName) {
    // The plain form wins over an extended one anywhere in the list.
    for (int i = 0; i < headers.size(); i++) {
      MimeHeader header = (MimeHeader)headers.elementAt(i);
      if (header.hasName(paramName)) return header.getValue();
    }
    for (int i = 0; i < headers.size(); i++) {
      MimeHeader header = (MimeHeader)headers.elementAt(i);
      if (header.hasName(paramName + "*")) return decodeExtended(header.getValue());
    }
    return "";
  }

  private static String decodeExtended(String value) {
    int first = value.indexOf('\'');
    int second = first < 0 ? -1 : value.indexOf('\'', first + 1);
    // Without both quotes, the value is returned undecoded.
    if (second < 0) return value;
    Charset charset;
    try {
      // An empty charset part means US-ASCII. For example, UTF-8''a%20b gives "a b".
      charset = Charset.forName(first == 0 ? "US-ASCII" : value.substring(0, first));
    } catch (Exception e) {
      // An unknown charset name also leaves the value undecoded.
      return value;
    }
    // The language between the quotes is ignored.
    String text = value.substring(second + 1);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // A '%' without two hex digits after it is kept as a literal '%'.
      if (c == '%' && i + 2 < text.length() && Character.digit(text.charAt(i + 1), 16) >= 0
          && Character.digit(text.charAt(i + 2), 16) >= 0) {
        out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
        i += 2;
      } else {
        // Other characters are written as single bytes.
        out.write(c);
      }
    }
    return new String(out.toByteArray(), charset);
  }
}
