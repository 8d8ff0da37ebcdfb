package rssbus;

/**
 * The script language service of a context (<code>getService("language.service")</code>): gives
 * access to the items that scripts declare by name.
 */
public interface RSBLanguageService {

  /** Returns the named script item, or null when the script has no item by that name. */
  RSBItem getItem(String name) throws RSBException;
}
