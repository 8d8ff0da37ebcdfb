package NorvaNo;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Turns an XML document into rows. The rows are the elements that the repeat elements select
 * (paths such as /library/book, with * for any element, // for any depth, [n] for the n-th
 * match); without repeat elements the document is one row.
 *
 * <p>With element maps (path to column name) and aggregates, each row carries the mapped paths:
 * a path below the row element is read from the row, a path below an outer repeat element from
 * that element, any other absolute path from the document. Without maps the columns are found:
 * the attributes and the leaf elements below the row element, named by their path from the row
 * (title, price.currency, publisher.name); an element that repeats inside any row becomes, in
 * every row, one column holding the markup of every occurrence (an aggregate).
 *
 * <p>Data models: DOCUMENT gives one row per selected element; FLATTENEDDOCUMENTS gives one row
 * per innermost selected element, with the columns of the selected elements around it (an outer
 * element without inner ones still gives a row); RELATIONAL gives the innermost elements only,
 * with a generated key column (the element's number, from 1) and a column with the number of the
 * element of the parent table path.
 *
 * <p>A document that is not well-formed XML gives an error that names the line and column.
 */
public class XmlDocumentHandler extends TextSink
{
    private static final String DOCUMENT = "DOCUMENT";
    private static final String FLATTENED = "FLATTENEDDOCUMENTS";
    private static final String RELATIONAL = "RELATIONAL";

    private String dataModel = DOCUMENT;
    private boolean pushKeyColumn = true;
    private String keyColumnName = "_id";
    private String keyColumnTableDelimiter = ":";
    private String prefixColumns = "NONE";
    private String columnPrefixDelimiter = ":";
    private String parentTablePath = "";
    private int flattenArrays = 0;
    private boolean flattenObjects = true;
    private boolean xpathOutputPrefix = false;
    private boolean getAllRepeatElementTags = false;
    private boolean identifyAggregates = false;
    private String valueDelimiter = ",";
    private boolean pushOuterValueRow = false;
    private boolean selfClosingTagsAsEmpty = false;
    private boolean strictMode = false;
    private boolean readAttributes = true;
    private boolean pushRowIfMissingInner = true;
    private Hashtable excludedColumnPaths = new Hashtable();
    private Hashtable<String, Integer> savedIndexes = new Hashtable<String, Integer>();

    private final ArrayList<String> keyColumns = new ArrayList<String>();
    private final ArrayList<String> referenceColumns = new ArrayList<String>();
    /** The elements the repeat elements select in the document being read. */
    private final IdentityHashMap<Node, Boolean> repeatNodes = new IdentityHashMap<Node, Boolean>();
    /** The number (from 1) of each selected element among those of its repeat element. */
    private final Map<String, IdentityHashMap<Node, Integer>> numbers = new HashMap<String, IdentityHashMap<Node, Integer>>();
    /** Column names and their positions in the row items, the same for every row. */
    private final LinkedHashMap<String, Integer> positions = new LinkedHashMap<String, Integer>();
    /** The paths of the elements that repeat inside some parent: they repeat in every row. */
    private final HashSet<String> repeatingPaths = new HashSet<String>();

    public XmlDocumentHandler(RSBContext context)
    {
        super(context);
    }

    // ------------------------------------------------------------------------------------------
    // Settings

    /** DOCUMENT (default), FLATTENEDDOCUMENTS or RELATIONAL. */
    public void setDataModel(String model)
    {
        // Upper-cased, so "relational" works too; parse handles any other name as DOCUMENT.
        this.dataModel = (model == null || model.trim().isEmpty()) ? DOCUMENT : model.trim().toUpperCase();
    }

    /** Whether the RELATIONAL model adds its key and reference columns (true at first). */
    public void setPushKeyColumn(boolean value)
    {
        this.pushKeyColumn = value;
    }

    /** The name of the generated key column (_id at first). */
    public void setKeyColumnName(String name)
    {
        // null or "" restores _id.
        this.keyColumnName = (name == null || name.isEmpty()) ? "_id" : name;
    }

    /** Put between the table name and the number in key values when not empty (table:1). */
    public void setKeyColumnTableDelimiter(String value)
    {
        this.keyColumnTableDelimiter = value == null ? "" : value;
    }

    /** NONE drops namespace prefixes from column names; any other value keeps them. */
    public void setPrefixColumns(String value)
    {
        this.prefixColumns = value == null ? "NONE" : value;
    }

    /** The text put between a kept namespace prefix and the name (:). */
    public void setColumnPrefixDelimiter(String value)
    {
        this.columnPrefixDelimiter = value == null ? ":" : value;
    }

    /** The repeat element of the parent table, for the reference column of RELATIONAL rows. */
    public void setParentTablePath(String path)
    {
        this.parentTablePath = path == null ? "" : path.trim();
    }

    /** Repeating elements inside a row also give their first n occurrences as columns (a.1 ...). */
    public void setFlattenArrays(int count)
    {
        // Negative counts act as 0.
        this.flattenArrays = Math.max(0, count);
    }

    /** Whether elements with children give columns for their children (true) or their markup. */
    public void setFlattenObjects(boolean value)
    {
        this.flattenObjects = value;
    }

    /** Whether found column paths are absolute (true) or relative to the row element. */
    public void setXPathOutputPrefix(boolean value)
    {
        this.xpathOutputPrefix = value;
    }

    /** Whether every element matching a repeat element is a row, nested ones included. */
    public void setGetAllRepeatElementTags(boolean value)
    {
        this.getAllRepeatElementTags = value;
    }

    /** Whether found columns of elements that repeat in any row are made aggregates in all rows. */
    public void setIdentifyAggregates(boolean value)
    {
        this.identifyAggregates = value;
    }

    /** Joins several values of one column (comma at first). */
    public void setValueDelimiter(String value)
    {
        this.valueDelimiter = value == null ? "," : value;
    }

    /** Whether a row is pushed for the values outside the rows when the document has no rows. */
    public void setPushOuterValueRow(boolean value)
    {
        this.pushOuterValueRow = value;
    }

    /** Whether an empty element (&lt;a/&gt;) has the value "" (true) or none. */
    public void setSelfClosingTagsAsEmpty(boolean value)
    {
        this.selfClosingTagsAsEmpty = value;
    }

    /** Whether a mapped path that matches nothing in a document is an error. */
    public void setStrictMode(boolean value)
    {
        this.strictMode = value;
    }

    /** Whether attributes become columns when columns are found (true at first). */
    public void setReadAttributes(boolean value)
    {
        this.readAttributes = value;
    }

    /** Whether an outer element without inner selected elements is a row (FLATTENEDDOCUMENTS). */
    public void setPushRowIfMissingSubRepeat(boolean value)
    {
        this.pushRowIfMissingInner = value;
    }

    /** Absolute paths (keys) whose elements give no columns. */
    public void setExcludedColumnPaths(Hashtable paths)
    {
        this.excludedColumnPaths = paths == null ? new Hashtable() : paths;
    }

    /** The numbers of the elements seen at each repeat element on earlier pages. */
    public void setSavedIndexes(Hashtable indexes)
    {
        // A new table is made: Integer values are copied under their keys as strings, and all
        // other values are dropped.
        this.savedIndexes = new Hashtable<String, Integer>();
        if (indexes != null)
        {
            for (Object k : indexes.keySet())
            {
                Object v = indexes.get(k);
                if (v instanceof Integer)
                {
                    savedIndexes.put(k.toString(), (Integer) v);
                }
            }
        }
    }

    public Hashtable getSavedIndexes()
    {
        // The live table; parse adds each page's counts to it.
        return savedIndexes;
    }

    /** The generated key columns (RELATIONAL). */
    public List<String> getKeyColumns()
    {
        return keyColumns;
    }

    /** The columns that hold the number of the parent element (RELATIONAL). */
    public List<String> getReferenceColumns()
    {
        return referenceColumns;
    }

    // ------------------------------------------------------------------------------------------
    // Reading

    @Override
    protected void parse(String document) throws RSBException
    {
        Document doc = readDocument(document);
        List<String> paths = new ArrayList<String>(repeatElements);
        if (paths.isEmpty())
        {
            // "/" selects the document node, so a document without repeat elements is a single
            // row.
            paths.add("/");
        }
        boolean mapped = !elementMaps.isEmpty() || !aggregates.isEmpty();

        // The nodes each repeat element selects.
        LinkedHashMap<String, List<Node>> selected = new LinkedHashMap<String, List<Node>>();
        for (String p : paths)
        {
            selected.put(p, XmlPath.select(doc, p));
        }
        capture(doc, paths);
        if (strictMode)
        {
            for (Object k : elementMaps.keySet())
            {
                String path = k.toString();
                // A relative mapped path counts as found when it matches at any depth. Strict mode
                // checks element maps only, not aggregates.
                if (XmlPath.select(doc, path.startsWith("/") ? path : "//" + path).isEmpty())
                {
                    throw new RSBException("xml", "The mapped path " + path + " matches nothing in the XML document.");
                }
            }
        }
        repeatingPaths.clear();
        // This must run before any column is found, since children() reads repeatingPaths. It and
        // the two maps below are rebuilt for each document, so nothing carries over between pages.
        findRepeating(doc);
        repeatNodes.clear();
        numbers.clear();
        // An element selected by several repeat elements gets a number in each of their maps.
        // repeatNodes must be complete before nestedInOther and children() use it below.
        for (Map.Entry<String, List<Node>> e : selected.entrySet())
        {
            IdentityHashMap<Node, Integer> numbered = new IdentityHashMap<Node, Integer>();
            int i = 0;
            for (Node n : e.getValue())
            {
                repeatNodes.put(n, Boolean.TRUE);
                numbered.put(n, ++i);
            }
            numbers.put(e.getKey(), numbered);
        }

        List<Object[]> rows = new ArrayList<Object[]>();
        if (dataModel.equals(FLATTENED) || dataModel.equals(RELATIONAL))
        {
            collectNested(doc, paths, selected, rows);
        }
        else
        {
            for (String p : paths)
            {
                for (Node n : selected.get(p))
                {
                    // In DOCUMENT, an element inside any other selected element is not a row of
                    // its own unless getAllRepeatElementTags is set. This holds whether the other
                    // element belongs to its own repeat element or another one. Its content stays
                    // in the outer row's columns, because children() only skips nested selected
                    // elements in the other models.
                    if (!getAllRepeatElementTags && nestedInOther(n, p, selected))
                    {
                        continue;
                    }
                    rows.add(new Object[] { p, n, new ArrayList<Object[]>() });
                }
            }
        }

        int pushed = 0;
        for (Object[] row : rows)
        {
            String path = (String) row[0];
            Node node = (Node) row[1];
            @SuppressWarnings("unchecked")
            List<Object[]> outer = (List<Object[]>) row[2];
            LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
            if (mapped)
            {
                mappedValues(doc, path, node, outer, paths, values);
            }
            else
            {
                // Outer elements are read before the row element, outermost first. add() keeps the
                // first value of a name, so an outer column wins over a same-named column of the
                // row.
                for (Object[] o : outer)
                {
                    foundValues((String) o[0], (Node) o[1], true, values);
                }
                if (node != null)
                {
                    foundValues(path, node, false, values);
                }
            }
            if (dataModel.equals(RELATIONAL) && pushKeyColumn && node != null)
            {
                keyValues(path, node, selected, values);
            }
            put(values);
            emitRow();
            pushed++;
        }
        // With no rows at all, one row of mapped values can still be pushed. Without a row
        // element, relative paths give nothing. Values come only from paths outside the repeat
        // elements, or, in DOCUMENT, from paths read from the whole document.
        if (pushed == 0 && pushOuterValueRow && mapped)
        {
            LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
            mappedValues(doc, null, null, new ArrayList<Object[]>(), paths, values);
            if (!values.isEmpty())
            {
                put(values);
                emitRow();
            }
        }
        // Numbers go on from here on the next page.
        for (String p : paths)
        {
            // Example: three books on the first page leave 3 here, so keyValues numbers the first
            // book of the next page 4.
            int before = savedIndexes.containsKey(p) ? savedIndexes.get(p) : 0;
            savedIndexes.put(p, before + selected.get(p).size());
        }
    }

    /** Parses the text; an error names the line and column where the text stops being XML. */
    static Document readDocument(String document) throws RSBException
    {
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Not namespace aware: names keep their prefix as written (dc:title), and xmlns
            // declarations are ordinary attributes. This is why name(), matches() and attributes()
            // handle the colon and xmlns themselves.
            f.setNamespaceAware(false);
            f.setExpandEntityReferences(false);
            // Every JAXP factory must support this feature, so it is set directly; the features
            // below depend on the parser and may be unknown to it.
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            trySet(f, "http://xml.org/sax/features/external-general-entities", false);
            trySet(f, "http://xml.org/sax/features/external-parameter-entities", false);
            trySet(f, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder b = f.newDocumentBuilder();
            // Only fatal errors stop the parse; warnings and recoverable errors are dropped.
            // Rethrowing keeps the SAXParseException, so the catch below can give its line and
            // column.
            b.setErrorHandler(new ErrorHandler()
            {
                public void warning(SAXParseException e)
                {
                }

                public void error(SAXParseException e)
                {
                }

                public void fatalError(SAXParseException e) throws SAXParseException
                {
                    throw e;
                }
            });
            String text = document;
            // A StringReader passes a leading byte order mark through as an ordinary character,
            // which the parser would reject before the root element.
            if (!text.isEmpty() && text.charAt(0) == '\uFEFF')
            {
                text = text.substring(1);
            }
            // A text of white space only goes to the parser unchanged, and the parser reports it
            // as an error.
            return b.parse(new InputSource(new StringReader(text.trim().isEmpty() ? text : stripLeadingSpace(text))));
        }
        catch (SAXParseException e)
        {
            throw new RSBException("xml", "The XML document is not well formed: line " + e.getLineNumber() + ", column "
                + e.getColumnNumber() + ": " + e.getMessage(), e);
        }
        catch (Exception e)
        {
            throw new RSBException("xml", "The XML document could not be read: " + e.getMessage(), e);
        }
    }

    /** A declaration must start the text; white space before it is dropped (lines are kept). */
    private static String stripLeadingSpace(String text)
    {
        int i = 0;
        while (i < text.length() && Character.isWhitespace(text.charAt(i)))
        {
            i++;
        }
        // Only white space before an XML declaration is dropped, because the declaration must be
        // the very first text. White space before a root element is allowed and stays.
        if (i > 0 && text.startsWith("<?xml", i))
        {
            return text.substring(i);
        }
        return text;
    }

    private static void trySet(DocumentBuilderFactory f, String feature, boolean value)
    {
        try
        {
            // A factory that does not know a feature throws; the parse then goes on without that
            // feature.
            f.setFeature(feature, value);
        }
        catch (Exception ignored)
        {
            // the parser does not know the feature
        }
    }

    /** Values of element maps that lie outside every repeat element, for getProperty. */
    private void capture(Document doc, List<String> paths)
    {
        properties.clear();
        for (Object k : elementMaps.keySet())
        {
            String path = k.toString();
            String name = String.valueOf(elementMaps.get(k));
            // With no repeat elements, the path "/" owns every absolute path, so nothing is
            // captured then. Only the first match of a path is kept.
            if (path.startsWith("/") && ownerPath(path, paths) == null)
            {
                List<Node> found = XmlPath.select(doc, path);
                if (!found.isEmpty())
                {
                    properties.put(name, text(found.get(0)));
                }
            }
        }
    }

    private boolean nestedInOther(Node n, String path, Map<String, List<Node>> selected)
    {
        for (Node a = n.getParentNode(); a != null; a = a.getParentNode())
        {
            if (repeatNodes.containsKey(a))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Rows of the nested models: each innermost selected element with the selected elements
     * around it; an outer element with no inner ones is a row of its own (FLATTENEDDOCUMENTS).
     */
    private void collectNested(Document doc, List<String> paths, Map<String, List<Node>> selected, List<Object[]> rows)
    {
        IdentityHashMap<Node, String> pathOf = new IdentityHashMap<Node, String>();
        for (Map.Entry<String, List<Node>> e : selected.entrySet())
        {
            for (Node n : e.getValue())
            {
                // A node selected by several repeat elements keeps the first of them, in the order
                // of the repeat elements.
                if (!pathOf.containsKey(n))
                {
                    pathOf.put(n, e.getKey());
                }
            }
        }
        IdentityHashMap<Node, Integer> inner = new IdentityHashMap<Node, Integer>();
        List<Node> ordered = new ArrayList<Node>();
        collectInOrder(doc, pathOf, ordered);
        // Counts, for every selected element, the selected elements anywhere below it. An element
        // with any is an outer element and gives no row of its own.
        for (Node n : ordered)
        {
            for (Node a = n.getParentNode(); a != null; a = a.getParentNode())
            {
                if (pathOf.containsKey(a))
                {
                    inner.put(a, inner.containsKey(a) ? inner.get(a) + 1 : 1);
                }
            }
        }
        IdentityHashMap<Node, Integer> used = new IdentityHashMap<Node, Integer>();
        for (Node n : ordered)
        {
            if (inner.containsKey(n))
            {
                continue;
            }
            // With pushRowIfMissingInner off, outside RELATIONAL, an outer element without inner
            // selected elements is dropped. Elements of an innermost repeat path still give rows.
            if (!pushRowIfMissingInner && !dataModel.equals(RELATIONAL) && !isInnermostPath(pathOf.get(n), paths))
            {
                continue;
            }
            List<Object[]> outer = new ArrayList<Object[]>();
            boolean overLimit = false;
            for (Node a = n.getParentNode(); a != null; a = a.getParentNode())
            {
                if (pathOf.containsKey(a))
                {
                    // Each outer element goes to the front, so the list runs from the outermost to
                    // the nearest.
                    outer.add(0, new Object[] { pathOf.get(a), a });
                    // Counts the rows each outer element has been part of, dropped rows included.
                    // With flattenRowLimit 2, the third and later books under one library give no
                    // row.
                    int count = used.containsKey(a) ? used.get(a) + 1 : 1;
                    used.put(a, count);
                    if (flattenRowLimit > 0 && count > flattenRowLimit)
                    {
                        overLimit = true;
                    }
                }
            }
            if (overLimit)
            {
                continue;
            }
            if (dataModel.equals(RELATIONAL))
            {
                // RELATIONAL rows carry only their own columns; their link to the parent is the
                // reference column from keyValues.
                outer.clear();
            }
            rows.add(new Object[] { pathOf.get(n), n, outer });
        }
    }

    /** True when no other repeat element lies below the path. */
    private static boolean isInnermostPath(String path, List<String> paths)
    {
        // Example: with /library and /library/book, /library is not innermost and /library/book
        // is.
        String b = base(path);
        for (String p : paths)
        {
            if (!p.equals(path) && p.startsWith(b + "/"))
            {
                return false;
            }
        }
        return true;
    }

    private static void collectInOrder(Node n, Map<Node, String> pathOf, List<Node> out)
    {
        if (pathOf.containsKey(n))
        {
            out.add(n);
        }
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (c.getNodeType() == Node.ELEMENT_NODE)
            {
                collectInOrder(c, pathOf, out);
            }
        }
    }

    /** The repeat element a path lies below (the longest one), or null. */
    private static String ownerPath(String path, List<String> paths)
    {
        String best = null;
        for (String p : paths)
        {
            String base = p.equals("/") ? "" : (p.endsWith("/") ? p.substring(0, p.length() - 1) : p);
            // Adding "/" stops /library/book from owning /library/bookshelf. The longest owning
            // base wins, so /library/book/title belongs to /library/book, not /library. Trailing
            // slashes are ignored, and "/" owns every absolute path as "".
            if ((path.startsWith(base + "/") || path.equals(base)) && (best == null || base.length() > best.length()))
            {
                best = p.equals("/") ? "" : base;
            }
        }
        return best;
    }

    private void mappedValues(Document doc, String rowPath, Node row, List<Object[]> outer, List<String> paths,
                              LinkedHashMap<String, Object> values)
    {
        for (Object k : elementMaps.keySet())
        {
            String path = k.toString();
            String name = String.valueOf(elementMaps.get(k));
            List<Node> found = resolve(doc, path, rowPath, row, outer, paths);
            if (found == null)
            {
                continue;
            }
            if (found.isEmpty())
            {
                // A path with no match puts null only when the name has no value yet, so it leaves
                // a value from another path mapped to the same name in place.
                if (!values.containsKey(name))
                {
                    values.put(name, null);
                }
                continue;
            }
            if (found.size() == 1)
            {
                values.put(name, text(found.get(0)));
            }
            else if (collectionMode == PUSH_EACH_ENTRY)
            {
                Vector<String> v = new Vector<String>();
                for (Node n : found)
                {
                    v.add(text(n));
                }
                values.put(name, v);
            }
            else
            {
                StringBuilder sb = new StringBuilder();
                for (Node n : found)
                {
                    if (sb.length() > 0)
                    {
                        sb.append(valueDelimiter);
                    }
                    sb.append(text(n));
                }
                values.put(name, sb.toString());
            }
        }
        for (Object k : aggregates.keySet())
        {
            String path = k.toString();
            String name = String.valueOf(aggregates.get(k));
            List<Node> found = resolve(doc, path, rowPath, row, outer, paths);
            if (found == null)
            {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            for (Node n : found)
            {
                // Aggregate markup is concatenated with no separator; no match gives null rather
                // than "".
                sb.append(markup(n));
            }
            values.put(name, found.isEmpty() ? null : sb.toString());
        }
    }

    /**
     * The nodes a mapped path gives for a row: relative to the row, to the outer element whose
     * repeat element the path lies below, or to the document. Null when the path belongs to a
     * repeat element that is not part of this row.
     */
    private List<Node> resolve(Document doc, String path, String rowPath, Node row, List<Object[]> outer, List<String> paths)
    {
        if (!path.startsWith("/"))
        {
            // A relative mapped path is read from the row element and gives nothing when there is
            // none.
            return row == null ? new ArrayList<Node>() : XmlPath.select(row, path);
        }
        String owner = ownerPath(path, paths);
        if (owner == null)
        {
            return XmlPath.select(doc, path);
        }
        // The path belongs to this row's own repeat element, so it is read relative to the row:
        // /library/book/title is read from a book as title.
        if (row != null && base(rowPath).equals(owner))
        {
            return XmlPath.select(row, relative(path, owner));
        }
        for (Object[] o : outer)
        {
            if (base((String) o[0]).equals(owner))
            {
                return XmlPath.select((Node) o[1], relative(path, owner));
            }
        }
        // A path owned by a repeat element outside this row gives no value. The exception is
        // DOCUMENT with no row, where the path is read from the whole document.
        return dataModel.equals(DOCUMENT) && row == null ? XmlPath.select(doc, path) : new ArrayList<Node>();
    }

    private static String base(String repeatPath)
    {
        if (repeatPath == null || repeatPath.equals("/"))
        {
            return "";
        }
        return repeatPath.endsWith("/") ? repeatPath.substring(0, repeatPath.length() - 1) : repeatPath;
    }

    private static String relative(String path, String owner)
    {
        // Example: owner /library/book and path /library/book/@id give @id. A path equal to its
        // owner gives ".", the element itself.
        String r = path.substring(owner.length());
        if (r.startsWith("/"))
        {
            r = r.substring(1);
        }
        return r.isEmpty() ? "." : r;
    }

    /** Finds the columns of a row (or of an outer element of a row). */
    private void foundValues(String rowPath, Node row, boolean outer, LinkedHashMap<String, Object> values)
    {
        String rowAbs = XmlPath.pathOf(row);
        // With qualifyColumns "all", the found columns of an element start with its name. A
        // document row has no prefix.
        String prefix = "all".equalsIgnoreCase(qualifyColumns) && row.getNodeType() == Node.ELEMENT_NODE
            ? name(row) : "";
        if (row.getNodeType() == Node.ELEMENT_NODE)
        {
            attributes((Element) row, prefix, "", rowAbs, outer, values);
            // A row element without element children is itself the value: one column named after
            // it, read from ".".
            if (!hasElementChildren(row))
            {
                String n = prefix.isEmpty() ? name(row) : prefix;
                add(values, n, xpathFor(rowAbs, ".", outer), text(row), false);
            }
        }
        children(row, prefix, "", rowAbs, outer, values);
    }

    private void children(Node parent, String namePrefix, String pathPrefix, String rowAbs, boolean outer,
                          LinkedHashMap<String, Object> values)
    {
        LinkedHashMap<String, List<Element>> groups = new LinkedHashMap<String, List<Element>>();
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (c.getNodeType() == Node.ELEMENT_NODE)
            {
                // In DOCUMENT, a nested selected element is not skipped and stays among the outer
                // row's columns.
                if (repeatNodes.containsKey(c) && !dataModel.equals(DOCUMENT))
                {
                    // a nested repeat element is a row of its own
                    continue;
                }
                // Children are grouped by name in document order. The first element of each group
                // gives the column name and path.
                String key = c.getNodeName();
                if (!groups.containsKey(key))
                {
                    groups.put(key, new ArrayList<Element>());
                }
                groups.get(key).add((Element) c);
            }
        }
        for (Map.Entry<String, List<Element>> g : groups.entrySet())
        {
            List<Element> els = g.getValue();
            Element first = els.get(0);
            String path = XmlPath.pathOf(first);
            if (excludedColumnPaths.containsKey(path))
            {
                continue;
            }
            String colName = join(namePrefix, name(first));
            String colPath = pathPrefix.isEmpty() ? first.getNodeName() : pathPrefix + "/" + first.getNodeName();
            // && binds before ||. A group is an aggregate when it occurs more than once under this
            // parent, or when its path repeats under some parent anywhere in the document, or when
            // identifyAggregates is set and the column was made an aggregate in an earlier row.
            // Because repeatingPaths covers the whole document, a book with one author still gets
            // an author aggregate when another book has two, so every row has the same columns.
            boolean repeats = els.size() > 1 || repeatingPaths.contains(path) || aggregateColumns.containsKey(colName) && identifyAggregates;
            if (repeats)
            {
                StringBuilder sb = new StringBuilder();
                for (Element e : els)
                {
                    sb.append(markup(e));
                }
                add(values, colName, xpathFor(rowAbs, colPath, outer), sb.toString(), true);
                // With flattenArrays n, the first n occurrences also become numbered columns,
                // author, pathDelimiter and 1 and so on, read from author[1]. An occurrence with
                // element children is expanded into columns under that numbered name.
                for (int i = 0; i < Math.min(flattenArrays, els.size()); i++)
                {
                    String n = colName + pathDelimiter + (i + 1);
                    if (hasElementChildren(els.get(i)))
                    {
                        children(els.get(i), n, colPath + "[" + (i + 1) + "]", rowAbs, outer, values);
                    }
                    else
                    {
                        add(values, n, xpathFor(rowAbs, colPath + "[" + (i + 1) + "]", outer), text(els.get(i)), false);
                    }
                }
                continue;
            }
            attributes(first, colName, colPath, rowAbs, outer, values);
            if (hasElementChildren(first))
            {
                if (flattenObjects)
                {
                    children(first, colName, colPath, rowAbs, outer, values);
                }
                else
                {
                    add(values, colName, xpathFor(rowAbs, colPath, outer), markup(first), true);
                }
            }
            else
            {
                add(values, colName, xpathFor(rowAbs, colPath, outer), text(first), false);
            }
        }
    }

    private void findRepeating(Node n)
    {
        HashSet<String> names = new HashSet<String>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (c.getNodeType() == Node.ELEMENT_NODE)
            {
                // A path is recorded from the second same-named child of one parent on. The
                // recursion covers every depth, so one repeat anywhere marks that path for every
                // row.
                if (!names.add(c.getNodeName()))
                {
                    repeatingPaths.add(XmlPath.pathOf(c));
                }
                findRepeating(c);
            }
        }
    }

    private void attributes(Element e, String namePrefix, String pathPrefix, String rowAbs, boolean outer,
                            LinkedHashMap<String, Object> values)
    {
        if (!readAttributes)
        {
            return;
        }
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
            Attr a = (Attr) attrs.item(i);
            String n = a.getName();
            // Namespace declarations give no columns unless pushAttributes is set.
            if (!pushAttributes && (n.equals("xmlns") || n.startsWith("xmlns:")))
            {
                continue;
            }
            String colPath = (pathPrefix.isEmpty() ? "" : pathPrefix + "/") + "@" + n;
            add(values, join(namePrefix, name(a)), xpathFor(rowAbs, colPath, outer), a.getValue(), false);
        }
    }

    /** The path a found column is read from: relative to the row, absolute for outer elements and FLATTENEDDOCUMENTS. */
    private String xpathFor(String rowAbs, String relative, boolean outer)
    {
        // Example: row /library/book and title give /library/book/title. A row at the document
        // gives /title rather than //title.
        if (outer || xpathOutputPrefix || dataModel.equals(FLATTENED))
        {
            if (relative.equals("."))
            {
                return rowAbs;
            }
            return (rowAbs.equals("/") ? "" : rowAbs) + "/" + relative;
        }
        return relative;
    }

    private void add(LinkedHashMap<String, Object> values, String original, String xpath, String value, boolean aggregate)
    {
        // A row keeps the first value of a name, so when dropPrefix turns two paths into one name,
        // the later value is ignored. xpaths keeps the first path seen for a name across all rows.
        String name = dropPrefix(original);
        if (values.containsKey(name))
        {
            return;
        }
        values.put(name, value);
        originalNames.put(name, original);
        if (!xpaths.containsKey(original))
        {
            xpaths.put(original, xpath);
        }
        if (aggregate)
        {
            aggregateColumns.put(original, "");
        }
    }

    private String dropPrefix(String name)
    {
        if (dropPrefixCount <= 0)
        {
            return name;
        }
        String d = String.valueOf(pathDelimiter);
        // The delimiter is quoted because it may be a regex metacharacter. Example: with
        // dropPrefixCount 1 and a dot delimiter, publisher.name becomes name. A name with no more
        // parts than the count stays whole.
        String[] parts = name.split(java.util.regex.Pattern.quote(d));
        if (parts.length <= dropPrefixCount)
        {
            return name;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = dropPrefixCount; i < parts.length; i++)
        {
            if (sb.length() > 0)
            {
                sb.append(d);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /** The generated key and reference columns of a RELATIONAL row. */
    private void keyValues(String path, Node node, Map<String, List<Node>> selected, LinkedHashMap<String, Object> values)
    {
        // Example: with 3 books on earlier pages, the second book here gets key 5.
        int offset = savedIndexes.containsKey(path) ? savedIndexes.get(path) : 0;
        int number = numbers.get(path).get(node) + offset;
        values.put(keyColumnName, Integer.toString(number));
        if (!keyColumns.contains(keyColumnName))
        {
            keyColumns.add(keyColumnName);
        }
        originalNames.put(keyColumnName, keyColumnName);
        xpaths.put(keyColumnName, keyColumnName);
        String parentPath = parentTablePath;
        if (parentPath.isEmpty())
        {
            // Without parentTablePath, the parent is a repeat element whose base starts this path.
            // If several match, the last one in the order of the repeat elements wins.
            for (String p : selected.keySet())
            {
                if (!p.equals(path) && path.startsWith(base(p) + "/"))
                {
                    parentPath = p;
                }
            }
        }
        if (parentPath.isEmpty())
        {
            return;
        }
        // A parent path that is not a repeat element is numbered here, over the whole document,
        // once per document.
        if (!numbers.containsKey(parentPath))
        {
            IdentityHashMap<Node, Integer> numbered = new IdentityHashMap<Node, Integer>();
            int i = 0;
            for (Node n : XmlPath.select(node.getOwnerDocument(), parentPath))
            {
                numbered.put(n, ++i);
            }
            numbers.put(parentPath, numbered);
        }
        IdentityHashMap<Node, Integer> parents = numbers.get(parentPath);
        // The nearest selected ancestor gives the reference. Its column is its name joined to the
        // key column name: book and _id give book_id.
        for (Node a = node.getParentNode(); a != null; a = a.getParentNode())
        {
            Integer i = parents.get(a);
            if (i != null)
            {
                int parentOffset = savedIndexes.containsKey(parentPath) ? savedIndexes.get(parentPath) : 0;
                String column = name(a) + keyColumnName;
                values.put(column, Integer.toString(i + parentOffset));
                if (!referenceColumns.contains(column))
                {
                    referenceColumns.add(column);
                }
                originalNames.put(column, column);
                xpaths.put(column, column);
                return;
            }
        }
    }

    /** Puts the row into the output item as a vector item; names keep their positions. */
    private void put(LinkedHashMap<String, Object> values) throws RSBException
    {
        for (String n : values.keySet())
        {
            // Positions only grow. A column first seen in a later row gets the next position,
            // earlier rows keep their shorter vectors, and a column missing from a row is null
            // there.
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
        // The key index is a copy, so positions added by later rows leave this item's index as it
        // is.
        out.setKeyIndex(new HashMap<String, Integer>(positions));
        out.setValues(cells);
    }

    // ------------------------------------------------------------------------------------------
    // Node helpers

    private String name(Node n)
    {
        String full = n.getNodeName();
        int colon = full.indexOf(':');
        if (colon < 0)
        {
            return full;
        }
        // With NONE, dc:title gives title; otherwise it gives dc, then columnPrefixDelimiter, then
        // title.
        if ("NONE".equalsIgnoreCase(prefixColumns))
        {
            return full.substring(colon + 1);
        }
        return full.substring(0, colon) + columnPrefixDelimiter + full.substring(colon + 1);
    }

    private String join(String prefix, String name)
    {
        return prefix.isEmpty() ? name : prefix + pathDelimiter + name;
    }

    private static boolean hasElementChildren(Node n)
    {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (c.getNodeType() == Node.ELEMENT_NODE)
            {
                return true;
            }
        }
        return false;
    }

    /** The value of a node: attribute value, text of a leaf element, markup of the content otherwise. */
    String text(Node n)
    {
        if (n.getNodeType() == Node.ATTRIBUTE_NODE || n.getNodeType() == Node.TEXT_NODE
            || n.getNodeType() == Node.CDATA_SECTION_NODE)
        {
            return n.getNodeValue();
        }
        if (n.getNodeType() == Node.DOCUMENT_NODE)
        {
            return markup(((Document) n).getDocumentElement());
        }
        if (hasElementChildren(n))
        {
            return markup(n);
        }
        // An element with no children at all (<a/> or <a></a>) gives "" or null, by
        // selfClosingTagsAsEmpty. An element holding only a comment has a child and gives "".
        if (n.getFirstChild() == null)
        {
            return selfClosingTagsAsEmpty ? "" : null;
        }
        return n.getTextContent();
    }

    /** The node as XML text. */
    static String markup(Node n)
    {
        if (n.getNodeType() == Node.ATTRIBUTE_NODE)
        {
            return n.getNodeValue();
        }
        try
        {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // The declaration is left out, so an aggregate that joins several elements holds no
            // declarations between them.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(n), new StreamResult(w));
            return w.toString();
        }
        catch (Exception e)
        {
            // If serialising fails, the text content is given instead, without markup.
            return n.getTextContent();
        }
    }

    /**
     * The paths of the repeat elements and the element maps: steps separated by /, a leading /
     * for the document, // for any depth, * for any element, @name for an attribute, text(),
     * . and .., and [n] (from 1) or [last()] after a step. A step without a prefix also matches
     * elements whose name has one (title matches dc:title).
     */
    static final class XmlPath
    {
        private XmlPath()
        {
        }

        static List<Node> select(Node context, String path)
        {
            List<Node> current = new ArrayList<Node>();
            String p = path == null ? "" : path.trim();
            if (p.startsWith("/"))
            {
                // An absolute path starts at the owner document even when the context is an
                // element. "/" alone gives the document itself.
                current.add(context.getNodeType() == Node.DOCUMENT_NODE ? context : context.getOwnerDocument());
                p = p.substring(1);
                if (p.isEmpty())
                {
                    return current;
                }
            }
            else
            {
                current.add(context);
            }
            boolean descendant = false;
            for (String step : split(p))
            {
                if (step.isEmpty())
                {
                    descendant = true;
                    continue;
                }
                List<Node> next = new ArrayList<Node>();
                for (Node n : current)
                {
                    step(n, step, descendant, next);
                }
                // Overlapping any-depth searches can reach one node from several context nodes;
                // only its first occurrence is kept, in order.
                current = dedupe(next);
                descendant = false;
            }
            return current;
        }

        private static List<String> split(String p)
        {
            List<String> out = new ArrayList<String>();
            int depth = 0;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < p.length(); i++)
            {
                char c = p.charAt(i);
                // Slashes inside [...] do not split a step. An empty step comes from // and marks
                // the next step as any-depth: "a//b" splits into a, "", b.
                if (c == '[')
                {
                    depth++;
                }
                else if (c == ']')
                {
                    depth--;
                }
                if (c == '/' && depth == 0)
                {
                    out.add(sb.toString());
                    sb.setLength(0);
                }
                else
                {
                    sb.append(c);
                }
            }
            out.add(sb.toString());
            return out;
        }

        private static List<Node> dedupe(List<Node> nodes)
        {
            IdentityHashMap<Node, Boolean> seen = new IdentityHashMap<Node, Boolean>();
            List<Node> out = new ArrayList<Node>();
            for (Node n : nodes)
            {
                if (seen.put(n, Boolean.TRUE) == null)
                {
                    out.add(n);
                }
            }
            return out;
        }

        private static void step(Node n, String step, boolean descendant, List<Node> out)
        {
            String name = step;
            String predicate = null;
            int b = step.indexOf('[');
            // A bracket at the very start is no predicate; the whole step is then taken as a name.
            if (b > 0 && step.endsWith("]"))
            {
                name = step.substring(0, b);
                predicate = step.substring(b + 1, step.length() - 1).trim();
            }
            List<Node> candidates = new ArrayList<Node>();
            if (descendant)
            {
                // This search includes the context node itself, so the step also matches the
                // context's own children.
                List<Node> all = new ArrayList<Node>();
                all.add(n);
                descendants(n, all);
                for (Node d : all)
                {
                    axis(d, name, candidates);
                }
            }
            else
            {
                axis(n, name, candidates);
            }
            if (predicate == null)
            {
                out.addAll(candidates);
                return;
            }
            // With // and a predicate, the predicate applies per parent. The step is taken again
            // without // from every element below the context, the context included. So //book[1]
            // gives the first book of each parent, not the first book overall.
            if (descendant)
            {
                List<Node> parents = new ArrayList<Node>();
                parents.add(n);
                descendants(n, parents);
                for (Node d : parents)
                {
                    step(d, step, false, out);
                }
                return;
            }
            if (predicate.equals("last()"))
            {
                if (!candidates.isEmpty())
                {
                    out.add(candidates.get(candidates.size() - 1));
                }
                return;
            }
            try
            {
                int i = Integer.parseInt(predicate);
                if (i >= 1 && i <= candidates.size())
                {
                    out.add(candidates.get(i - 1));
                }
            }
            catch (NumberFormatException e)
            {
                // A predicate that is neither a number nor last() keeps every candidate; a number
                // outside 1..count gives nothing.
                out.addAll(candidates);
            }
        }

        private static void descendants(Node n, List<Node> out)
        {
            for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            {
                if (c.getNodeType() == Node.ELEMENT_NODE)
                {
                    out.add(c);
                    descendants(c, out);
                }
            }
        }

        private static void axis(Node n, String name, List<Node> out)
        {
            if (name.equals("."))
            {
                out.add(n);
            }
            else if (name.equals(".."))
            {
                if (n.getParentNode() != null)
                {
                    out.add(n.getParentNode());
                }
            }
            else if (name.equals("text()"))
            {
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
                {
                    if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE)
                    {
                        out.add(c);
                    }
                }
            }
            else if (name.startsWith("@"))
            {
                if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                    String a = name.substring(1);
                    NamedNodeMap attrs = n.getAttributes();
                    for (int i = 0; i < attrs.getLength(); i++)
                    {
                        Node at = attrs.item(i);
                        // "@*" takes every attribute, xmlns declarations included, since parsing
                        // is not namespace aware.
                        if (a.equals("*") || matches(at.getNodeName(), a))
                        {
                            out.add(at);
                        }
                    }
                }
            }
            else
            {
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
                {
                    if (c.getNodeType() == Node.ELEMENT_NODE && (name.equals("*") || matches(c.getNodeName(), name)))
                    {
                        out.add(c);
                    }
                }
            }
        }

        private static boolean matches(String nodeName, String step)
        {
            if (nodeName.equals(step))
            {
                return true;
            }
            int colon = nodeName.indexOf(':');
            // An unprefixed step matches the part after the colon (title matches dc:title); a
            // prefixed step must match exactly.
            return step.indexOf(':') < 0 && colon >= 0 && nodeName.substring(colon + 1).equals(step);
        }

        /** The absolute path of a node (/a/b/c); "/" for the document. */
        static String pathOf(Node n)
        {
            if (n == null || n.getNodeType() == Node.DOCUMENT_NODE)
            {
                return "/";
            }
            StringBuilder sb = new StringBuilder();
            for (Node a = n; a != null && a.getNodeType() != Node.DOCUMENT_NODE; a = a.getParentNode())
            {
                // An attribute node has no parent node in the DOM, so the walk adds its owner
                // element here and goes on from that element's parent: id on a book under library
                // gives /library/book/@id. Paths carry no [n], so same-named siblings share one
                // path, which findRepeating and excludedColumnPaths rely on.
                String s = a.getNodeType() == Node.ATTRIBUTE_NODE ? "@" + a.getNodeName() : a.getNodeName();
                sb.insert(0, "/" + s);
                if (a.getNodeType() == Node.ATTRIBUTE_NODE)
                {
                    a = ((Attr) a).getOwnerElement();
                    sb.insert(0, "/" + a.getNodeName());
                }
            }
            return sb.toString();
        }
    }
}
