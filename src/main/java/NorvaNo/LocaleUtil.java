package NorvaNo;

import java.util.Locale;

import rssbus.RSBException;

/**
 * Turns a culture name such as "de-DE" or "en_US" into a Locale.
 */
public class LocaleUtil
{
  /**
   * Null or empty gives null; a name that is no language tag is refused.
   */
  public static Locale toLocale(String culture) throws RSBException {
    if (culture == null || culture.trim().length() == 0) return null;
    // Underscores become hyphens, so "en_US" is read as the tag "en-US".
    Locale locale = Locale.forLanguageTag(culture.trim().replace('_', '-'));
    // forLanguageTag drops ill-formed subtags instead of throwing, so an empty language is the
    // only sign of a bad name.
    if (locale.getLanguage().length() == 0)
      throw new RSBException("rsb:culture", "Invalid culture name [" + culture + "].");
    return locale;
  }
}
