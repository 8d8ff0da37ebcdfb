package NorvaNo;

/**
 * Reads an SSOProperties list, "name=value" entries separated by ";" (for example
 * "RelyingParty=urn:sharepoint:contoso;Domain=contoso"). A value may be quoted with " or ' to hold
 * a ";"; the name ends at the first "=". Empty entries are skipped.
 */
public class SsoPropertyParser {
    private final String text;
    private int pos;

    public SsoPropertyParser(String text) {
        // A null list reads as empty, so next() returns null at once.
        this.text = text == null ? "" : text;
    }

    /** The next entry, or null at the end of the list. */
    public SsoProperty next() throws Exception {
        while (pos < text.length()) {
            int eq = -1;
            StringBuilder name = new StringBuilder();
            while (pos < text.length() && text.charAt(pos) != ';' && text.charAt(pos) != '=') {
                name.append(text.charAt(pos++));
            }
            if (pos < text.length() && text.charAt(pos) == '=') {
                eq = pos++;
            }
            StringBuilder value = new StringBuilder();
            if (eq >= 0) {
                // Spaces before the value are skipped, so a quote after them still opens a quoted
                // value.
                while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                    pos++;
                }
                char q = pos < text.length() ? text.charAt(pos) : 0;
                if (q == '"' || q == '\'') {
                    int end = text.indexOf(q, pos + 1);
                    if (end < 0) {
                        throw new IllegalArgumentException("The quoted value of [" + name.toString().trim() + "] in SSOProperties is not closed.");
                    }
                    value.append(text, pos + 1, end);
                    pos = end + 1;
                    // Text between the closing quote and the next ";" is dropped: a="x;y" z gives
                    // x;y.
                    while (pos < text.length() && text.charAt(pos) != ';') {
                        pos++;
                    }
                } else {
                    while (pos < text.length() && text.charAt(pos) != ';') {
                        value.append(text.charAt(pos++));
                    }
                }
            }
            if (pos < text.length()) {
                pos++; // the ";"
            }
            String n = name.toString().trim();
            // Entries with a blank name (";;" or "=v") are skipped and reading goes on. Quoted
            // values are trimmed too, so " a " gives a.
            if (!n.isEmpty()) {
                return new SsoProperty(n, eq >= 0 ? value.toString().trim() : "");
            }
        }
        return null;
    }
}
