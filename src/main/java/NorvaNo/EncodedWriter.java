package NorvaNo;

import rssbus.RSBException;

/**
 * Replays a cached feed (the file form of {@link CacheUtil}) into a context as its text arrives:
 * the first line becomes the context's current item, each later line is pushed as an item.
 */
class EncodedWriter
{
  private final ContextBuilder context;
  private final StringBuilder pending = new StringBuilder();
  private boolean first = true;

  EncodedWriter(ContextBuilder context)
  {
    this.context = context;
  }

  /** Takes the next piece of the text; every line it completes is replayed. */
  void write(String text) throws RSBException
  {
    pending.append(text);
    int nl;
    // Only whole lines are replayed; text after the last newline waits in pending for the next
    // write.
    while ((nl = pending.indexOf("\n")) >= 0)
    {
      String line = pending.substring(0, nl);
      pending.delete(0, nl + 1);
      AttributeMap item = CacheUtil.decode(line);
      // Only the first line ever goes to the current item; every later line is written as an item.
      if (first)
      {
        first = false;
        context.getCurrentItem().copyFrom(item, false);
      }
      else
      {
        context.writeItem(item);
      }
    }
  }
}
