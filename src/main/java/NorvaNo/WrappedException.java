package NorvaNo;

import java.util.Locale;

import rssbus.RSBException;

/**
 * An RSBException built from an ErrorDetail, with an optional Option that marks what kind of
 * failure it is (recoverable, retryable, data, limit ...). Its message and code follow the
 * detail, which later wrapping may extend.
 */
public class WrappedException extends RSBException {

    private ErrorDetail detail;
    private Option option;
    /**
     * True by default, yet isTransient also needs a retry option.
     */
    private boolean retryable = true;

    public WrappedException(ErrorDetail detail) {
        this(detail, null);
    }

    WrappedException(ErrorDetail detail, Throwable cause) {
        // No message or code is passed up: getMessage and getCode are taken from the detail.
        super(null, null, cause);
        // The detail is never null, which getAttribute, getMessage and getCode rely on.
        this.detail = detail != null ? detail : new ErrorDetail((String) null);
    }

    /**
     * Wraps a throwable that is not yet an RSBException: its own detail, merged with the given one.
     */
    public static RSBException wrap(Throwable throwable, ErrorDetail detail) {
        // Without a throwable there is no cause, only the given detail.
        if (throwable == null) {
            return new WrappedException(detail);
        }
        // The throwable's own detail is built first, then the given one is merged into it.
        return withDetail(fromBuilder(throwable, ErrorDetail.builderFor(throwable)), detail);
    }

    /**
     * Merges the detail into the exception's own and returns the same exception.
     */
    public static WrappedException withDetail(WrappedException e, ErrorDetail detail) {
        // Changes the exception in place rather than making a new one.
        e.detail = e.detail.mergedWith(detail);
        return e;
    }

    public static WrappedException fromBuilder(Throwable cause, ErrorDetail.Builder builder) {
        return new WrappedException(builder.build(), cause);
    }

    /**
     * Replaces the option (null removes it) and returns this exception.
     */
    public WrappedException withOption(Option option) {
        this.option = option;
        return this;
    }

    public Option getOption() {
        return option;
    }

    public ErrorDetail getDetail() {
        return detail;
    }

    public String getAttribute(String name) {
        return detail.getAttribute(name);
    }

    /**
     * Marking the exception not retryable also drops any recoverable or retry option it carries.
     */
    public WrappedException setRetryable(boolean retryable) {
        this.retryable = retryable;
        // Setting retryable back to true does not bring the dropped option back.
        if (!retryable && isRetryOption(option)) {
            option = null;
        }
        return this;
    }

    public boolean isRetryable() {
        return retryable;
    }

    /**
     * Transient when it still carries a recoverable or retry option.
     */
    public boolean isTransient() {
        return retryable && isRetryOption(option);
    }

    private static boolean isRetryOption(Option o) {
        // Only these option kinds count as recoverable or retry options.
        return o instanceof RangeOption || o instanceof RetryableOption || o instanceof NumericOption;
    }

    @Override
    public String getMessage() {
        return detail.formatMessage(true);
    }

    /**
     * The "exception.code" attribute, else the category name in lower case.
     */
    @Override
    public String getCode() {
        String code = detail.getAttribute("exception.code");
        // An empty code counts as absent.
        if (code != null && code.length() > 0) {
            return code;
        }
        // Locale.ROOT gives the same lower case under every default locale.
        return detail.getCategory().name().toLowerCase(Locale.ROOT);
    }
}
