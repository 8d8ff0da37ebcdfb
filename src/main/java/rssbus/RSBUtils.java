package rssbus;

/**
 * Conversions of script input values, which are always strings.
 */
public final class RSBUtils {

  private RSBUtils() {
  }

  /**
   * "true", "yes", "on" and "1" (any case, spaces around ignored) are true; anything else,
   * null and "" included, is false.
   */
  public static boolean getAsBool(String value) {
    if (value == null) {
      return false;
    }
    String v = value.trim();
    return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes")
        || v.equalsIgnoreCase("on") || v.equals("1");
  }

  /**
   * Reads a whole number; null or "" is 0. A value that is not a number throws.
   */
  public static long getAsLong(String value) throws RSBException {
    if (value == null || value.trim().isEmpty()) {
      return 0;
    }
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      throw new RSBException("rsb:value", "The value '" + value + "' is not a valid integer.", e);
    }
  }
}
