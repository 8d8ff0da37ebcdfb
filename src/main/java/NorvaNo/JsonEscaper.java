package NorvaNo;

/**
 * Writes text as a JSON string: quotes, backslashes and control characters are escaped, and with
 * quote set the result is wrapped in double quotes.
 */
public class JsonEscaper {
    public String escape(String value, boolean quote) {
        if (value == null) {
            return quote ? "null" : null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 8);
        if (quote) {
            sb.append('"');
        }
        appendEscaped(sb, value);
        if (quote) {
            sb.append('"');
        }
        return sb.toString();
    }

    static void appendEscaped(StringBuilder sb, String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
    }
}
