package NorvaNo;

import java.util.ArrayList;
import java.util.Hashtable;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Collects the text of a document (a response or a file, given in pieces with
 * {@link #write(String)} or as an {@link Observer}) and, at {@link #flush()}, turns it into rows:
 * each row is put in the context's output item and handed to the row handler (or pushed, when
 * there is no handler and auto push is on). The settings say which elements are rows (repeat
 * elements), which paths become which columns (element maps, aggregates) and how column names
 * are made. Subclasses read the document.
 */
public abstract class TextSink implements Observer
{
    /** Several values of a column in one row are joined with the value delimiter. */
    public static final int DELIMITED = 0;
    /** Several values of a column in one row are kept as separate values of the attribute. */
    public static final int PUSH_EACH_ENTRY = 1;

    protected final RSBContext context;
    /**
     * The text grows with each write until flush or reset clears it.
     */
    protected final StringBuilder text = new StringBuilder();
    protected RowHandler rowHandler;
    protected boolean autoPush = true;

    /** Path to column name. */
    protected Hashtable elementMaps = new Hashtable();
    /** Path to column name, for columns that hold the markup of every match. */
    protected Hashtable aggregates = new Hashtable();
    protected ArrayList<String> repeatElements = new ArrayList<String>();
    protected char pathDelimiter = '.';
    protected boolean pushAttributes = false;
    protected String qualifyColumns = "none";
    protected int dropPrefixCount = 0;
    protected int flattenRowLimit = 0;
    protected String acceptContentType = "";
    protected int collectionMode = DELIMITED;

    /** Original column name to its path, for the columns found. */
    protected final Hashtable<String, String> xpaths = new Hashtable<String, String>();
    /** Column name to original column name. */
    protected final Hashtable<String, String> originalNames = new Hashtable<String, String>();
    /** Original names of the columns that hold markup. */
    protected final Hashtable<String, String> aggregateColumns = new Hashtable<String, String>();
    /** Values read outside the rows under the name their element map gives. */
    protected final Hashtable<String, String> properties = new Hashtable<String, String>();

    protected TextSink(RSBContext context)
    {
        this.context = context;
    }

    public void setRowHandler(RowHandler handler)
    {
        this.rowHandler = handler;
    }

    /** Whether rows are pushed when there is no row handler (true at first). */
    public void setAutoPush(boolean autoPush)
    {
        this.autoPush = autoPush;
    }

    public void setElementMaps(Hashtable maps)
    {
        // A null table becomes an empty one, so lookups need no null checks. A table that is given
        // is kept itself, not copied, so later changes to it are seen.
        this.elementMaps = maps == null ? new Hashtable() : maps;
    }

    public void setAggregates(Hashtable aggregates)
    {
        this.aggregates = aggregates == null ? new Hashtable() : aggregates;
    }

    public void setRepeatElements(ArrayList paths)
    {
        // A fresh list is made each call. Null and blank paths are dropped and the rest trimmed: "
        // item " becomes "item".
        this.repeatElements = new ArrayList<String>();
        if (paths != null)
        {
            for (Object p : paths)
            {
                if (p != null && !p.toString().trim().isEmpty())
                {
                    repeatElements.add(p.toString().trim());
                }
            }
        }
    }

    /** The character that joins the parts of a column name (a.b). */
    public void setPathDelimiter(char delimiter)
    {
        this.pathDelimiter = delimiter;
    }

    /** Whether namespace declarations (xmlns attributes) become columns too. */
    public void setPushAttributes(boolean value)
    {
        this.pushAttributes = value;
    }

    /** none: column names start below the row element; all: they start with its name. */
    public void setQualifyColumns(String value)
    {
        this.qualifyColumns = value == null ? "none" : value;
    }

    /** The number of leading parts cut from column names that have more parts than that. */
    public void setDropPrefixCount(int count)
    {
        // A negative count becomes 0, which cuts nothing.
        this.dropPrefixCount = Math.max(0, count);
    }

    /** The most rows of nested elements joined with one outer element (0 for no limit). */
    public void setFlattenRowLimit(int limit)
    {
        // A negative limit becomes 0, which means no limit.
        this.flattenRowLimit = Math.max(0, limit);
    }

    /** The content type the source must have; empty for any. */
    public void setAcceptContentType(String value)
    {
        this.acceptContentType = value == null ? "" : value;
    }

    /** {@link #DELIMITED} or {@link #PUSH_EACH_ENTRY}. */
    public void setCollectionMode(int mode)
    {
        // The mode is stored as given, without a check against the two constants.
        this.collectionMode = mode;
    }

    /** Original column name to path, for the columns the document gave. */
    public Hashtable getXPaths()
    {
        // This and the next getters hand out the live tables that parsing fills, not copies.
        return xpaths;
    }

    /** Column name to original column name. */
    public Hashtable getOriginalNames()
    {
        return originalNames;
    }

    /** Original names of the columns holding markup (keys), for aggregate columns. */
    public Hashtable getAggregateColumns()
    {
        return aggregateColumns;
    }

    /** A value read outside the rows under a mapped name (resultcodexpath, errormsgxpath ...). */
    public String getProperty(String name)
    {
        return properties.get(name);
    }

    /** Adds text to the document. */
    public void write(String data) throws RSBException
    {
        // Null is ignored, so it adds nothing.
        if (data != null)
        {
            text.append(data);
        }
    }

    @Override
    public void write(char[] chars, int offset, int length)
    {
        // The Observer form; chars, offset and length go straight to StringBuilder.append, which
        // checks the range.
        text.append(chars, offset, length);
    }

    /** The end of the data; the rows are made at {@link #flush()}. */
    @Override
    public void close()
    {
    }

    /** Reads the document collected so far into rows, then forgets its text. */
    public void flush() throws RSBException
    {
        String document = text.toString();
        // The text is cleared before parsing, so a document whose parse fails is not read again at
        // the next flush.
        text.setLength(0);
        // A blank document is not parsed: no rows are made, and the properties of the last
        // document stay.
        if (!document.trim().isEmpty())
        {
            parse(document);
        }
    }

    /** Forgets the text collected and the values of the last document. */
    public void reset()
    {
        text.setLength(0);
        // Only the text and the properties are cleared; xpaths, originalNames and aggregateColumns
        // keep what earlier documents gave.
        properties.clear();
    }

    /** Reads one whole document and hands over its rows. */
    protected abstract void parse(String document) throws RSBException;

    /** Hands over the row that is in the context's output item. */
    protected void emitRow() throws RSBException
    {
        // A row handler takes precedence over auto push. With neither, the row is only left in the
        // output item.
        if (rowHandler != null)
        {
            rowHandler.onRow(context);
        }
        else if (autoPush)
        {
            context.pushItem();
        }
    }
}
