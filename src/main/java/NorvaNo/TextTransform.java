package NorvaNo;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One change that {@link ValueTransformer} makes to a text: either the redaction of the values
 * of one name (any case) in a text of the given {@link ContentFormat}, the value being replaced
 * by {@link #REDACTED}, or the plain replacement of every occurrence of a text by another.
 */
class TextTransform {
    static final String REDACTED = "[REDACTED]";

    private final Pattern[] patterns;
    private final String original;
    private final String replacement;

    /** Redacts the values of name in text of the format. */
    public TextTransform(ContentFormat format, String name) {
        // The name is quoted, so characters that are special in a regex match literally; a null
        // name counts as empty. Group 1 is kept and group 2, the value, is replaced.
        String n = Pattern.quote(name == null ? "" : name);
        int flags = Pattern.CASE_INSENSITIVE;
        switch (format) {
            case KEY_VALUE:
                // The name must start the text or follow ';' or white space, so Password does not
                // match inside OldPassword. The value runs to the next ';' or the line end:
                // "Password = abc;User=x" becomes "Password = [REDACTED];User=x".
                patterns = new Pattern[] { Pattern.compile("((?:^|[;\\s])" + n + "\\s*=\\s*)([^;\\r\\n]*)", flags) };
                break;
            case PARAMETER:
                // The name follows '?', '&' or white space; the value runs to the next '&' or
                // white space.
                patterns = new Pattern[] { Pattern.compile("((?:^|[?&\\s])" + n + "=)([^&\\s]*)", flags) };
                break;
            case JSON:
                patterns = new Pattern[] {
                    Pattern.compile("(\"" + n + "\"\\s*:\\s*\")((?:[^\"\\\\]|\\\\.)*)", flags),
                    Pattern.compile("(\"" + n + "\"\\s*:\\s*)([^\"\\s,}\\]][^,}\\]\\s]*)", flags) };
                break;
            case XML:
                patterns = new Pattern[] {
                    Pattern.compile("(<(?:[\\w.-]+:)?" + n + "(?:\\s[^>]*)?>)([^<]*)", flags),
                    Pattern.compile("((?:^|\\s)" + n + "\\s*=\\s*\")([^\"]*)", flags) };
                break;
            default:
                // Any other format is read as header lines, Name: value, one per line.
                patterns = new Pattern[] { Pattern.compile("((?:^|[\\r\\n])" + n + "\\s*:\\s*)([^\\r\\n]*)", flags) };
                break;
        }
        this.original = null;
        this.replacement = null;
    }

    /** Replaces every occurrence of original by replacement. */
    public TextTransform(String original, String replacement) {
        this.patterns = null;
        this.original = original;
        this.replacement = replacement == null ? "" : replacement;
    }

    /** The key a redaction is cached under in a {@link ValueTransformer}. */
    public static String makeKey(ContentFormat format, String name) {
        // The name is lower-cased with ROOT, matching the case-insensitive patterns, so names that
        // differ only in case share a key.
        return format + ":" + (name == null ? "" : name.toLowerCase(Locale.ROOT));
    }

    public String apply(String input) {
        if (input == null) {
            return null;
        }
        if (patterns == null) {
            // A null or empty original leaves the input unchanged, rather than putting the
            // replacement between every pair of characters.
            return StringUtil.isNullOrEmpty(original) ? input : input.replace(original, replacement);
        }
        for (Pattern p : patterns) {
            Matcher m = p.matcher(input);
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                String value = m.group(2);
                // An empty value stays empty, so [REDACTED] never marks a spot that had nothing.
                // quoteReplacement keeps any '$' or '\' in the kept text literal.
                m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + (value.isEmpty() ? "" : REDACTED)));
            }
            m.appendTail(out);
            input = out.toString();
        }
        return input;
    }
}
