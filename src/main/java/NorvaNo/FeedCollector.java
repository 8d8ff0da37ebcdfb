package NorvaNo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

/**
 * Finds the repeating elements of the XML resource at the uri input: an element whose name
 * occurs more than once under one parent. Pushes one item per path found (repeatelement, as
 * /library/book), in document order; a document without repeating elements gives the path of
 * its root element. In the DOCUMENT data model (datamodel input, else the connection's DataModel)
 * only the outermost paths are given, since document tables cannot nest; the other models get
 * every path. A resource that is not well-formed XML is an error.
 */
public class FeedCollector extends UriDataLoader implements RSBOperation
{
    @Override
    public String info()
    {
        return "";
    }

    @Override
    public void exec(RSBContext context) throws RSBException
    {
        // An empty datamodel input falls back to the connection's DataModel; an empty result from
        // both counts as DOCUMENT.
        String model = context.getInput("datamodel");
        if (StringUtil.isNullOrEmpty(model) && context.getObject("connection") instanceof ConnectionBase)
        {
            model = ((ConnectionBase) context.getObject("connection")).getProperty("DataModel");
        }
        boolean outermostOnly = StringUtil.isNullOrEmpty(model) || model.trim().equalsIgnoreCase("DOCUMENT");
        Discoverer discoverer = new Discoverer(context);
        // The handler has to be set before load, because load hands the resource text to it.
        this.handler = discoverer;
        load(context, context.getInput("uri"));
        // A load error is rethrown before any item is pushed, so a failed read gives no partial
        // list.
        if (this.error != null)
        {
            throw this.error;
        }
        for (String path : discoverer.result(outermostOnly))
        {
            // Clears the attributes of the previous item so they do not carry into this one.
            context.getOutputItem().clearAttrs("*");
            context.setOutput("repeatelement", path);
            context.pushItem();
        }
    }

    /** Reads the document and keeps the paths of its repeating elements. */
    private static final class Discoverer extends TextSink
    {
        private final LinkedHashSet<String> paths = new LinkedHashSet<String>();
        private String root;

        Discoverer(RSBContext context)
        {
            super(context);
            // Exec pushes the items once every path is known, because the outermost filter needs
            // the full set.
            setAutoPush(false);
        }

        @Override
        protected void parse(String document) throws RSBException
        {
            Document doc = XmlDocumentHandler.readDocument(document);
            // A document with no root element adds no paths.
            if (doc.getDocumentElement() == null)
            {
                return;
            }
            // Only the first document's root is kept as the fallback path.
            if (root == null)
            {
                root = "/" + doc.getDocumentElement().getNodeName();
            }
            walk(doc.getDocumentElement(), root);
        }

        private void walk(Node parent, String path)
        {
            // Same-named siblings are grouped even when they are not adjacent. Group order is the
            // order in which each name first appears.
            LinkedHashMap<String, List<Node>> groups = new LinkedHashMap<String, List<Node>>();
            for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
            {
                if (c.getNodeType() == Node.ELEMENT_NODE)
                {
                    groups.computeIfAbsent(c.getNodeName(), k -> new ArrayList<Node>()).add(c);
                }
            }
            for (Map.Entry<String, List<Node>> g : groups.entrySet())
            {
                // The path carries no index, so /library/book/author under different books is one
                // path, and the set keeps it once.
                String childPath = path + "/" + g.getKey();
                if (g.getValue().size() > 1)
                {
                    paths.add(childPath);
                }
                for (Node n : g.getValue())
                {
                    // Every element is walked, so repeats inside repeats are found too.
                    walk(n, childPath);
                }
            }
        }

        List<String> result(boolean outermostOnly)
        {
            List<String> out = new ArrayList<String>();
            for (String p : paths)
            {
                boolean nested = false;
                if (outermostOnly)
                {
                    for (String q : paths)
                    {
                        // The trailing "/" keeps /a/bc from counting as nested under /a/b.
                        if (!q.equals(p) && p.startsWith(q + "/"))
                        {
                            nested = true;
                            break;
                        }
                    }
                }
                if (!nested)
                {
                    out.add(p);
                }
            }
            // With no repeats found, the root path stands for the whole document.
            if (out.isEmpty() && root != null)
            {
                out.add(root);
            }
            return out;
        }
    }
}
