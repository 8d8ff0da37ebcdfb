/*
 * Builds, wraps, classifies and inspects the exceptions of the library. Factory methods turn an
 * ErrorDetail and an optional cause into a WrappedException through wrapException, and most tag it
 * with one Option subtype that marks its category. The is- and as- methods read that tag back
 * through findCause, while other RSBException subclasses are judged by their class instead.
 * Further helpers pull codes and messages from either form and map a detail's code to a
 * SqlException.
 */
package NorvaNo;

import rssbus.RSBException;

public class ExceptionHelper {

    /**
     * Takes the first non-empty code from the detail's "exception.code" attribute, then the same
     * attribute of a wrapped throwable, then RSBException.getCode, which a WrappedException with
     * an empty attribute also reaches; when all are empty, defaultIfEmpty is given "".
     */
    public static String errorCode(ErrorDetail errorDetail, Throwable throwable) {
        String errorCode = null;
        if (errorDetail != null) {
            errorCode = errorDetail.getAttribute("exception.code");
        }
        if (StringUtil.isEmpty(errorCode) && (throwable instanceof WrappedException)) {
            WrappedException errorDetail2 = (WrappedException) throwable;
            errorCode = errorDetail2.getAttribute("exception.code");
        }
        if (StringUtil.isEmpty(errorCode) && (throwable instanceof RSBException)) {
            RSBException accessException = (RSBException) throwable;
            errorCode = accessException.getCode();
        }
        return StringUtil.defaultIfEmpty(errorCode, "");
    }

    /**
     * The detail's message is preferred; a null detail or throwable is skipped, and an empty
     * result goes through defaultIfEmpty with "".
     */
    public static String errorMessage(ErrorDetail errorDetail, Throwable throwable) {
        String message = null;
        if (errorDetail != null) {
            message = errorDetail.getDetailMessage();
        }
        if (StringUtil.isEmpty(message) && throwable != null) {
            message = StringUtil.getMessage(throwable);
        }
        return StringUtil.defaultIfEmpty(message, "");
    }

    public static SqlException toSqlException(ErrorDetail d, Exception cause) {
        int errorCode = d.getCode();
        int subErrorCode = d.getSubCode();
        // A zero sub-code falls back to the main code, so code 327683 with sub-code 0 reports
        // 327683 as the vendor code.
        if (subErrorCode == 0) subErrorCode = errorCode;
        String sqlState;
        int type;
        // Codes map to fixed SQLSTATEs and type numbers: for example invalidArgument's 327683
        // gives "08001" with type 1, and missingToken's 196612 gives "42506" with type 2.
        switch (d.getCode()) {
            case 131073:
                sqlState = "08001";
                type = 7;
                break;
            case 65539:
            case 196612:
            case 196613:
            case 262147:
                sqlState = "42506";
                type = 2;
                break;
            // 393218 reports "07007" whenever required columns are listed, else the detail's own
            // sqlstate; with neither, no SqlException is made and null is returned.
            case 393218:
                String reqCols = d.getAttribute("exception.required_columns");
                type = 8;
                if (!StringUtil.isEmpty(reqCols)) {
                    sqlState = "07007";
                } else {
                    sqlState = d.getAttribute("exception.sqlstate");
                    if (StringUtil.isEmpty(sqlState)) {
                        return null;
                    }
                }
                break;
            case 196609:
            case 196610:
            case 196611:
            case 196614:
            case 327683:
                sqlState = "08001";
                type = 1;
                break;
            // Other codes use the detail's sqlstate with type 10, then the server sqlstate with
            // type 9, and return null when both are empty.
            default:
                sqlState = d.getAttribute("exception.sqlstate");
                type = 10;
                if (StringUtil.isEmpty(sqlState)) {
                    sqlState = d.getAttribute("exception.server_sqlstate");
                    type = 9;
                }
                if (StringUtil.isEmpty(sqlState)) {
                    return null;
                }
        }

        String messageRaw = d.formatMessage(false);
        return new SqlException(type, sqlState, subErrorCode, messageRaw);
    }

    /**
     * Adds no Option, unlike newPlainException, which goes through newExceptionWithInfoAndCause
     * and gets a RangeOption.
     */
    public static WrappedException newException(ErrorDetail detail) {
        return new WrappedException(detail);
    }

    /**
     * newPlainException, newExceptionWithCause and newExceptionWithInfo are shorthands that pass
     * null for the arguments they lack.
     */
    public static WrappedException newPlainException(ErrorDetail detail) {
        return newExceptionWithInfoAndCause(detail, null, null);
    }

    public static WrappedException newExceptionWithCause(ErrorDetail detail, Exception cause) {
        return newExceptionWithInfoAndCause(detail, null, cause);
    }

    public static WrappedException newExceptionWithInfo(ErrorDetail detail, ErrorRetryRule info) {
        return newExceptionWithInfoAndCause(detail, info, null);
    }

    /**
     * Every exception built here carries a RangeOption, so isRecoverableError and getPrimaryCode
     * see it; a retry rule then copies its start and end into that option unless either is -1.
     */
    public static WrappedException newExceptionWithInfoAndCause(ErrorDetail detail, ErrorRetryRule info, Exception cause) {
        WrappedException e = wrapException(cause, detail);
        e = e.withOption(new RangeOption());
        if (info != null) {
            applyInfo(e, info);
        }
        return e;
    }

    /**
     * Tags with RetryableOption, which isRetryableError and asRetryable detect.
     */
    public static WrappedException newRecoverableException(ErrorDetail errorDetail, Exception throwable) {
        return wrapException(throwable, errorDetail).withOption(new RetryableOption());
    }

    /**
     * Tags with NumericOption, which isInterruptedError and asInterrupted detect.
     */
    public static WrappedException newRetryException(ErrorDetail errorDetail, Exception cause) {
        return wrapException(cause, errorDetail).withOption(new NumericOption());
    }

    public static WrappedException newInterruptException(ErrorDetail errorDetail, Exception throwable) {
        return wrapException(throwable, errorDetail).withOption(new TextOption());
    }

    public static WrappedException newDataExceptionDefault(ErrorDetail d) {
        return newDataException(d, null);
    }

    /**
     * Tags with FlagOption, which isDataError and getKeyNotFoundError detect.
     */
    public static WrappedException newDataException(ErrorDetail d, Exception cause) {
        return wrapException(cause, d).withOption(new FlagOption());
    }

    public static WrappedException newUncategorizedException(ErrorDetail d, Exception cause) {
        return wrapException(cause, d);
    }

    /**
     * Tags with LimitOption, which isLimitError and asLimit detect.
     */
    public static WrappedException newLimitException(ErrorDetail d, Exception cause) {
        return wrapException(cause, d).withOption(new LimitOption());
    }

    public static WrappedException newExceptionCopy(ErrorDetail d) {
        return newException(d);
    }

    /**
     * An RSBException passes through unchanged and keeps its own details; anything else is wrapped
     * with d.
     */
    public static RSBException asRsbException(Throwable throwable, ErrorDetail d) {
        if (throwable instanceof RSBException) {
            return (RSBException) throwable;
        }
        return WrappedException.wrap(throwable, d);
    }

    /**
     * The detail is built from the throwable alone, or with a category in
     * asRsbExceptionWithCategory, and is only used when the throwable is not already an
     * RSBException.
     */
    public static RSBException asRsbExceptionDefault(Throwable throwable) {
        return asRsbException(
                throwable,
                ErrorDetail.builderFor(throwable).build());
    }

    public static RSBException asRsbExceptionWithCategory(Throwable throwable, ErrorCategory errorCategory) {
        return asRsbException(
                throwable,
                ErrorDetail.builderFor(throwable)
                        .category(errorCategory)
                        .build());
    }

    /**
     * The message comes from errorMessage with no detail, so it is the RSBException's own message
     * text.
     */
    public static RuntimeException toRuntimeException(RSBException e) {
        return new RuntimeException(errorMessage((ErrorDetail) null, (Throwable) e), e);
    }

    /**
     * Never returns normally; the declared type lets callers write throw throwError(...).
     */
    public static WrappedException throwError(String message) throws WrappedException {
        throw newException(new ErrorDetail.Builder().message(message).build());
    }

    /**
     * An existing WrappedException gets the detail through withDetail; any other throwable is
     * first wrapped with a detail built from itself and then given this detail; null yields a
     * fresh exception from the detail alone.
     */
    public static WrappedException wrapException(Throwable throwable, ErrorDetail detail) {
        if (throwable instanceof WrappedException) {
            return WrappedException.withDetail((WrappedException) throwable, detail);
        }
        if (throwable != null) {
            WrappedException wrappedException = WrappedException.fromBuilder(throwable, ErrorDetail.builderFor(throwable));
            return WrappedException.withDetail(wrappedException, detail);
        }
        return new WrappedException(detail);
    }

    /**
     * A WrappedException matches only when its Option is an instance of p, and never when p is
     * null; any other throwable is tested against class q, or, with tryCast, handed to
     * StringUtil.cast and the result cast to RSBException.
     */
    public static RSBException findCause(Throwable throwable, Class p, Class q, boolean tryCast) {
        if (throwable instanceof WrappedException) {
            if (p == null) {
                return null;
            }
            WrappedException wrappedException = (WrappedException) throwable;
            Option o = wrappedException.getOption();
            return p.isInstance(o) ? wrappedException : null;
        }
        if (tryCast) {
            return (RSBException) StringUtil.cast(throwable, q);
        }
        return q.isInstance(throwable) ? (RSBException) throwable : null;
    }

    /**
     * Recoverable here means tagged with RangeOption, which every exception from
     * newExceptionWithInfoAndCause and its shorthands carries, or being a LegacyException.
     */
    public static boolean isRecoverableError(Exception e) {
        RSBException match = findCause(e, RangeOption.class, LegacyException.class, false);
        return match != null;
    }

    public static boolean isRetryableError(Exception e) {
        RSBException match = findCause(e, RetryableOption.class, BaseFailure.class, false);
        return match != null;
    }

    public static boolean isInterruptedError(Exception e) {
        RSBException match = findCause(e, NumericOption.class, NumericFailure.class, false);
        return match != null;
    }

    public static boolean isDataError(Exception e) {
        RSBException match = findCause(e, FlagOption.class, FlagFailure.class, false);
        return match != null;
    }

    /**
     * A wrapper answers through its own isTransient flag; other exceptions count only when they
     * are GenericFailure instances, because the null option class keeps findCause from matching
     * wrappers.
     */
    public static boolean isTransientError(Exception e) {
        if (e instanceof WrappedException) {
            WrappedException wrappedException = (WrappedException) e;
            return wrappedException.isTransient();
        }

        RSBException match = findCause(e, null, GenericFailure.class, false);
        return match != null;
    }

    public static boolean isLimitError(Exception e) {
        RSBException match = findCause(e, LimitOption.class, DefaultFailure.class, false);
        return match != null;
    }

    /**
     * The as- methods return the matching exception itself instead of a boolean, and try a cast
     * through StringUtil.cast for exceptions that are not wrappers.
     */
    public static RSBException asRecoverable(Exception e) {
        return findCause(e, RangeOption.class, LegacyException.class, true);
    }

    public static RSBException asRetryable(Exception e) {
        return findCause(e, RetryableOption.class, BaseFailure.class, true);
    }

    public static RSBException asInterrupted(Exception e) {
        return findCause(e, NumericOption.class, NumericFailure.class, true);
    }

    public static RSBException asLimit(Exception e) {
        return findCause(e, LimitOption.class, DefaultFailure.class, true);
    }

    /**
     * Reads the start of a wrapper's RangeOption or a LegacyException's start; any other
     * exception, including a wrapper without a RangeOption, gives -1.
     */
    public static int getPrimaryCode(RSBException e) {
        if (e instanceof WrappedException) {
            WrappedException wrappedException = (WrappedException) e;
            Option option = wrappedException.getOption();
            if (option instanceof RangeOption) {
                RangeOption detail3 = (RangeOption) option;
                return detail3.start;
            }
            return -1;
        }
        if (e instanceof LegacyException) {
            LegacyException legacyException = (LegacyException) e;
            return legacyException.getStart();
        }
        return -1;
    }

    /**
     * Same rule as getPrimaryCode, applied to the end value.
     */
    public static int getSecondaryCode(RSBException e) {
        if (e instanceof WrappedException) {
            WrappedException wrappedException = (WrappedException) e;
            Option option = wrappedException.getOption();
            if (option instanceof RangeOption) {
                RangeOption detail3 = (RangeOption) option;
                return detail3.end;
            }
            return -1;
        }
        if (e instanceof LegacyException) {
            LegacyException legacyException = (LegacyException) e;
            return legacyException.getEnd();
        }
        return -1;
    }

    /**
     * Does nothing for a wrapper without a RangeOption or for other exception types.
     */
    public static void setSecondaryCode(RSBException e, int value) {
        if (e instanceof WrappedException) {
            WrappedException wrappedException = (WrappedException) e;
            Option option = wrappedException.getOption();
            if (option instanceof RangeOption) {
                RangeOption detail3 = (RangeOption) option;
                detail3.end = value;
                return;
            }
            return;
        }
        if (e instanceof LegacyException) {
            LegacyException legacyException = (LegacyException) e;
            legacyException.setEnd(value);
        }
    }

    /**
     * A start or end of -1 leaves the current value; for a LegacyException the rule applies
     * itself, and any other exception is left unchanged.
     */
    public static void applyInfo(RSBException e, ErrorRetryRule info) {
        if (e instanceof WrappedException && ((WrappedException) e).getOption() instanceof RangeOption) {
            RangeOption range = (RangeOption) ((WrappedException) e).getOption();
            range.mapping = info;
            if (info.getEnd() != -1) {
                range.end = info.getEnd();
            }
            if (info.getStart() != -1) {
                range.start = info.getStart();
            }
        } else if (e instanceof LegacyException) {
            info.applyTo((LegacyException) e);
        }
    }

    /**
     * A wrapper is returned as the same object after withOption(null) is called when its option is
     * of the given type; any other exception is replaced by a new plain RSBException built from
     * its code and message.
     */
    public static RSBException stripCategory(RSBException e, Class type) {
        if (e instanceof WrappedException) {
            WrappedException wrappedException = (WrappedException) e;
            Option option = wrappedException.getOption();
            if (type.isInstance(option)) {
                wrappedException.withOption((Option) null);
            }
            return wrappedException;
        }
        return new RSBException(e.getCode(), e.getMessage());
    }

    public static RSBException stripExceptionCategory(RSBException e) {
        return stripCategory(e, RangeOption.class);
    }

    public static RSBException stripNumericCategory(RSBException e) {
        return stripCategory(e, NumericOption.class);
    }

    /**
     * Wrappers report only their "exception.code" attribute, without the fallback to getCode that
     * errorCode has.
     */
    public static String getErrorCode(RSBException ex) {
        if (ex instanceof WrappedException) {
            WrappedException wrapped = (WrappedException) ex;
            return wrapped.getAttribute("exception.code");
        }
        return ex.getCode();
    }

    /**
     * Replaces each {n} in the format by the n-th argument; other text, quotes included, stays.
     */
    public static String format(String format, Object... args) {
        return ErrorDetail.substitute(format, args);
    }

    /**
     * The create overloads all build the message with ErrorDetail.fromMessage and differ only in
     * setting a category or a numeric code.
     */
    public static WrappedException create(String format, Object... args) {
        return newException(ErrorDetail.fromMessage(format, args).build());
    }

    public static WrappedException create(ErrorCategory category, String format, Object... args) {
        return newException(ErrorDetail.fromMessage(format, args).category(category).build());
    }

    public static WrappedException create(int code, String format, Object... args) {
        return newException(ErrorDetail.fromMessage(format, args).code(code).build());
    }

    /**
     * An error known only by its code.
     */
    public static WrappedException create(int code) {
        return newException(new ErrorDetail(code, null));
    }

    /**
     * A missing or invalid setting or argument, with code 327683.
     */
    public static WrappedException invalidArgument(String format, Object... args) {
        return newException(ErrorDetail.fromMessage(format, args).code(327683).build());
    }

    /**
     * Code 196612 maps to SQLSTATE "42506" in toSqlException.
     */
    public static WrappedException missingToken() {
        return newException(new ErrorDetail(ErrorCategory.OAUTH, 196612, "No OAuth access token is available."));
    }

    public static WrappedException unsupported() {
        return newException(new ErrorDetail("Not supported."));
    }

    /**
     * A plain RSBException whose code names its source, for example a formatter.
     */
    public static RSBException sourceException(String source, String format, Object... args) {
        return new RSBException(source, format(format, args));
    }

    /**
     * Wraps the throwable with the formatted message in place of its own.
     */
    public static WrappedException wrapWithMessage(Throwable throwable, String format, Object... args) {
        return wrapException(throwable, ErrorDetail.fromMessage(format, args).build());
    }

    /**
     * Returns the exception when it was marked not retryable, else null.
     */
    public static RSBException asNonRetryable(Exception e) {
        if (e instanceof WrappedException && !((WrappedException) e).isRetryable()) {
            return (WrappedException) e;
        }
        return null;
    }

    /**
     * A key that does not exist is reported as a data error; returns it, or null for any other error.
     */
    public static RSBException getKeyNotFoundError(Exception e) {
        return findCause(e, FlagOption.class, FlagFailure.class, false);
    }

    /**
     * A 404 failure saying that the path was not found, with the original failure, if any, as cause.
     */
    public static RequestFailedException notFound(String path, Exception cause) {
        return new RequestFailedException(new ErrorDetail.Builder()
                .category(ErrorCategory.DATA_SOURCE)
                .formatMessage("The resource {0} could not be found.", path)
                .property("exception.code", "404")
                .build(), cause);
    }
}
