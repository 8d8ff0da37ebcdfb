package NorvaNo;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import rssbus.RSBException;

/**
 * What went wrong: a category, a numeric code (error class in the high 16 bits, sub-code in the
 * low 16 bits, so 327683 is class 5, sub-code 3), a message and named attributes such as
 * "exception.code", "exception.sqlstate" or a hint. Messages given with a format have their
 * {0}, {1} ... placeholders replaced by the arguments.
 */
public class ErrorDetail {

    /** Attribute holding a hint that is shown with the message, or in its place when there is none. */
    public static final String HINT = "exception.hint";

    private final ErrorCategory category;
    private final int code;
    private final String message;
    /**
     * Insertion order is kept; every instance gets its own map.
     */
    private final Map<String, String> attributes;

    public ErrorDetail(String message) {
        // No category reads as CORE; code 0 means none.
        this(null, 0, message);
    }

    public ErrorDetail(int code, String message) {
        this(null, code, message);
    }

    public ErrorDetail(ErrorCategory category, String message) {
        this(category, 0, message);
    }

    public ErrorDetail(ErrorCategory category, int code, String message) {
        this(category, code, message, new LinkedHashMap<String, String>());
    }

    /**
     * Takes the map as is, so callers pass a fresh one and no two details share attributes.
     */
    private ErrorDetail(ErrorCategory category, int code, String message, Map<String, String> attributes) {
        this.category = category;
        this.code = code;
        this.message = message;
        this.attributes = attributes;
    }

    /**
     * Starts a builder from a throwable: a wrapped exception gives its whole detail; any other
     * throwable gives its message (or its name when it has none), an RSBException also its code
     * as "exception.code" and an SQLException its state as "exception.server_sqlstate".
     */
    public static Builder builderFor(Throwable throwable) {
        Builder b = new Builder();
        // Null gives an empty builder.
        if (throwable == null) {
            return b;
        }
        if (throwable instanceof WrappedException) {
            ErrorDetail d = ((WrappedException) throwable).getDetail();
            b.category = d.category;
            b.code = d.code;
            b.message = d.message;
            // Copied into the builder's own map, so later properties leave the wrapped detail
            // unchanged.
            b.attributes.putAll(d.attributes);
            return b;
        }
        String text = throwable.getMessage();
        // With a null message toString gives the class name, as "java.io.IOException".
        b.message = isEmpty(text) ? throwable.toString() : text;
        if (throwable instanceof RSBException) {
            // property drops a null or empty code, so the attribute is then absent.
            b.property("exception.code", ((RSBException) throwable).getCode());
        }
        if (throwable instanceof SQLException) {
            b.property("exception.server_sqlstate", ((SQLException) throwable).getSQLState());
        }
        return b;
    }

    /**
     * Starts a builder whose message is the format with its placeholders replaced by the arguments.
     */
    public static Builder fromMessage(String format, Object... args) {
        return new Builder().formatMessage(format, args);
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * The message as given, without the hint; may be null.
     */
    public String getDetailMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    /**
     * The low 16 bits of the code.
     */
    public int getSubCode() {
        // For example 327683 & 0xFFFF is 3.
        return code & 0xFFFF;
    }

    /**
     * The text to show. A hint stands in for a missing message, and is appended to a message
     * when withHint is set; with neither, the code is shown.
     */
    public String formatMessage(boolean withHint) {
        String hint = getAttribute(HINT);
        if (isEmpty(message)) {
            if (!isEmpty(hint)) {
                return hint;
            }
            // With neither message nor hint, code 327683 gives "Error code 327683."; code 0 gives
            // "".
            return code != 0 ? "Error code " + code + "." : "";
        }
        if (withHint && !isEmpty(hint)) {
            return message + " " + hint;
        }
        return message;
    }

    ErrorCategory getCategory() {
        return category == null ? ErrorCategory.CORE : category;
    }

    /**
     * A copy where the newer detail's category, non-zero code, non-empty message and attributes
     * replace these.
     */
    ErrorDetail mergedWith(ErrorDetail newer) {
        if (newer == null) {
            return this;
        }
        // On equal names the newer value wins; this detail's order comes first, new names follow.
        Map<String, String> merged = new LinkedHashMap<String, String>(attributes);
        merged.putAll(newer.attributes);
        // Neither detail is changed.
        return new ErrorDetail(
                newer.category != null ? newer.category : category,
                newer.code != 0 ? newer.code : code,
                !isEmpty(newer.message) ? newer.message : message,
                merged);
    }

    /**
     * Replaces each {n} whose n indexes an argument by that argument; other braces stay as
     * they are, so quotes and unknown placeholders pass through unchanged.
     */
    static String substitute(String format, Object[] args) {
        // Nothing to substitute: the format is returned as is, null included.
        if (format == null || args == null || args.length == 0) {
            return format;
        }
        StringBuilder sb = new StringBuilder(format.length() + 16);
        int i = 0;
        while (i < format.length()) {
            char c = format.charAt(i);
            if (c == '{') {
                // "{}" and an unclosed "{" stay literal text.
                int close = format.indexOf('}', i + 1);
                if (close > i + 1) {
                    String index = format.substring(i + 1, close);
                    // At most five digits, so parseInt cannot overflow: "{99999}" parses,
                    // "{123456}" stays literal.
                    if (index.chars().allMatch(Character::isDigit) && index.length() < 6) {
                        int n = Integer.parseInt(index);
                        // An index past the arguments stays as written: with one argument "{1}" is
                        // kept.
                        if (n < args.length) {
                            // A null argument prints as "null"; "{0} of {1}" with "a" and "b"
                            // gives "a of b".
                            sb.append(String.valueOf(args[n]));
                            i = close + 1;
                            continue;
                        }
                    }
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Builds an ErrorDetail step by step.
     */
    public static class Builder {
        private ErrorCategory category;
        private int code;
        private String message;
        private final Map<String, String> attributes = new LinkedHashMap<String, String>();

        public Builder() {
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder formatMessage(String format, Object... args) {
            this.message = substitute(format, args);
            return this;
        }

        /**
         * Like formatMessage(format, args), after the source had the chance to replace the format.
         */
        public Builder formatMessage(ConfigurationSource source, String format, Object... args) {
            // A null source keeps the format as given.
            String resolved = source == null ? format : source.resolve(ConfigKeys.CACHE_KEY, format);
            return formatMessage(resolved, args);
        }

        public Builder category(ErrorCategory category) {
            this.category = category;
            return this;
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        /**
         * A null or empty value leaves the attribute unset.
         */
        public Builder property(String name, String value) {
            if (!isEmpty(value)) {
                attributes.put(name, value);
            }
            return this;
        }

        public ErrorDetail build() {
            // Copied, so later property calls on the builder leave built details unchanged.
            return new ErrorDetail(category, code, message, new LinkedHashMap<String, String>(attributes));
        }
    }
}
