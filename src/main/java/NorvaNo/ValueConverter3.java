package NorvaNo;

/**
 * A cast of a value to the type of a target column, with the settings of the conversion; null
 * stays null.
 */
interface ValueConverter3 {
    Object convert(Object value, CastContext context) throws Exception;
}
