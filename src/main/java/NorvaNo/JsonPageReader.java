package NorvaNo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Reads one page of a storage service's JSON listing: every object at the item path ("/json/value",
 * "/json/files"; an object there is one row, an array one row per element) becomes a row whose
 * attributes are its members (nested objects as "folder.childCount", arrays of values as repeated
 * values). Each row goes to the row handler, in the output item of a context of its own, and is
 * kept when asked. The next page's link or token is read from its own path
 * ("/json/[@odata.nextLink]", "/json/nextPageToken"). Paths are "/json" and member names; a name
 * with dots or "@" is written in brackets.
 */
public class JsonPageReader {
    private final RSBContext rowContext = new ContextFactory().createContext();
    private String itemPath = "/json";
    private String nextLinkPath;
    private boolean rawMode;
    private boolean keepItems;
    private RowHandler rowHandler;
    private Hashtable extraPaths = new Hashtable();
    private String response;
    private String nextPageToken;
    private final ArrayList<RSBItem> results = new ArrayList<RSBItem>();

    public JsonPageReader(RSBContext context) {
    }

    /**
     * The values at the paths (path to attribute name) are put on the rows; the rows are the
     * objects at the item path, kept when keepItems is set.
     */
    public void configure(Hashtable extraPaths, String itemPath, boolean keepItems) {
        this.extraPaths = extraPaths == null ? new Hashtable() : extraPaths;
        this.itemPath = itemPath;
        this.keepItems = keepItems;
    }

    public void setItemPath(String itemPath) {
        this.itemPath = itemPath;
    }

    /** The path of the next page's link or token. */
    public void setNextLinkPath(String path) {
        this.nextLinkPath = path;
    }

    /** With raw mode, nested objects are kept as JSON text instead of flattened. */
    public void setRawMode(boolean rawMode) {
        this.rawMode = rawMode;
    }

    public void setKeepItems(boolean keepItems) {
        this.keepItems = keepItems;
    }

    public void setRowHandler(RowHandler handler) {
        this.rowHandler = handler;
    }

    /** The JSON text of the page. */
    public void setResponse(String response) {
        this.response = response;
    }

    /**
     * Reads the page: hands over (and keeps) its rows and returns the next page's link or token,
     * "" when there is none.
     */
    public String read() throws RSBException {
        nextPageToken = null;
        if (response == null || response.trim().isEmpty()) {
            return "";
        }
        JsonPath doc = new JsonPath();
        doc.setLenient(true);
        doc.setInput(response);
        doc.parse();
        JsonPath.Node root = doc.getRoot();
        if (nextLinkPath != null) {
            JsonPath.Node next = find(root, nextLinkPath);
            if (next != null && next.type != JsonPath.NULL && !StringUtil.isNullOrEmpty(next.text)) {
                nextPageToken = next.text;
            }
        }
        Hashtable<String, String> extras = new Hashtable<String, String>();
        for (Enumeration e = extraPaths.keys(); e.hasMoreElements();) {
            String path = (String) e.nextElement();
            JsonPath.Node n = find(root, path);
            if (n != null && n.type != JsonPath.NULL && n.text != null) {
                extras.put((String) extraPaths.get(path), n.text);
            }
        }
        JsonPath.Node items = find(root, itemPath);
        if (items != null) {
            if (items.type == JsonPath.ARRAY) {
                for (JsonPath.Node row : items.children) {
                    row(row, extras);
                }
            } else if (items.type == JsonPath.OBJECT) {
                row(items, extras);
            }
        }
        return nextPageToken == null ? "" : nextPageToken;
    }

    /**
     * Reads items given as JSON text: an object (one item) or an array of objects, whose members
     * are the attributes ({"header:name": "Accept", "header:value": "text/xml"}); see
     * {@link #getResults()}.
     */
    public void load(String text) throws RSBException {
        configure(null, "/json", true);
        setResponse(text);
        read();
    }

    /** The next page's token of the last page read, or null. */
    public String getNextPageToken() {
        return nextPageToken;
    }

    /** The rows kept. */
    public ArrayList<RSBItem> getResults() {
        return results;
    }

    public void close() {
        response = null;
    }

    private void row(JsonPath.Node node, Hashtable<String, String> extras) throws RSBException {
        RSBItem out = rowContext.getOutputItem();
        out.clearAttrs(null);
        if (node.type == JsonPath.OBJECT) {
            flatten(node, "", out);
        } else if (node.text != null) {
            out.setAttr("value", node.text);
        }
        for (String name : extras.keySet()) {
            out.setAttr(name, extras.get(name));
        }
        if (keepItems) {
            RSBItem copy = ItemFactory.create();
            StringUtil.copyAttrs(out, copy, false);
            results.add(copy);
        }
        if (rowHandler != null) {
            rowHandler.onRow(rowContext);
        }
    }

    private void flatten(JsonPath.Node node, String prefix, RSBItem out) throws RSBException {
        for (JsonPath.Node c : node.children) {
            String name = prefix + c.name;
            if (c.type == JsonPath.OBJECT) {
                if (rawMode) {
                    add(out, name, c.toJson(false));
                } else {
                    flatten(c, name + ".", out);
                }
            } else if (c.type == JsonPath.ARRAY) {
                for (JsonPath.Node e : c.children) {
                    if (e.type == JsonPath.OBJECT || e.type == JsonPath.ARRAY) {
                        add(out, name, e.toJson(false));
                    } else if (e.type != JsonPath.NULL) {
                        add(out, name, e.text);
                    }
                }
            } else if (c.type != JsonPath.NULL) {
                add(out, name, c.text);
            }
        }
    }

    private static void add(RSBItem out, String name, String value) throws RSBException {
        int count = out.getAttrCount(name);
        if (count == 0) {
            out.setAttr(name, value);
        } else {
            out.setAttr(name, value, count);
        }
    }

    // "/json/a/[b.c]" -> the member b.c of the member a of the root; "/json" and "/json/" are the root
    private static JsonPath.Node find(JsonPath.Node root, String path) {
        if (root == null || path == null) {
            return null;
        }
        ArrayList<String> parts = new ArrayList<String>();
        int i = 0;
        while (i < path.length()) {
            char ch = path.charAt(i);
            if (ch == '/') {
                i++;
            } else if (ch == '[') {
                int end = path.indexOf(']', i);
                end = end < 0 ? path.length() : end;
                parts.add(path.substring(i + 1, end));
                i = end + 1;
            } else {
                int end = path.indexOf('/', i);
                end = end < 0 ? path.length() : end;
                parts.add(path.substring(i, end));
                i = end;
            }
        }
        if (parts.isEmpty() || !parts.get(0).equals(root.name)) {
            return null;
        }
        JsonPath.Node node = root;
        for (int k = 1; k < parts.size() && node != null; k++) {
            node = node.child(parts.get(k));
        }
        return node;
    }
}
