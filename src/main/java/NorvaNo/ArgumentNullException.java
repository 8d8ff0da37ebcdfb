package NorvaNo;

/**
 * A required argument was null.
 */
public class ArgumentNullException extends IllegalArgumentException
{
    public ArgumentNullException(String parameterName)
    {
        // This exception is unchecked, so handlers of IllegalArgumentException also catch it.
        super("The argument '" + parameterName + "' must not be null.");
    }
}
