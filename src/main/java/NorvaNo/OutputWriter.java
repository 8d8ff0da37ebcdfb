/*
 * An abstract base for output writers that keeps path-to-name tables and repeat-element lists,
 * which subclasses use while writing. The lists and tables are filled from a configuration object
 * stored as "OpSettings" in the context, or else from indexed context inputs. The context
 * constructor stores the context, calls the subclass's initialize and then, unless told not to,
 * begin. create chooses a concrete writer for an OutputFormat, and getFormat reports a format for
 * a writer by testing its type.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Hashtable;

import rssbus.RSBContext;
import rssbus.RSBException;

/*=======================================
 *  OUTPUTWRITER
 *=======================================*/
public abstract class OutputWriter
{
  /* ATTRIBUTES */
  protected int nesting;
  /**
   * Each table is keyed by a path input and holds the name input with the same index.
   */
  public Hashtable aggregateNames = new Hashtable();
  public Hashtable elementNames = new Hashtable();
  public Hashtable delimitedNames = new Hashtable();
  /**
   * Both lists keep input order and only grow, so loading settings twice repeats entries.
   */
  public ArrayList<String> repeatElementXpaths = new ArrayList<String>();
  public ArrayList<String> subRepeatElements = new ArrayList<String>();
  public RSBContext context;
  public ErrorResponseParser writerHelper;
  /* OPERATIONS */
  public OutputWriter() {}
  public OutputWriter(RSBContext ctx) throws RSBException {
    this(ctx,true);
  }
  /**
   * Java runs subclass field initializers only after this constructor returns, so initialize and
   * begin see those fields unset.
   */
  public OutputWriter(RSBContext ctx, boolean doBegin) throws RSBException {
    context=ctx;
    initialize(ctx);
    if(doBegin) begin();
  }
  public abstract void writeText(String text);
  public abstract void writeObject(Object obj);
  public abstract void initialize(RSBContext ctx) throws RSBException;
  public abstract void begin() throws RSBException;
  public abstract void writeChars(char[] chars, int start, int len) throws Exception;
  public abstract void finish() throws RSBException;
  public OutputFormat getFormat() {
    // The first matching type test wins, so if one of these classes extends another, the more
    // specific test has to come first. A writer that matches none of them reports RAW.
    if (this instanceof JsonWriter) {
      return OutputFormat.JSON;
    } else if(this instanceof JsonAggregateWriter) {
      return OutputFormat.JSON_STREAM_AGGREGATES;
    } else if(this instanceof JsonIndexedWriter) {
      return OutputFormat.JSON_STREAM_INDEXED;
    } else if(this instanceof JsonStreamWriter) {
      return OutputFormat.JSON_STREAM;
    } else if(this instanceof XmlWriter) {
      return OutputFormat.XML;
    } else if(this instanceof XmlAggregateWriter) {
      return OutputFormat.XML_STREAM_AGGREGATES;
    } else if(this instanceof XmlFlattenWriter) {
      return OutputFormat.XML_STREAM_FLATTEN;
    } else if(this instanceof XmlIndexedWriter) {
      return OutputFormat.XML_STREAM_INDEXED;
    } else if(this instanceof XmlStreamWriter) {
      return OutputFormat.XML_STREAM;
    } else if(this instanceof FileOutputWriter) {
      return OutputFormat.FILEWRITER;
    } else if(this instanceof CsvWriter) {
      return OutputFormat.CSV;
    }
    return OutputFormat.RAW;
  }
  public void loadSettings(RSBContext settings) throws RSBException
  {
    // When the settings object is present, its tables are merged in and the indexed inputs are not
    // read at all.
    HttpRequestConfig inputs = (HttpRequestConfig)settings.getObject("OpSettings");
    if (inputs == null) {
      readInputs(settings);
      return;
    }
    // putAll replaces any value stored under the same key, while the lists below are appended to.
    aggregateNames.putAll(inputs.getAggregateNames());
    elementNames.putAll(inputs.getElementNames());
    repeatElementXpaths.addAll(inputs.getRepeatElementXpaths());
    subRepeatElements.addAll(inputs.getSubRepeatElements());
    delimitedNames.putAll(inputs.getDelimitedNames());
  }
  public static OutputWriter create(OutputFormat format, RSBContext ctx) throws RSBException {
    // A format with no branch here falls through to RawWriter.
    OutputWriter writer;
    if(format==OutputFormat.JSON) {
      writer=new JsonWriter(ctx);
    } else if(format==OutputFormat.JSON_STREAM) {
      writer=new JsonStreamWriter(ctx);
    } else if(format==OutputFormat.JSON_STREAM_AGGREGATES) {
      writer=new JsonAggregateWriter(ctx);
    } else if(format==OutputFormat.JSON_STREAM_INDEXED) {
      writer=new JsonIndexedWriter(ctx);
    } else if(format==OutputFormat.JSON_STREAM_FLATTEN) {
      writer=new JsonFlattenWriter(ctx);
    } else if(format==OutputFormat.XML) {
      writer=new XmlWriter(ctx);
    } else if(format==OutputFormat.XML_STREAM_AGGREGATES) {
      writer=new XmlAggregateWriter(ctx);
    } else if(format==OutputFormat.FILEWRITER) {
      // The file writer takes its path from the "filepath" input, and appends unless the "append"
      // input turns that off, since the default is true.
      writer=new FileOutputWriter(ctx, ctx.getInput("filepath"), StringUtil.toBoolean(ctx.getInput("append"), true));
    } else if(format==OutputFormat.CSV) {
      writer=new CsvWriter(ctx, null);
    } else {
      writer=new RawWriter(ctx);
    }
    return writer;
  }
  public void readInputs(RSBContext ctx) throws RSBException
  {
    // The loop count comes from the name input, and the path at the same index is its key. For
    // example, two aggregatename inputs give keys aggregatepath 0 and 1.
    for (int i = 0; i < ctx.getInputCount("aggregatename"); i++)
      aggregateNames.put(ctx.getInput("aggregatepath",i),ctx.getInput("aggregatename",i));
    for (int i = 0; i < ctx.getInputCount("elementname"); i++)
      elementNames.put(ctx.getInput("elementpath",i),ctx.getInput("elementname",i));
    for (int i = 0; i < ctx.getInputCount("repeatelementxpath"); i++)
      repeatElementXpaths.add(ctx.getInput("repeatelementxpath",i));
    for (int i = 0; i < ctx.getInputCount("subrepeatelement"); i++)
      subRepeatElements.add(ctx.getInput("subrepeatelement",i));
    for (int i = 0; i < ctx.getInputCount("delimitedname"); i++)
      delimitedNames.put(ctx.getInput("delimitedpath",i),ctx.getInput("delimitedname",i));
  }
  
}
