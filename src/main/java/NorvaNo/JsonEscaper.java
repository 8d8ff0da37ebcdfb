package NorvaNo;

/**
 * The two directions between text and JSON string tokens: {@link #appendEscaped} writes text as
 * string content (quotes, backslashes and control characters escaped), and {@link #escape}
 * reads the text of a string token back.
 */
public class JsonEscaper {
    /**
     * The text of a string value the JSON tokenizer handed over. With token set, a JSON string
     * token ("a\"b", quotes included) gives its text (a"b): the quotes are removed and the escapes
     * decoded; a value that is not a quoted token is text already and comes back as it is. Without
     * token, the value comes back as it is.
     */
    public String escape(String value, boolean token) {
        if (!token || value == null || value.length() < 2 || value.charAt(0) != '"' || value.charAt(value.length() - 1) != '"') {
            return value;
        }
        StringBuilder sb = new StringBuilder(value.length());
        int end = value.length() - 1;
        for (int i = 1; i < end; i++) {
            char c = value.charAt(i);
            // A backslash right before the closing quote has nothing to escape and is kept as it
            // is.
            if (c != '\\' || i + 1 >= end) {
                sb.append(c);
                continue;
            }
            char e = value.charAt(++i);
            switch (e) {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (i + 5 <= end && isHex(value, i + 1, i + 5)) {
                        // One escape gives one UTF-16 unit, so a character beyond U+FFFF comes
                        // from two escapes in a row (a surrogate pair).
                        sb.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        sb.append('u');
                    }
                    break;
                // Covers \", \\ and \/, and turns an unknown escape into its character ("\q" gives
                // "q").
                default:
                    sb.append(e);
            }
        }
        return sb.toString();
    }

    private static boolean isHex(String s, int from, int to) {
        for (int i = from; i < to; i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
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
