package NorvaNo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Reads XML written as a table (the XMLTABLE format): the rows are the elements at the rows
 * path, the values of a row are the nodes at the column value path below it, and the column
 * names come from the column name path, either below each row (each value names itself, as
 * &lt;field name="id"&gt;1&lt;/field&gt;) or once for the document (a header list, matched to
 * the values by position). The row column map renames columns; element maps and result paths
 * add values read from the document. The data can come as text or as bytes (UTF-8).
 */
public class XmlTableHandler implements Stream
{
    private final RSBContext context;
    private final StringBuilder text = new StringBuilder();
    private RowHandler rowHandler;
    private boolean autoPush = true;
    private Hashtable elementMaps = new Hashtable();
    private String qualifyColumns = "none";
    private int dropPrefixCount = 0;
    private int flattenRowLimit = 0;
    private int collectionMode = TextSink.DELIMITED;
    private final Hashtable<String, String> properties = new Hashtable<String, String>();
    private String rowsPath = "";
    private String columnNamePath = "";
    private String columnValuePath = "";
    private Hashtable rowColumnMap = new Hashtable();
    private Hashtable resultPaths = new Hashtable();
    private boolean flattenArrays = false;
    private final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    private final LinkedHashMap<String, Integer> positions = new LinkedHashMap<String, Integer>();

    public XmlTableHandler(RSBContext context)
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

    /** Paths read from the document (outside the rows) to the column they fill in every row. */
    public void setElementMaps(Hashtable maps)
    {
        this.elementMaps = maps == null ? new Hashtable() : maps;
    }

    /** none: column names as the document gives them; all: with the row element's name before. */
    public void setQualifyColumns(String value)
    {
        this.qualifyColumns = value == null ? "none" : value;
    }

    /** The number of leading dotted parts cut from column names that have more parts. */
    public void setDropPrefixCount(int count)
    {
        this.dropPrefixCount = Math.max(0, count);
    }

    /** The most rows read from one document (0 for no limit). */
    public void setFlattenRowLimit(int limit)
    {
        this.flattenRowLimit = Math.max(0, limit);
    }

    /** {@link TextSink#DELIMITED} or {@link TextSink#PUSH_EACH_ENTRY}. */
    public void setCollectionMode(int mode)
    {
        this.collectionMode = mode;
    }

    /** A value read at a result path (resultcodexpath, errormsgxpath ...). */
    public String getProperty(String name)
    {
        return properties.get(name);
    }

    /** Adds text to the document. */
    public void write(String data)
    {
        if (data != null)
        {
            text.append(data);
        }
    }

    public void setRowsPath(String path)
    {
        this.rowsPath = path == null ? "" : path.trim();
    }

    public void setColumnNamePath(String path)
    {
        this.columnNamePath = path == null ? "" : path.trim();
    }

    public void setColumnValuePath(String path)
    {
        this.columnValuePath = path == null ? "" : path.trim();
    }

    /** Column name (as the document gives it) to the name the row uses. */
    public void setRowColumnMap(Hashtable map)
    {
        this.rowColumnMap = map == null ? new Hashtable() : map;
    }

    /** Paths of the result code, success code and error message, to the name they are kept under. */
    public void setResultPaths(Hashtable paths)
    {
        this.resultPaths = paths == null ? new Hashtable() : paths;
    }

    /** Whether several values of one column in a row are kept apart (true) or joined. */
    public void setFlattenArrays(boolean value)
    {
        this.flattenArrays = value;
    }

    /** Starts a new read: the text, bytes and values of an earlier document are dropped. */
    public void start()
    {
        reset();
    }

    /** Forgets the text and bytes collected and the values of the last document. */
    public void reset()
    {
        text.setLength(0);
        bytes.reset();
        properties.clear();
    }

    // ------------------------------------------------------------------------------------------
    // The bytes of the document

    @Override
    public boolean canSeek()
    {
        return false;
    }

    @Override
    public void seek(long offset, DataContext origin) throws IOException
    {
        throw new IOException("The XML table reader cannot seek.");
    }

    @Override
    public int read(byte[] buffer)
    {
        return -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int count)
    {
        return -1;
    }

    @Override
    public void write(byte[] data)
    {
        bytes.write(data, 0, data.length);
    }

    @Override
    public void write(byte[] data, int offset, int count)
    {
        bytes.write(data, offset, count);
    }

    /**
     * Reads the document collected so far into rows.
     *
     * @throws IOException when the document is not well-formed XML or a row cannot be handed
     *     over; the cause is the RSBException.
     */
    @Override
    public void flush() throws IOException
    {
        if (bytes.size() > 0)
        {
            text.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            bytes.reset();
        }
        String document = text.toString();
        text.setLength(0);
        if (document.trim().isEmpty())
        {
            return;
        }
        try
        {
            parse(document);
        }
        catch (RSBException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Nothing to give back: the data is kept in memory. */
    @Override
    public void close()
    {
    }

    // ------------------------------------------------------------------------------------------
    // Reading

    private void parse(String document) throws RSBException
    {
        Document doc = XmlDocumentHandler.readDocument(document);
        XmlDocumentHandler values = new XmlDocumentHandler(context);
        properties.clear();
        for (Object k : resultPaths.keySet())
        {
            List<Node> found = XmlDocumentHandler.XmlPath.select(doc, k.toString());
            if (!found.isEmpty())
            {
                properties.put(String.valueOf(resultPaths.get(k)), values.text(found.get(0)));
            }
        }
        LinkedHashMap<String, Object> outer = new LinkedHashMap<String, Object>();
        for (Object k : elementMaps.keySet())
        {
            List<Node> found = XmlDocumentHandler.XmlPath.select(doc, k.toString());
            outer.put(String.valueOf(elementMaps.get(k)), found.isEmpty() ? null : values.text(found.get(0)));
        }
        String rows = rowsPath.isEmpty() ? "/*/*" : rowsPath;
        List<Node> rowNodes = XmlDocumentHandler.XmlPath.select(doc, rows);
        boolean namesPerRow = !columnNamePath.startsWith("/") || columnNamePath.startsWith(base(rows) + "/");
        List<String> header = new ArrayList<String>();
        if (!namesPerRow)
        {
            for (Node n : XmlDocumentHandler.XmlPath.select(doc, columnNamePath))
            {
                header.add(values.text(n));
            }
        }
        int count = 0;
        for (Node row : rowNodes)
        {
            if (flattenRowLimit > 0 && count >= flattenRowLimit)
            {
                break;
            }
            LinkedHashMap<String, Object> cells = new LinkedHashMap<String, Object>(outer);
            List<Node> valueNodes = XmlDocumentHandler.XmlPath.select(row, relative(columnValuePath, rows, "*"));
            List<String> names = header;
            if (namesPerRow)
            {
                names = new ArrayList<String>();
                String namePath = relative(columnNamePath, rows, "");
                if (namePath.isEmpty())
                {
                    for (Node v : valueNodes)
                    {
                        names.add(v.getNodeName());
                    }
                }
                else
                {
                    for (Node n : XmlDocumentHandler.XmlPath.select(row, namePath))
                    {
                        names.add(values.text(n));
                    }
                }
            }
            for (int i = 0; i < valueNodes.size(); i++)
            {
                String name = i < names.size() && names.get(i) != null && !names.get(i).isEmpty() ? names.get(i) : "Col" + i;
                Object mapped = rowColumnMap.get(name);
                if (mapped == null)
                {
                    mapped = rowColumnMap.get(name.toLowerCase());
                }
                if (mapped != null)
                {
                    name = mapped.toString();
                }
                String value = values.text(valueNodes.get(i));
                Object before = cells.get(name);
                if (before == null || !cells.containsKey(name))
                {
                    cells.put(name, value);
                }
                else if (flattenArrays || collectionMode == TextSink.PUSH_EACH_ENTRY)
                {
                    Vector<Object> v = before instanceof Vector ? (Vector<Object>) before : new Vector<Object>();
                    if (!(before instanceof Vector))
                    {
                        v.add(before);
                    }
                    v.add(value);
                    cells.put(name, v);
                }
                else
                {
                    cells.put(name, before + "," + value);
                }
            }
            put(qualify(cells, row));
            if (rowHandler != null)
            {
                rowHandler.onRow(context);
            }
            else if (autoPush)
            {
                context.pushItem();
            }
            count++;
        }
    }

    /** Applies QualifyColumns (all: row element name first) and DropPrefixCount to the names. */
    private LinkedHashMap<String, Object> qualify(LinkedHashMap<String, Object> cells, Node row)
    {
        if (!"all".equalsIgnoreCase(qualifyColumns) && dropPrefixCount == 0)
        {
            return cells;
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : cells.entrySet())
        {
            String n = e.getKey();
            if ("all".equalsIgnoreCase(qualifyColumns))
            {
                n = row.getNodeName() + "." + n;
            }
            String[] parts = n.split("\\.");
            if (dropPrefixCount > 0 && parts.length > dropPrefixCount)
            {
                n = String.join(".", java.util.Arrays.copyOfRange(parts, dropPrefixCount, parts.length));
            }
            out.put(n, e.getValue());
        }
        return out;
    }

    private static String base(String path)
    {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /** A path made relative to the rows path; the default when it is empty. */
    private static String relative(String path, String rows, String defaultPath)
    {
        if (path == null || path.isEmpty())
        {
            return defaultPath;
        }
        String b = base(rows);
        if (path.startsWith(b + "/"))
        {
            return path.substring(b.length() + 1);
        }
        return path;
    }

    private void put(LinkedHashMap<String, Object> values) throws RSBException
    {
        for (String n : values.keySet())
        {
            if (!positions.containsKey(n))
            {
                positions.put(n, positions.size());
            }
        }
        Vector<Object> cells = new Vector<Object>();
        for (int i = 0; i < positions.size(); i++)
        {
            cells.add(null);
        }
        for (Map.Entry<String, Object> e : values.entrySet())
        {
            cells.set(positions.get(e.getKey()), e.getValue());
        }
        RSBItem out = context.getOutputItem();
        out.clearAttrs("*");
        out.useVectorItem(true);
        out.setKeyIndex(new HashMap<String, Integer>(positions));
        out.setValues(cells);
    }
}
