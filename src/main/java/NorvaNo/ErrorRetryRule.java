package NorvaNo;

import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * One errorretrypath/errorretryvalue pair of a script: when the response value at the path
 * matches, the error is recoverable, with the rule's retry count and wait time (-1 when not
 * given). The match mode "contains" looks for the value inside the response value, "regex"
 * treats it as a regular expression; any other mode compares both whole, ignoring case.
 */
public class ErrorRetryRule {
    private String path;
    private String value;
    /**
     * -1 means "not given"; applyTo then keeps the exception's own value.
     */
    private int maxRetries = -1;
    private int waitTime = -1;
    private String match;

    public void setPath(String path) {
        this.path = path;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public void setMatch(String match) {
        this.match = match;
    }

    /**
     * The response path the rule watches.
     */
    public String getKey() {
        return path;
    }

    /**
     * The retry count.
     */
    public int getStart() {
        return maxRetries;
    }

    /**
     * The wait time in milliseconds.
     */
    public int getEnd() {
        return waitTime;
    }

    public boolean matches(String actual) {
        // A missing response value or a rule without a value never matches.
        if (actual == null || value == null) {
            return false;
        }
        // The mode is trimmed and compared ignoring case, so " Regex " selects regex matching.
        String mode = match == null ? "" : match.trim().toLowerCase(Locale.ROOT);
        if (mode.equals("contains")) {
            return actual.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
        }
        if (mode.equals("regex")) {
            try {
                // find() accepts a match anywhere in the value, and the comparison follows the
                // case of the pattern; a pattern that does not compile counts as no match.
                return Pattern.compile(value).matcher(actual).find();
            } catch (PatternSyntaxException e) {
                return false;
            }
        }
        return actual.equalsIgnoreCase(value);
    }

    /**
     * Sets the exception's retry count and wait time; -1 values leave them unchanged.
     */
    public void applyTo(LegacyException e) {
        // Each value is applied on its own, so a rule may set only the retry count or only the
        // wait time.
        if (maxRetries != -1) {
            e.setStart(maxRetries);
        }
        if (waitTime != -1) {
            e.setEnd(waitTime);
        }
    }
}
