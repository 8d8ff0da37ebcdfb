package NorvaNo;

import java.util.ArrayList;
import java.util.Hashtable;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Writes an XML response as rows: the elements at the repeat element paths (and the sub repeat
 * elements, each giving a row of its own) are the rows, each pushed as an item, read once the
 * text is complete. The element names (path to column name), aggregate names (the markup of
 * every match) and delimited names (every match joined with commas) give the columns; without any
 * the columns are found from the row element (leaf elements and attributes, named a.b).
 */
public class XmlStreamWriter extends OutputWriter implements RowHandler
{
  protected XmlDocumentHandler handler;

  public XmlStreamWriter(RSBContext ctx) throws RSBException
  {
    super(ctx);
  }

  @Override
  public void initialize(RSBContext ctx) throws RSBException
  {
    loadSettings(ctx);
  }

  @Override
  public void begin() throws RSBException
  {
    handler = createHandler();
  }

  /** The reader of one response, set up from the settings. */
  protected XmlDocumentHandler createHandler() throws RSBException
  {
    XmlDocumentHandler h = new XmlDocumentHandler(context);
    ArrayList<String> rows = new ArrayList<String>(repeatElementXpaths);
    rows.addAll(subRepeatElements);
    h.setRepeatElements(rows);
    Hashtable maps = new Hashtable();
    maps.putAll(elementNames);
    maps.putAll(delimitedNames);
    h.setElementMaps(maps);
    h.setAggregates(aggregateNames);
    h.setCollectionMode(TextSink.PUSH_EACH_ENTRY);
    h.setRowHandler(this);
    return h;
  }

  @Override
  public void writeChars(char[] chars, int start, int len) throws Exception
  {
    handler.write(chars, start, len);
  }

  @Override
  public void writeText(String text)
  {
    if (text != null)
    {
      handler.write(text.toCharArray(), 0, text.length());
    }
  }

  /** Writes the text of an object: bytes as UTF-8, characters as they are, else its string form. */
  @Override
  public void writeObject(Object obj)
  {
    writeText(RawWriter.textOf(obj));
  }

  @Override
  public void finish() throws RSBException
  {
    handler.flush();
  }

  @Override
  public void onRow(RSBContext ctx) throws RSBException
  {
    JsonStreamWriter.pushRow(ctx, delimitedNames);
  }
}
