package NorvaNo;

import java.util.ArrayList;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Writes a CSV response as rows: every line is an item whose columns are named by the given
 * column names, or (when none are given) by the first line of the text. Values past the named
 * columns are named col{n} (from 1). The delimiter is the fielddelimiter input (a comma at first).
 */
public class CsvWriter extends OutputWriter implements DelimitedParserListener
{
  /**
   * Set only from the constructor; the header row is read from the text only when this is null.
   */
  private String[] columns;
  /**
   * True when names were passed in. Begin keeps those names but clears names read from a header.
   */
  private boolean fixedColumns;
  private DelimitedParser parser;
  private ArrayList<String> row;
  private RSBException error;

  public CsvWriter(RSBContext ctx, String[] columns) throws RSBException
  {
    super(ctx, false);
    this.columns = columns;
    // Caller-given names stay for every run. Without them the first line of each run is the
    // header.
    this.fixedColumns = columns != null;
    begin();
  }

  @Override
  public void initialize(RSBContext ctx) throws RSBException
  {
  }

  @Override
  public void begin() throws RSBException
  {
    String delimiter = StringUtil.valueOrDefault(context.getInput("fielddelimiter"), ",");
    parser = new DelimitedParser(this, delimiter, '"', (char) 0, null);
    row = new ArrayList<String>();
    error = null;
    // Clearing header-read names lets the next run read its own first line as the header.
    if (!fixedColumns)
    {
      columns = null;
    }
  }

  @Override
  public void writeChars(char[] chars, int start, int len) throws Exception
  {
    parser.parse(new String(chars, start, len));
    if (error != null)
    {
      throw error;
    }
  }

  @Override
  public void writeText(String text)
  {
    if (text != null && error == null)
    {
      parser.parse(text);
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
    parser.flush();
    if (error != null)
    {
      throw error;
    }
  }

  @Override
  public void addValue(String value)
  {
    row.add(value);
  }

  @Override
  public void endRow()
  {
    // The row is swapped out before the error check, so the next row starts empty even after a
    // failure.
    ArrayList<String> values = row;
    row = new ArrayList<String>();
    if (error != null)
    {
      return;
    }
    // With no names yet, this row becomes the header and is not pushed as an item.
    if (columns == null)
    {
      columns = values.toArray(new String[0]);
      return;
    }
    try
    {
      // Clears the previous row's attributes so a shorter row does not keep its values.
      context.getOutputItem().clearAttrs("*");
      for (int i = 0; i < values.size(); i++)
      {
        // Example: columns {"id","","name"} and a four-value row give id, col2, name, col4.
        String name = i < columns.length && !StringUtil.isNullOrEmpty(columns[i]) ? columns[i] : "col" + (i + 1);
        context.setOutput(name, values.get(i));
      }
      context.pushItem();
    }
    catch (RSBException e)
    {
      // Kept because listener callbacks cannot throw it. writeChars and finish rethrow it;
      // writeText only stops parsing.
      error = e;
    }
  }
}
