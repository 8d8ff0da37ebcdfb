package NorvaNo;

/**
 * The messages of the errors that {@link OptionBuilder} raises for an incomplete option.
 */
final class OptionMessages {
    static final String NAME_REQUIRED = "The option must have a name.";
    static final String NAME_OR_LONG_NAME_REQUIRED = "The option must have a name or a long name.";

    private OptionMessages() {
    }
}
