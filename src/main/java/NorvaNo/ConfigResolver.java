package NorvaNo;

import java.util.Hashtable;

import rssbus.RSBException;

/**
 * Resolves configuration keys.
 */
public class ConfigResolver implements ConfigurationSource {
  /**
   * The shared ConfigResolver instance.
   */
  public static ConfigResolver instance = new ConfigResolver();

  /**
   * Override values, keyed by default value.
   */
  private Hashtable<String, String> overrides = new Hashtable<String, String>();

  /**
   * ConfigResolver constructor.
   */
  protected ConfigResolver()
  {
  }

  /**
   * Gets the overriding value for a configuration key, if defined. Otherwise gets the default value.
   *
   * @param key The configuration key to check.
   * @param defaultValue The value to return when the configuration key is not overridden.
   *
   * @return The overriding value. Otherwise the default value.
   */
  @Override
  public String resolve(String key, String defaultValue) {
    String value = defaultValue;

    // Only this key is looked up in the overrides, by its default value.
    if (key.equals(ConfigKeys.OVERRIDABLE)) {
      String configValue = overrides.get(defaultValue);
      // An override that is empty or null falls back to the default value.
      if (!StringUtil.isNullOrEmpty(configValue)) {
        value = configValue;
      }
    }

    return value;
  }

  /**
   * Process an exception and return the RsbException that should be thrown.
   *
   * @param t           The exception.
   * @param cat         The {@link ErrorCategory} of the exception.
   * @param defaultCode The default error code for the exception.
   * @param message     The exception message.
   *
   * @return The exception to throw.
   */
  public static RSBException toRsbException(Exception t, ErrorCategory cat, int defaultCode, String message) {
    // Message formatting.
    message = formatMessage(t, message);
    ErrorDetail d = new ErrorDetail(cat, defaultCode, message);

    // An existing RSBException is wrapped with the new detail, while any other exception is
    // converted into one.
    RSBException result = t instanceof RSBException ? ExceptionHelper.wrapException(t, d) : ExceptionHelper.asRsbException(t, d);

    return result;
  }

  /**
   * Format exception messages.
   */
  private static String formatMessage(Exception e, String message) {
    // With no message the description of the exception stands alone, otherwise it follows the
    // message after a space.
    return StringUtil.isNullOrEmpty(message) ? StringUtil.describe(e) : (message + " " + StringUtil.describe(e));
  }
}
