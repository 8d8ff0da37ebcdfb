package NorvaNo;

import rssbus.RSBException;

/**
 * Checks of method arguments that fail with an RSBException naming the argument.
 */
public final class ArgumentValidator {
    private ArgumentValidator() {
    }

    /** Throws "The argument 'name' cannot be null." when the value is null. */
    public static void notNull(Object value, String name) throws RSBException {
        if (value == null) {
            // The argument's name, not its value, fills {0} in the message.
            throw ExceptionHelper.invalidArgument("The argument '{0}' cannot be null.", name);
        }
    }
}
