package NorvaNo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Reads the rows of an XML response a page at a time for a {@link RowBatchListener}. The rows
 * are the repeat elements (and, below them, the sub repeat elements, each giving a row with the
 * values of the element around it). The columns are the element map's paths under their names,
 * the aggregate map's paths (the markup of every match), the delimited map's paths (every match,
 * joined with the field delimiter) and the element array map's paths (every match as a value of
 * its own); without any of these the columns are found from the elements (names made of the
 * path, joined with the path delimiter). Element map paths outside the rows (a result code, an
 * error message) are kept apart: {@link #getCapturedValues()}.
 */
public class XmlRowReader extends TextSink
{
    /** Aggregates hold the XML of every match. */
    public static final String DEFAULT_AGGREGATE_FORMAT = "XML";

    private RowBatchListener listener;
    private int pageSize = 1000;
    private boolean useVectorItems = false;
    private String pushPrefix = "";
    private boolean outputPrefix = false;
    private boolean pushRepeatElementOrder = false;
    private boolean pushRowIfMissingSubRepeat = true;
    private Hashtable elementArrayMap = new Hashtable();
    private Hashtable aggregateMap = new Hashtable();
    private String aggregateFormat = DEFAULT_AGGREGATE_FORMAT;
    private Hashtable delimitedMap = new Hashtable();
    private String fieldDelimiter = ",";
    private boolean indexParentNodes = true;
    private ArrayList<String> subRepeatElements = new ArrayList<String>();
    private Hashtable nameMap = new Hashtable();
    private boolean getAllRepeatElementTags = true;
    private boolean readAttributes = true;
    private boolean readNamespaces = false;
    private boolean skipEmpty = false;
    private boolean trackPaths = false;
    private boolean schemaOnly = false;
    private String contentType;
    private boolean stopped = false;
    private final Hashtable<String, Vector<String>> captured = new Hashtable<String, Vector<String>>();
    private ArrayList<RSBItem> page = new ArrayList<RSBItem>();
    private int order;

    public XmlRowReader(RSBContext context)
    {
        super(context);
        setCollectionMode(PUSH_EACH_ENTRY);
    }

    // ------------------------------------------------------------------------------------------
    // Settings

    public void setListener(RowBatchListener listener)
    {
        this.listener = listener;
    }

    /** The number of rows handed over at a time. */
    public void setPageSize(int size)
    {
        // Zero or negative falls back to 1000. With 0, every row would meet the page check on its
        // own.
        this.pageSize = size > 0 ? size : 1000;
    }

    /** Whether the row items are vector items (attributes by position). */
    public void setUseVectorItems(boolean value)
    {
        this.useVectorItems = value;
    }

    /** Put before every column name of the rows. */
    public void setPushPrefix(String prefix)
    {
        this.pushPrefix = prefix == null ? "" : prefix;
    }

    /** Whether the push prefix is written with a ':' after it (a namespace prefix). */
    public void setOutputPrefix(boolean value)
    {
        this.outputPrefix = value;
    }

    /** Whether each row carries its number among the rows (repeatelementorder). */
    public void setPushRepeatElementOrder(boolean value)
    {
        this.pushRepeatElementOrder = value;
    }

    /** Whether an element without sub repeat elements still gives a row (true at first). */
    public void setPushRowIfMissingSubRepeat(boolean value)
    {
        this.pushRowIfMissingSubRepeat = value;
    }

    /** Path to column name; every match is a value of its own. */
    public void setElementArrayMap(Hashtable map)
    {
        this.elementArrayMap = map == null ? new Hashtable() : map;
    }

    /** Path to column name; the column holds the markup of every match. */
    public void setAggregateMap(Hashtable map)
    {
        this.aggregateMap = map == null ? new Hashtable() : map;
    }

    /** XML: aggregates hold the markup; TEXT: the text of every match, joined with CR LF. */
    public void setAggregateFormat(String format)
    {
        // Null or empty falls back to XML; only TEXT (any case) changes how aggregates are written
        // in row().
        this.aggregateFormat = format == null || format.isEmpty() ? DEFAULT_AGGREGATE_FORMAT : format;
    }

    /** Path to column name; every match, joined with the field delimiter. */
    public void setDelimitedMap(Hashtable map)
    {
        this.delimitedMap = map == null ? new Hashtable() : map;
    }

    public void setFieldDelimiter(String delimiter)
    {
        // Null falls back to a comma; an empty delimiter is kept and joins values with nothing
        // between them.
        this.fieldDelimiter = delimiter == null ? "," : delimiter;
    }

    /** Whether found column names of repeating parents carry the parent's number (a.1.b). */
    public void setIndexParentNodes(boolean value)
    {
        this.indexParentNodes = value;
    }

    /** Paths of rows below the repeat elements. */
    public void setSubRepeatElements(ArrayList paths)
    {
        // Blank entries are dropped because under() treats an empty path as covering everything,
        // which would leave nothing captured.
        this.subRepeatElements = new ArrayList<String>();
        if (paths != null)
        {
            for (Object p : paths)
            {
                if (p != null && !p.toString().trim().isEmpty())
                {
                    subRepeatElements.add(p.toString().trim());
                }
            }
        }
    }

    /**
     * The element map (path to column name), the repeat elements, and whether every element at a
     * repeat path is a row (nested ones too).
     */
    public void setRepeatElements(Hashtable map, ArrayList paths, boolean getAll)
    {
        this.nameMap = map == null ? new Hashtable() : map;
        setRepeatElements(paths);
        this.getAllRepeatElementTags = getAll;
    }

    /** Whether attributes become columns when columns are found (true at first). */
    public void setReadAttributes(boolean value)
    {
        this.readAttributes = value;
    }

    /** Whether namespace declarations become columns when columns are found. */
    public void setReadNamespaces(boolean value)
    {
        this.readNamespaces = value;
        setPushAttributes(value);
    }

    /** Whether empty values are left out of the rows. */
    public void setSkipEmpty(boolean value)
    {
        this.skipEmpty = value;
    }

    /** Whether found columns are named by their whole path from the row (true) or by the element. */
    public void setTrackPaths(boolean value)
    {
        this.trackPaths = value;
    }

    /** Whether the rows are read only for their columns (for a schema): every value is kept. */
    public void setSchemaOnly(boolean value)
    {
        this.schemaOnly = value;
    }

    /** The content type of the response; with an accepted content type set, others are refused. */
    public void setContentType(String value)
    {
        this.contentType = value;
    }

    /** The values read at element map paths outside the rows: name to the values found. */
    public Hashtable getCapturedValues()
    {
        return captured;
    }

    /** Same as {@link #getCapturedValues()}. */
    public Hashtable getExtraValues()
    {
        return captured;
    }

    /** No more rows are handed over. */
    public void stop()
    {
        stopped = true;
    }

    // ------------------------------------------------------------------------------------------
    // Reading

    @Override
    protected void parse(String document) throws RSBException
    {
        // The check runs only when both types are set. It is a case-insensitive substring match,
        // so an accepted "text/xml" passes "Text/XML; charset=utf-8".
        if (!StringUtil.isNullOrEmpty(acceptContentType) && !StringUtil.isNullOrEmpty(contentType)
            && !contentType.toLowerCase().contains(acceptContentType.toLowerCase()))
        {
            throw new RSBException("xml", "The response has the content type " + contentType + "; " + acceptContentType + " was expected.");
        }
        Document doc = XmlDocumentHandler.readDocument(document);
        List<String> paths = new ArrayList<String>(repeatElements);
        paths.addAll(subRepeatElements);

        // Paths outside every row are captured, not row columns.
        Hashtable rowMap = new Hashtable();
        for (Object k : nameMap.keySet())
        {
            String path = k.toString();
            String name = String.valueOf(nameMap.get(k));
            // Only absolute paths outside every repeat and sub repeat path are captured. A name is
            // kept only when something matched. A later path with the same name replaces it.
            if (path.startsWith("/") && !under(path, paths))
            {
                Vector<String> values = new Vector<String>();
                for (Node n : XmlDocumentHandler.XmlPath.select(doc, path))
                {
                    values.add(n.getTextContent());
                }
                if (!values.isEmpty())
                {
                    captured.put(name, values);
                }
            }
            else
            {
                rowMap.put(path, name);
            }
        }
        // Order matters: delimited, then element array entries, replace element map entries with
        // the same path.
        Hashtable maps = new Hashtable(rowMap);
        maps.putAll(delimitedMap);
        maps.putAll(elementArrayMap);

        XmlDocumentHandler rows = new XmlDocumentHandler(context);
        rows.setRepeatElements(new ArrayList<String>(paths));
        rows.setGetAllRepeatElementTags(getAllRepeatElementTags);
        // Without sub repeat elements each repeat element is a row; with them, rows are flattened
        // down to the sub repeats.
        rows.setDataModel(subRepeatElements.isEmpty() ? "DOCUMENT" : "FLATTENEDDOCUMENTS");
        rows.setCollectionMode(PUSH_EACH_ENTRY);
        // The configured path delimiter names found columns only when whole paths are tracked;
        // otherwise names are joined with '.'.
        rows.setPathDelimiter(trackPaths ? pathDelimiter : '.');
        rows.setPushAttributes(readNamespaces);
        rows.setElementMaps(maps);
        rows.setAggregates(aggregateMap);
        rows.setReadAttributes(readAttributes);
        rows.setPushRowIfMissingSubRepeat(pushRowIfMissingSubRepeat);
        rows.setAutoPush(false);
        // Reset per document, so repeatelementorder counts from 1 in each response.
        order = 0;
        rows.setRowHandler(new RowHandler()
        {
            @Override
            public void onRow(RSBContext ctx) throws RSBException
            {
                row(ctx.getOutputItem());
            }
        });
        rows.write(document);
        // Flushed before the last page and the column details are taken from the handler.
        rows.flush();
        xpaths.putAll(rows.getXPaths());
        originalNames.putAll(rows.getOriginalNames());
        aggregateColumns.putAll(rows.getAggregateColumns());
        // The page is swapped out before the call, so the listener owns the list it gets. After
        // stop() the remaining rows are not handed over, but onEnd still is.
        if (!page.isEmpty() && !stopped && listener != null)
        {
            ArrayList<RSBItem> last = page;
            page = new ArrayList<RSBItem>();
            listener.onRows(last);
        }
        if (listener != null)
        {
            listener.onEnd(context);
        }
    }

    /**
     * A trailing '/' is ignored, so "/a/b/" covers "/a/b" and "/a/b/c" but not "/a/bc". A bare "/"
     * covers every path.
     */
    private static boolean under(String path, List<String> paths)
    {
        for (String p : paths)
        {
            String b = p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            if (b.isEmpty() || path.equals(b) || path.startsWith(b + "/"))
            {
                return true;
            }
        }
        return false;
    }

    /** Turns the row in the handler's item into an item of its own and hands over full pages. */
    private void row(RSBItem source) throws RSBException
    {
        // Rows after stop() are neither kept nor counted.
        if (stopped)
        {
            return;
        }
        order++;
        RSBItem item = ItemFactory.create();
        item.useVectorItem(useVectorItems);
        // With prefix "ns", a column "id" becomes "ns:id" when outputPrefix is set and "nsid"
        // otherwise.
        String prefix = pushPrefix.isEmpty() ? "" : (outputPrefix ? pushPrefix + ":" : pushPrefix);
        java.util.HashMap keys = source.getKeyIndex();
        for (Object k : keys.keySet())
        {
            String name = k.toString();
            int pos = ((Integer) keys.get(k)).intValue();
            int count = source.getAttrCount(pos);
            if (count == 0)
            {
                continue;
            }
            Vector<String> values = new Vector<String>();
            for (int i = 0; i < count; i++)
            {
                String v = source.getAttr(pos, i);
                // Nulls are always dropped. Empty values are dropped only with skipEmpty, and
                // never for a schema read, so every column still shows up.
                if (v != null && !(skipEmpty && v.isEmpty() && !schemaOnly))
                {
                    values.add(v);
                }
            }
            // A column whose values were all dropped is left out of the row entirely.
            if (values.isEmpty())
            {
                continue;
            }
            // The maps are matched by column name (their values), not by path, and before the
            // prefix is added. Delimited takes precedence over aggregate. For example, "a" and "b"
            // with "," give "a,b".
            if (delimitedMap.containsValue(name))
            {
                item.setAttr(prefix + name, String.join(fieldDelimiter, values));
            }
            else if (aggregateMap.containsValue(name) && "TEXT".equalsIgnoreCase(aggregateFormat))
            {
                StringBuilder sb = new StringBuilder();
                for (String v : values)
                {
                    if (sb.length() > 0)
                    {
                        sb.append("\r\n");
                    }
                    sb.append(stripTags(v));
                }
                item.setAttr(prefix + name, sb.toString());
            }
            else
            {
                item.setAttrValues(prefix + name, values);
            }
        }
        if (pushRepeatElementOrder)
        {
            // This column name never carries the push prefix.
            item.setAttr("repeatelementorder", Integer.toString(order));
        }
        page.add(item);
        // Without a listener, the page is never handed over and keeps every row.
        if (page.size() >= pageSize && listener != null)
        {
            ArrayList<RSBItem> full = page;
            page = new ArrayList<RSBItem>();
            listener.onRows(full);
        }
    }

    private static String stripTags(String markup)
    {
        // This removes anything from '<' to the next '>'. Entities are left as written.
        return markup.replaceAll("<[^>]*>", "");
    }
}
