/*
 * Holds one log entry and turns it into text. render writes "[category] " and the text, with
 * placeholders filled by fill and show in the message's culture (or the default locale when it has
 * none), then appends any error's stack trace. withCulture is the only way to change a message; it
 * returns a copy.
 */
package NorvaNo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One message on its way to a log: level, category, text (a pattern with "{0}", "{1}" ...
 * placeholders when arguments are given, or an error) and the culture the arguments are
 * formatted with. Immutable.
 */
public final class LogMessage {
    private final int level;
    private final LogCategory category;
    private final String text;
    private final Object[] args;
    private final Throwable error;
    private final Locale culture;

    LogMessage(int level, LogCategory category, String text, Object[] args, Throwable error, Locale culture) {
        this.level = level;
        // A null category falls back to GENERAL, so render always has a name to put in the
        // brackets.
        this.category = category == null ? LogCategory.GENERAL : category;
        this.text = text;
        this.args = args;
        this.error = error;
        this.culture = culture;
    }

    public Locale getCulture() {
        return culture;
    }

    public LogMessage withCulture(Locale culture) {
        return new LogMessage(level, category, text, args, error, culture);
    }

    /** "[category] text", the arguments formatted with the culture and an error with its stack. */
    String render() {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(category).append("] ");
        if (text != null) {
            if (args != null && args.length > 0) {
                sb.append(fill(text, args, culture == null ? Locale.getDefault() : culture));
            } else {
                sb.append(text);
            }
        }
        if (error != null) {
            // The space only separates text from the stack trace when both are present; an error
            // alone starts right after "] ".
            if (text != null)
                sb.append(' ');
            StringWriter sw = new StringWriter();
            error.printStackTrace(new PrintWriter(sw));
            // trim drops the trailing line break printStackTrace ends with.
            sb.append(sw.toString().trim());
        }
        return sb.toString();
    }

    // Replaces each {n} with argument n; other text, quotes included, is kept as it is.
    private static String fill(String pattern, Object[] args, Locale culture) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int close = c == '{' ? pattern.indexOf('}', i) : -1;
            // At least one character must sit between the braces: for "{}", close is i + 1, so it
            // is copied as plain text. For "{1}" at i = 0, close is 2 and num is "1".
            if (close > i + 1) {
                String num = pattern.substring(i + 1, close);
                if (num.chars().allMatch(Character::isDigit)) {
                    int n = Integer.parseInt(num);
                    // An index past the arguments, such as "{3}" with two arguments, or a
                    // non-digit such as "{x}", falls through and stays in the output unchanged.
                    if (n < args.length) {
                        out.append(show(args[n], culture));
                        i = close + 1;
                        continue;
                    }
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static String show(Object arg, Locale culture) {
        if (arg instanceof Double || arg instanceof Float || arg instanceof java.math.BigDecimal) {
            NumberFormat nf = NumberFormat.getInstance(culture);
            // Grouping is off, so 1234.5 under a German culture shows as "1234,5", not "1.234,5".
            nf.setGroupingUsed(false);
            nf.setMaximumFractionDigits(16);
            return nf.format(arg);
        }
        if (arg instanceof Date)
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, culture).format((Date) arg);
        // Every other value, including null (shown as "null"), goes through String.valueOf.
        return String.valueOf(arg);
    }
}
