package NorvaNo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A regular expression that is matched against whole texts.
 */
public class Regex {
    private final Pattern pattern;

    public Regex(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    /** Whether the whole text matches. */
    public boolean matches(String text) {
        // matches() needs the whole text to match, not just a part of it; null never matches.
        return text != null && pattern.matcher(text).matches();
    }

    /** The match of the whole text (its groups), or null when it does not match. */
    public Matcher match(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = pattern.matcher(text);
        // The matcher is returned only after a full match succeeded, so its groups can be read at
        // once.
        return m.matches() ? m : null;
    }
}
