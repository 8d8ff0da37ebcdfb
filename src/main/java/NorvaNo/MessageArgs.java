package NorvaNo;

/**
 * Arguments of error messages ({0}, {1} ...) that name parts of the driver, so that messages
 * formatted with {@link ExceptionHelper#format(String, Object...)} name them the same way.
 */
final class MessageArgs {
    /** Whose identifiers a case-sensitive connection compares with case: the REST data source's. */
    static final String CASE_SENSITIVE_OBJECTS = ConnectionConfig.DEFAULT_NAME;

    /**
     * No instances; the class holds only constants.
     */
    private MessageArgs() {
    }
}
