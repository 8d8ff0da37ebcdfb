/*
 * Closeable wrapper around an RSB iterator and its owning parse operation; closing ends the
 * iterator and then drops both references.
 */
package NorvaNo;

import rssbus.RSBIterator;

public class IteratorHolder
  implements Closeable
{
  public RSBIterator iterator = null;
  public XmlParseOperation owner = null;

  public IteratorHolder()
  {
  }

  public IteratorHolder(RSBIterator iterator)
  {
    this.iterator = iterator;
  }
  
  @Override
  public void close()
    throws Exception
  {
    iterator.end();
    iterator = null;
    owner = null;
  }
}
