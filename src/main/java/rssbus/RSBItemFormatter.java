package rssbus;

/**
 * A formatter applied to a whole item (as in <code>[item.*]</code>) rather than to one attribute.
 */
public interface RSBItemFormatter {

  /** Describes the formatter as an info block. */
  String info();

  /** Formats all attributes of the item, using the given flags. */
  String formatItem(RSBItem item, String[] flags) throws RSBException;
}
