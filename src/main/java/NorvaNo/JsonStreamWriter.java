package NorvaNo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Writes a JSON response as rows while it streams in: the elements at the repeat element paths
 * (and the sub repeat elements, joined with the values around them) are the rows, each pushed as
 * an item. The element names (path to column name), aggregate names (the JSON of every match) and
 * delimited names (every match joined with commas) give the columns; without any the columns are
 * found from the row (nested members as a.b, arrays as their JSON).
 */
public class JsonStreamWriter extends OutputWriter implements RowHandler
{
  /**
   * The parser of the current response. begin replaces it, so each response starts with a fresh
   * one.
   */
  protected JsonStreamParser parser;
  /** A failure while the text came in, thrown by finish. */
  protected RSBException error;

  public JsonStreamWriter(RSBContext ctx) throws RSBException
  {
    super(ctx);
  }

  protected JsonStreamWriter(RSBContext ctx, boolean doBegin) throws RSBException
  {
    super(ctx, doBegin);
  }

  @Override
  public void initialize(RSBContext ctx) throws RSBException
  {
    loadSettings(ctx);
  }

  @Override
  public void begin() throws RSBException
  {
    // Clears the failure of the previous response. Without this, the new response would be dropped
    // and finish would throw the old failure.
    error = null;
    parser = createParser();
  }

  /** The parser of one response, set up from the settings. */
  protected JsonStreamParser createParser() throws RSBException
  {
    JsonDataParser p = new JsonDataParser(context);
    // Sub repeat elements are row paths too. When there are any, the FLATTENEDDOCUMENTS model
    // joins them with the values around them.
    ArrayList<String> rows = new ArrayList<String>(repeatElementXpaths);
    rows.addAll(subRepeatElements);
    p.setRepeatElements(rows);
    p.setDataModel(subRepeatElements.isEmpty() ? "DOCUMENT" : "FLATTENEDDOCUMENTS");
    // Hashtable.putAll replaces earlier keys. For a path named twice, a delimited name beats an
    // aggregate name, which beats an element name.
    Hashtable map = new Hashtable();
    map.putAll(elementNames);
    map.putAll(aggregateNames);
    map.putAll(delimitedNames);
    p.setElementMap(map);
    // Each entry is pushed, so a delimited column can reach pushRow with several values.
    p.setCollectionMode(CollectionMode.PUSH_EACH_ENTRY);
    p.setHandler(this);
    return p;
  }

  @Override
  public void writeChars(char[] chars, int start, int len) throws Exception
  {
    parser.write(chars, start, len);
  }

  @Override
  public void writeText(String text)
  {
    // After the first failure the rest of the text is dropped, and finish throws that failure.
    if (text == null || error != null)
    {
      return;
    }
    try
    {
      writeChars(text.toCharArray(), 0, text.length());
    }
    catch (Exception e)
    {
      // writeText cannot throw, so the failure is kept until finish.
      error = ExceptionHelper.asRsbExceptionDefault(e);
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
    // A failure is thrown before close, so the parser is then left unclosed.
    if (error != null)
    {
      throw error;
    }
    parser.close();
  }

  @Override
  public void onRow(RSBContext ctx) throws RSBException
  {
    pushRow(ctx, delimitedNames);
  }

  /** The document was one row of its own (no repeat element). */
  @Override
  public void onFinish(RSBContext ctx) throws RSBException
  {
    pushRow(ctx, delimitedNames);
  }

  /**
   * Pushes the row in the context's output item, with the several values of each delimited
   * column joined with commas.
   */
  static void pushRow(RSBContext ctx, Hashtable delimited) throws RSBException
  {
    RSBItem out = ctx.getOutputItem();
    // The values of the map are column names; its keys are paths.
    for (Object n : delimited.values())
    {
      String name = String.valueOf(n);
      int count = out.getAttrCount(name);
      // A single value stays as it is. With values "a", null and "c", a null becomes an empty
      // string, giving "a,,c".
      if (count > 1)
      {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++)
        {
          if (i > 0)
          {
            sb.append(',');
          }
          sb.append(StringUtil.valueOrDefault(out.getAttr(name, i), ""));
        }
        Vector<String> one = new Vector<String>();
        one.add(sb.toString());
        out.setAttrValues(name, one);
      }
    }
    ctx.pushItem();
  }
}
