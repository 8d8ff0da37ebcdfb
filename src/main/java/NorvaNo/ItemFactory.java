package NorvaNo;

import rssbus.RSBItem;

/**
 * Makes new, empty, writable items outside of a script context.
 */
public final class ItemFactory
{
  private ItemFactory()
  {
  }

  public static RSBItem create()
  {
    // Each call wraps a fresh AttributeMap, so no two items share attributes.
    return new RsbItemAdapter(new AttributeMap(), true);
  }
}
