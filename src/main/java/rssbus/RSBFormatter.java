package rssbus;

/**
 * A value formatter, as in <code>[attr | name(params)]</code>: it turns the values of an attribute
 * into one string.
 */
public interface RSBFormatter {

  /** Describes the formatter, its parameters and its result as an info block. */
  String info();

  /**
   * Formats the values of the attribute (one entry per value) using the formatter parameters.
   */
  String format(String[] values, String[] params) throws RSBException;
}
