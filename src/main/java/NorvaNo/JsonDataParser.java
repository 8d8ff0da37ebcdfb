package NorvaNo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Turns a JSON document into rows. Each element found at a repeat element is a row: an array at
 * the path gives one row per element, an object one row, a scalar a row of one column named after
 * the path. A path ending in "*" makes each member of the object before it a row. Without repeat
 * elements the whole document is one row (for LDJSON, each line is).
 * <p>
 * A row's columns are its values flattened: nested objects give "a.b" names (the path delimiter
 * joins the parts), arrays give their JSON text (and, with FlattenArrays n, their first n
 * elements as "a.0", "a.1" ...). With an element map, rows carry the mapped paths under their
 * mapped names; a mapped path is read relative to the row (either relative or below a repeat
 * element) or, when it is an absolute path outside every repeat element, from the document
 * around the rows.
 * <p>
 * The data model decides what happens with nested repeat elements: DOCUMENT leaves them inside
 * their row as JSON text, FLATTENEDDOCUMENTS gives one row per nested element joined with the
 * values of the element around it, and RELATIONAL gives rows of the nested path only, with a
 * generated key column (the element's number, from 1) and a column that holds the number of the
 * parent element (the parent table path, read as a repeat element of its own).
 * <p>
 * The handler gets onRow for every row; a document that is a row of its own (no repeat element,
 * or only values outside the rows) is handed over with onFinish.
 */
public class JsonDataParser extends JsonStreamParser {

    /** A mapped path, resolved once against the repeat elements. */
    private static final class Mapping {
        final String name;
        /** The parts below the row, or null for a path outside the rows. */
        List<String> parts;
        /** For a path outside the rows: its element path. */
        String outerPath;
        /** Whether the path reports the member name of the row instead of a value. */
        boolean elementName;

        Mapping(String name) {
            this.name = name;
        }
    }

    protected String dataModel = "DOCUMENT";
    protected boolean useVectorColumns = false;
    protected boolean pushNestedRows = false;
    protected boolean preferInnermostRowAggregate = false;
    protected boolean pushKeyColumn = true;
    protected String keyColumnName = "_id";
    protected String keyColumnTableDelimiter = ":";
    protected String parentTableName = "";
    protected String parentTablePath = "";
    protected boolean hasErrorMessagePath = false;
    protected int flattenArrays = 0;
    protected boolean flattenObjects = true;

    /** Numbers of the elements seen at each repeat element, kept across pages. */
    protected Hashtable<String, Integer> savedIndexes = new Hashtable<String, Integer>();

    /** Column names and their positions for vector rows (stable across rows). */
    protected final LinkedHashMap<String, Integer> vectorColumns = new LinkedHashMap<String, Integer>();
    protected final HashSet<String> keyColumns = new HashSet<String>();
    protected final HashSet<String> referenceColumns = new HashSet<String>();
    /** Column path to "array" or "object" for columns holding JSON text (when recorded). */
    protected final Hashtable<String, String> nodeTypes = new Hashtable<String, String>();
    protected boolean recordNodeTypes = false;

    /**
     * Null means the mapped paths must be resolved again. The setters for the element map, repeat
     * elements and repeat name map clear it.
     */
    private List<Mapping> mappings;
    private List<Mapping> nameMappings;
    private final HashSet<String> outerPaths = new HashSet<String>();
    private final HashSet<String> watched = new HashSet<String>();
    private final Hashtable<String, String> outerValues = new Hashtable<String, String>();

    /**
     * captureRoot is the row being captured: it is set when a repeat element (or the document)
     * starts and cleared when it closes. building is the node now open in it, and openNodes holds
     * the chain from captureRoot down to building.
     */
    private JsonPath.Node captureRoot;
    private JsonPath.Node building;
    private final ArrayList<JsonPath.Node> openNodes = new ArrayList<JsonPath.Node>();
    private int rowCount = 0;
    private boolean documentRow = false;

    public JsonDataParser(RSBContext context) throws RSBException {
        super(context);
    }

    // ------------------------------------------------------------------------------------------
    // Settings

    /** DOCUMENT (default), FLATTENEDDOCUMENTS or RELATIONAL. */
    public void setDataModel(String value) {
        // Upper-cased so "relational" matches; null or empty falls back to DOCUMENT.
        dataModel = StringUtil.isNullOrEmpty(value) ? "DOCUMENT" : value.toUpperCase();
    }

    /** Whether rows are vector items with stable column positions across rows. */
    public void setUseVectorColumns(boolean value) {
        useVectorColumns = value;
    }

    /** Whether, in the document model, nested repeat elements are also rows of their own. */
    public void setPushNestedRows(boolean value) {
        pushNestedRows = value;
    }

    /**
     * Whether a flattened-documents row reports, for the nested array it was made from, the JSON
     * of its own element rather than of the whole array.
     */
    public void setPreferInnermostRowAggregate(boolean value) {
        preferInnermostRowAggregate = value;
    }

    /** Whether relational rows carry their generated key columns. */
    public void setPushKeyColumn(boolean value) {
        pushKeyColumn = value;
    }

    /** The name of the generated key column ("_id"). */
    public void setKeyColumnName(String value) {
        keyColumnName = StringUtil.isNullOrEmpty(value) ? "_id" : value;
    }

    /** The text between a table name and its number in key values of the keycolumnname input. */
    public void setKeyColumnTableDelimiter(String value) {
        keyColumnTableDelimiter = value == null ? ":" : value;
    }

    /** The parent table; its key column here is this name followed by the key column name. */
    public void setParentTableName(String value) {
        parentTableName = value == null ? "" : value;
    }

    /** The repeat element of the parent table (JSONPath or element path). */
    public void setParentTablePath(String value) {
        // Stored as an element path so it compares with a row's repeat path in emitRows.
        parentTablePath = StringUtil.isNullOrEmpty(value) ? "" : toUrlPath(value);
    }

    /** Whether an error message path was mapped: a document with only that value is a row. */
    public void setHasErrorMessagePath(boolean value) {
        hasErrorMessagePath = value;
    }

    /** The numbers reached on an earlier page, to go on from. */
    public void setSavedIndexes(Hashtable indexes) {
        // A fresh table, so later numbering does not write into the caller's. Keys must be String
        // and values Integer, or the casts throw.
        savedIndexes = new Hashtable<String, Integer>();
        if (indexes != null) {
            for (Object k : indexes.keySet()) {
                savedIndexes.put((String) k, (Integer) indexes.get(k));
            }
        }
    }

    /** The numbers reached so far, for the next page. */
    public Hashtable getSavedIndexes() {
        // A copy, so the caller's table does not change while this parser goes on numbering.
        return new Hashtable<String, Integer>(savedIndexes);
    }

    /** How many elements of each array are also flattened into columns of their own. */
    public void setFlattenArrays(int count) {
        // Negative counts act as 0: no array elements become columns of their own.
        flattenArrays = Math.max(0, count);
    }

    /** Whether objects are flattened into columns (else kept as JSON text). */
    public void setFlattenObjects(boolean value) {
        flattenObjects = value;
    }

    @Override
    public void setElementMap(Hashtable table) throws RSBException {
        super.setElementMap(table);
        mappings = null;
    }

    @Override
    public void setRepeatElements(ArrayList paths) {
        super.setRepeatElements(paths);
        mappings = null;
    }

    @Override
    public void setRepeatNameElementMap(Hashtable table) {
        super.setRepeatNameElementMap(table);
        mappings = null;
    }

    @Override
    public void reset() {
        // savedIndexes and vectorColumns are not cleared, so numbering and vector column positions
        // go on across pages.
        super.reset();
        captureRoot = null;
        building = null;
        openNodes.clear();
        outerValues.clear();
        rowCount = 0;
        documentRow = false;
    }

    // ------------------------------------------------------------------------------------------
    // Mapped paths

    private void resolveMappings() {
        // Resolved once on first use, and rebuilt after one of the setters cleared mappings.
        if (mappings != null) {
            return;
        }
        mappings = new ArrayList<Mapping>();
        nameMappings = new ArrayList<Mapping>();
        outerPaths.clear();
        // Watched paths are added back first, so rebuilding the mappings does not lose them.
        outerPaths.addAll(watched);
        for (Map.Entry<String, String> e : elementMap.entrySet()) {
            Mapping m = resolve(e.getKey(), e.getValue());
            mappings.add(m);
            if (m.outerPath != null) {
                outerPaths.add(m.outerPath);
            }
        }
        for (Map.Entry<String, String> e : repeatNameElementMap.entrySet()) {
            Mapping m = new Mapping(e.getValue());
            m.elementName = true;
            nameMappings.add(m);
        }
    }

    /**
     * Works out where a mapped path points. "$.json.people/id" and "/json/people/id" (below the
     * repeat element "$.json.people") and "id" or "/addr/city" (relative) are read in the row;
     * "/json/meta/count", outside every repeat element, is read around the rows.
     */
    private Mapping resolve(String path, String name) {
        Mapping m = new Mapping(name);
        String p = path.trim();
        String head = null;
        String tail = p;
        if (p.startsWith("$")) {
            // The JSONPath head up to the first "/" is converted to an element path and the rest
            // is appended to it.
            int slash = p.indexOf('/');
            head = slash < 0 ? p : p.substring(0, slash);
            tail = slash < 0 ? "" : p.substring(slash);
            String url = toUrlPath(head);
            p = tail.length() == 0 ? url : url + tail;
        } else if (p.startsWith("{")) {
            // Everything up to the first "}" is dropped, so "{x}/json/a" reads as "/json/a".
            // Without a "}" the path is kept.
            int close = p.indexOf('}');
            p = close < 0 ? p : p.substring(close + 1);
        }
        // Only "/json" itself, "/json/..." or "/json[...]" is absolute; "/jsonx/a" is a relative
        // path.
        if (p.startsWith("/json") && (p.length() == 5 || p.charAt(5) == '/' || p.charAt(5) == '[')) {
            String best = null;
            for (String r : repeatElements) {
                String rr = r.endsWith("/" + REPEAT_SUFFIX) ? r.substring(0, r.length() - 2) : r;
                if (p.equals(rr) || p.startsWith(rr + "/")) {
                    // The longest repeat element wins. With "/json/a" and "/json/a/b",
                    // "/json/a/b/c" is read as "c" in the "/json/a/b" row.
                    if (best == null || rr.length() > best.length()) {
                        best = rr;
                    }
                }
            }
            if (best != null) {
                // A path equal to the repeat element gives no parts, which reads the row node
                // itself.
                String rest = p.length() > best.length() ? p.substring(best.length() + 1) : "";
                if (repeatElementOf(best).endsWith("/" + REPEAT_SUFFIX) && rest.length() > 0) {
                    // below "a/*" the first part is the member name itself
                    List<String> parts = parts(rest);
                    if (!parts.isEmpty()) {
                        parts.remove(0);
                    }
                    m.parts = parts;
                } else {
                    m.parts = parts(rest);
                }
                return m;
            }
            // Without repeat elements the document is the row, so only "/json" is cut and the rest
            // is read in it.
            if (repeatElements.isEmpty()) {
                m.parts = parts(p.substring(5));
                return m;
            }
            // Canonical form, so it compares with canonical(currentPath) in characters.
            m.outerPath = canonical(p);
            return m;
        }
        m.parts = parts(p);
        return m;
    }

    private String repeatElementOf(String base) {
        for (String r : repeatElements) {
            if (r.equals(base) || r.equals(base + "/" + REPEAT_SUFFIX)) {
                return r;
            }
        }
        return base;
    }

    /** The parts of a relative path: "/" separates, "[n]" after a name is a part of its own. */
    private static List<String> parts(String path) {
        List<String> result = new ArrayList<String>();
        for (String raw : JsonPath.splitXPath(path)) {
            // "[2]" alone becomes the part "2"; "a[2][3]" becomes "a", "2", "3".
            if (raw.length() > 1 && raw.startsWith("[") && raw.endsWith("]")) {
                result.add(raw.substring(1, raw.length() - 1));
                continue;
            }
            int b = raw.indexOf('[');
            if (b > 0 && raw.endsWith("]")) {
                result.add(raw.substring(0, b));
                String rest = raw.substring(b);
                while (rest.startsWith("[")) {
                    int e = rest.indexOf(']');
                    // An unclosed "[" ends the split; the parts read so far are kept.
                    if (e < 0) {
                        break;
                    }
                    result.add(rest.substring(1, e));
                    rest = rest.substring(e + 1);
                }
                continue;
            }
            result.add(raw);
        }
        return result;
    }

    /**
     * Rebuilds "/a/b" from pathParts so two spellings of one path compare equal. No parts give "".
     */
    private static String canonical(String urlPath) {
        StringBuilder sb = new StringBuilder();
        for (String part : pathParts(urlPath)) {
            sb.append('/').append(part);
        }
        return sb.toString();
    }

    /** Also keeps the value at this path (JSONPath or element path) when it is outside the rows. */
    void watchPath(String path) {
        // Resolved first, so a rebuild triggered now does not drop the path added below. Later
        // rebuilds get it back from watched.
        resolveMappings();
        watched.add(canonical(toUrlPath(path)));
        outerPaths.add(canonical(toUrlPath(path)));
    }

    /** The value read at a watched or mapped path outside the rows, or null. */
    String getOuterValue(String path) {
        return outerValues.get(canonical(toUrlPath(path)));
    }

    // ------------------------------------------------------------------------------------------
    // Events

    @Override
    public void characters(String content) {
        super.characters(content);
        // Once error is set, events no longer build rows or read values.
        if (error != null) {
            return;
        }
        // Inside a row the text goes to the node. Outside, it is kept only at watched or mapped
        // outer paths. Null is stored as "" because a Hashtable takes no null values.
        if (building != null) {
            building.text = currentValue;
        } else if (!outerPaths.isEmpty()) {
            String path = canonical(currentPath.toString());
            if (outerPaths.contains(path)) {
                outerValues.put(path, currentValue == null ? "" : currentValue);
            }
        }
    }

    @Override
    public void startElement(String name) {
        super.startElement(name);
        // "{" and "[" are skipped here and in endElement, so they never become nodes and openNodes
        // stays paired with element starts and ends.
        if (error != null || name.equals("{") || name.equals("[")) {
            return;
        }
        try {
            resolveMappings();
            String path = currentPath.toString();
            int type = tokenStack.currentType();
            String repeat = matchRepeat(path, type);
            if (repeat != null) {
                // Numbers per repeat element go on from savedIndexes: the first element is 1, and
                // after a page that saved 3 the next element is 4. Nested repeat elements inside a
                // row are numbered too.
                int n = savedIndexes.containsKey(repeat) ? savedIndexes.get(repeat) + 1 : 1;
                savedIndexes.put(repeat, n);
            }
            // While a row is captured, every element becomes a node of it. One that matches a
            // repeat element keeps its path and number for relational keys and nested rows.
            if (building != null) {
                JsonPath.Node node = new JsonPath.Node(name, type);
                node.parent = building;
                building.children.add(node);
                if (repeat != null) {
                    node.repeat = repeat;
                    node.ordinal = savedIndexes.get(repeat);
                }
                building = node;
                openNodes.add(node);
                return;
            }
            // Without repeat elements the element at depth 1 is the row: the whole document, or
            // each line for LDJSON.
            boolean wholeDocument = repeatElements.isEmpty() && tokenStack.depth() == 1;
            if (repeat != null || wholeDocument) {
                JsonPath.Node node = new JsonPath.Node(name, type);
                node.repeat = repeat == null ? "/json" : repeat;
                node.ordinal = repeat == null ? 1 : savedIndexes.get(repeat);
                captureRoot = node;
                building = node;
                openNodes.add(node);
                // Only the whole non-LDJSON document is handed over with onFinish; LDJSON lines
                // and repeat-element rows go with onRow.
                documentRow = wholeDocument && !format.equals("LDJSON");
            }
        } catch (Exception e) {
            // Failures are kept in error instead of leaving the event, and they stop further work.
            error = e;
        }
    }

    @Override
    public void endElement(String name) {
        if (error == null && !name.equals("}") && !name.equals("]") && building != null) {
            try {
                JsonPath.Node done = building;
                // Pop the node that closes before moving up to its parent.
                openNodes.remove(openNodes.size() - 1);
                building = done.parent;
                // The tree is complete only when the captured root closes. building is cleared
                // first, so elements after it are not added to this row.
                if (done == captureRoot) {
                    captureRoot = null;
                    building = null;
                    emitRows(done, documentRow);
                }
            } catch (StopException s) {
                // The base parser still gets the end, so its path stays in step before the stop
                // unwinds.
                super.endElement(name);
                throw s;
            } catch (Exception e) {
                error = e;
            }
        }
        super.endElement(name);
    }

    /**
     * The repeat element an element starts a row of, or null. Arrays are not rows themselves
     * (their elements are), and an element inside a row of the same path is not a new row.
     */
    private String matchRepeat(String path, int type) {
        // Arrays never start a row; their elements match the same path and do.
        if (type == JsonPath.ARRAY) {
            return null;
        }
        for (String r : repeatElements) {
            boolean match;
            if (r.endsWith("/" + REPEAT_SUFFIX)) {
                // For a path ending in "*", only an element with a non-empty token at the top of
                // the stack is a row.
                match = PathBuilder.pathMatches(path, r, false) && !"".equals(tokenStack.tokenAt(tokenStack.depth() - 1));
            } else {
                match = PathBuilder.pathEquals(r, path);
            }
            if (match) {
                // An element of the same repeat element inside an open row stays part of that row,
                // so a recursive structure gives one row, not one per level.
                for (JsonPath.Node open : openNodes) {
                    if (r.equals(open.repeat)) {
                        return null;
                    }
                }
                return r;
            }
        }
        return null;
    }

    @Override
    protected void endDocument() throws RSBException {
        if (error != null) {
            return;
        }
        resolveMappings();
        // A row of outer values only: nothing else was emitted, some outer value was read, and
        // either an error message path was mapped or pushOuterValueRow is set.
        if (rowCount == 0 && !outerValues.isEmpty() && (hasErrorMessagePath || pushOuterValueRow) && handler != null) {
            // only values around the rows were found (an error document, say): they are the row
            RSBItem out = context.getOutputItem();
            out.clearAttrs("*");
            // Only mapped outer paths become columns; paths that are only watched stay readable
            // through getOuterValue.
            for (Mapping m : mappings) {
                if (m.outerPath != null && outerValues.containsKey(m.outerPath)) {
                    out.setAttr(m.name, outerValues.get(m.outerPath));
                }
            }
            rowCount++;
            handler.onFinish(context);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Rows

    private void emitRows(JsonPath.Node root, boolean asDocument) throws RSBException {
        boolean relational = dataModel.equals("RELATIONAL");
        boolean flattened = dataModel.equals("FLATTENEDDOCUMENTS");
        // Only the first level of rows under the parent element is collected, each with the parent
        // element's number as its reference.
        if (relational && parentTablePath.length() > 0 && PathBuilder.pathEquals(root.repeat, parentTablePath) && repeatElements.size() > 1) {
            // the parent element only numbers its children, which are the rows
            ArrayList<JsonPath.Node> rows = new ArrayList<JsonPath.Node>();
            collectRows(root, rows);
            for (JsonPath.Node row : rows) {
                emit(row, row, root.ordinal, false);
            }
            return;
        }
        if (flattened) {
            for (JsonPath.Node merged : expand(root)) {
                // Every merged copy is emitted with the root as original, so they all share the
                // root's key number.
                emit(merged, root, -1, asDocument);
            }
            return;
        }
        emit(root, root, -1, asDocument);
        // rows grows while it is walked, so deeper rows are visited after shallower ones. Every
        // nested row, at any depth, gets root.ordinal as its parent number.
        if (pushNestedRows && !relational) {
            ArrayList<JsonPath.Node> rows = new ArrayList<JsonPath.Node>();
            collectRows(root, rows);
            // An index loop, since a for-each over a list that grows throws
            // ConcurrentModificationException.
            for (int i = 0; i < rows.size(); i++) {
                JsonPath.Node row = rows.get(i);
                emit(row, row, root.ordinal, false);
                collectRows(row, rows);
            }
        }
    }

    /** The nodes below the given one that are rows of another repeat element. */
    private void collectRows(JsonPath.Node node, List<JsonPath.Node> rows) {
        for (JsonPath.Node c : node.children) {
            // A child of the node's own repeat element is not a new row. The search stops at the
            // first row on each branch, so deeper rows are found only by collecting from that row.
            if (c.repeat != null && !c.repeat.equals(node.repeat)) {
                rows.add(c);
            } else {
                collectRows(c, rows);
            }
        }
    }

    /**
     * Flattened documents: one copy of the row per element of its first nested repeat element,
     * the array replaced by that element (recursively for deeper ones).
     */
    private List<JsonPath.Node> expand(JsonPath.Node row) {
        List<JsonPath.Node> result = new ArrayList<JsonPath.Node>();
        List<JsonPath.Node> path = new ArrayList<JsonPath.Node>();
        List<JsonPath.Node> nested = new ArrayList<JsonPath.Node>();
        JsonPath.Node container = findNested(row, row.repeat, path, nested);
        // With no nested repeat element, the row goes out as it is. A nested container without
        // elements (an empty array at a repeat path) keeps the row only with
        // pushRowsForNullRepeat.
        if (container == null || nested.isEmpty()) {
            if (container == null || pushRowsForNullRepeat) {
                result.add(row);
            }
            return result;
        }
        // One copy per inner combination: two nested elements with three rows each below them give
        // six rows.
        for (JsonPath.Node element : nested) {
            for (JsonPath.Node inner : expand(element)) {
                result.add(replace(row, path, container, inner));
            }
        }
        return result;
    }

    /** Finds the member (array or object) holding the rows of a nested repeat element. */
    private JsonPath.Node findNested(JsonPath.Node node, String repeat, List<JsonPath.Node> path, List<JsonPath.Node> rows) {
        for (JsonPath.Node c : node.children) {
            if (c.repeat != null && !c.repeat.equals(repeat)) {
                rows.add(c);
                for (JsonPath.Node s : node.children) {
                    if (s != c && s.repeat != null && s.repeat.equals(c.repeat)) {
                        rows.add(s);
                    }
                }
                return node;
            }
            // An array whose elements belong to another repeat element is the container and ends
            // the path.
            if (c.type == JsonPath.ARRAY) {
                boolean any = false;
                for (JsonPath.Node e : c.children) {
                    if (e.repeat != null && !e.repeat.equals(repeat)) {
                        rows.add(e);
                        any = true;
                    }
                }
                if (any) {
                    path.add(c);
                    return c;
                }
                // An empty array at a nested repeat path still counts as a container, so expand
                // can drop the row.
                if (c.children.isEmpty() && isNestedRepeat(repeat, c)) {
                    path.add(c);
                    return c;
                }
            }
            if (c.type == JsonPath.OBJECT) {
                path.add(c);
                JsonPath.Node found = findNested(c, repeat, path, rows);
                if (found != null) {
                    return found;
                }
                // Not found below this object: it comes off the path before the next member is
                // tried.
                path.remove(path.size() - 1);
            }
        }
        return null;
    }

    private boolean isNestedRepeat(String outer, JsonPath.Node array) {
        StringBuilder sb = new StringBuilder();
        // Builds the path from the array up to the row node, the first one with a repeat element.
        // "/items" under row "/json/a" gives "/json/a/items".
        for (JsonPath.Node n = array; n != null && n.repeat == null; n = n.parent) {
            sb.insert(0, "/" + n.name);
        }
        for (String r : repeatElements) {
            if (!r.equals(outer) && r.equals(outer + sb)) {
                return true;
            }
        }
        return false;
    }

    /** A copy of the row in which the container on the path is replaced by the inner row. */
    private JsonPath.Node replace(JsonPath.Node row, List<JsonPath.Node> path, JsonPath.Node container, JsonPath.Node inner) {
        // Only the nodes on the path are copied. Every other subtree is shared with the original
        // row and the other copies, so none may be changed in place.
        JsonPath.Node copy = shallowCopy(row);
        JsonPath.Node at = copy;
        JsonPath.Node original = row;
        for (JsonPath.Node step : path) {
            int i = original.children.indexOf(step);
            JsonPath.Node stepCopy = shallowCopy(step);
            at.children.set(i, stepCopy);
            stepCopy.parent = at;
            at = stepCopy;
            original = step;
        }
        // 'at' is now the copy of the container (or of the row when the rows are direct members)
        if (at.type == JsonPath.ARRAY) {
            // The array is swapped in its holder for a member of the same name holding the inner
            // row, so the inner row's values appear under the array's name instead of its JSON.
            JsonPath.Node holder = at.parent;
            int i = holder.children.indexOf(at);
            JsonPath.Node member = new JsonPath.Node(at.name, inner.type);
            member.text = inner.text;
            member.children.addAll(inner.children);
            member.parent = holder;
            member.repeat = inner.repeat;
            member.ordinal = inner.ordinal;
            // The member keeps the inner element's JSON as text. addNode emits it as a column,
            // next to its flattened members when objects are flattened.
            if (preferInnermostRowAggregate && inner.type == JsonPath.OBJECT) {
                member.text = inner.toJson(sortJsonObjects);
            }
            holder.children.set(i, member);
        } else {
            for (int i = 0; i < at.children.size(); i++) {
                JsonPath.Node c = at.children.get(i);
                if (c.repeat != null && c.repeat.equals(inner.repeat)) {
                    at.children.set(i, inner);
                }
            }
        }
        return copy;
    }

    private static JsonPath.Node shallowCopy(JsonPath.Node n) {
        JsonPath.Node c = new JsonPath.Node(n.name, n.type);
        c.text = n.text;
        c.children.addAll(n.children);
        c.parent = n.parent;
        c.repeat = n.repeat;
        c.ordinal = n.ordinal;
        return c;
    }

    /** Fills the output item with a row and hands it to the handler. */
    private void emit(JsonPath.Node row, JsonPath.Node original, int parentOrdinal, boolean asDocument) throws RSBException {
        // Checked before the row is built, so at most flattenRowLimit rows go out; StopException
        // unwinds through endElement.
        if (flattenRowLimit > 0 && rowCount >= flattenRowLimit) {
            stop();
            throw new StopException();
        }
        LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
        boolean relational = dataModel.equals("RELATIONAL");
        LinkedHashMap<String, String> generated = new LinkedHashMap<String, String>();
        if (relational && pushKeyColumn) {
            // The key is the element's number, counted from 1 and going on across pages.
            generated.put(keyColumnName, String.valueOf(original.ordinal));
            keyColumns.add(keyColumnName);
            columnPaths.put(keyColumnName, keyColumnName);
            if (parentTableName.length() > 0) {
                // Parent key column: "orders" with "_id" gives "orders_id". It is null when no
                // parent number was passed (-1).
                String fk = parentTableName + keyColumnName;
                generated.put(fk, parentOrdinal > 0 ? String.valueOf(parentOrdinal) : null);
                referenceColumns.add(fk);
                columnPaths.put(fk, fk);
            }
        }
        // All columns are included only when nothing is mapped or getAllRepeatElementTags is set.
        // Generated columns go in first, so they lead the column order.
        boolean all = mappings.isEmpty() || getAllRepeatElementTags;
        if (all) {
            values.putAll(generated);
            flattenRow(row, values);
        }
        for (Mapping m : mappings) {
            Object v;
            if (m.outerPath != null) {
                v = outerValues.get(m.outerPath);
            } else if (m.parts.size() == 1 && generated.containsKey(m.parts.get(0))) {
                v = generated.get(m.parts.get(0));
            } else {
                v = evaluate(row, m.parts);
            }
            // A null mapped value does not replace a column already filled by flattening.
            if (v != null || !values.containsKey(m.name)) {
                values.put(m.name, v);
            }
        }
        for (Mapping m : nameMappings) {
            values.put(m.name, row.name);
        }
        if (!repeatElementNames.isEmpty() && row.repeat != null && repeatElementNames.containsKey(row.repeat)) {
            String column = (String) repeatElementNames.get(row.repeat);
            values.put(column, row.name);
            columnPaths.put(column, column + "[nameElement]");
        }

        RSBItem out = context.getOutputItem();
        // A column gets a position the first time it is seen and keeps it. A column missing from a
        // row is null at its place, and rows emitted before a new column was seen are shorter.
        if (useVectorColumns) {
            Vector<Object> cells = new Vector<Object>();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (!vectorColumns.containsKey(e.getKey())) {
                    vectorColumns.put(e.getKey(), vectorColumns.size());
                }
            }
            cells.setSize(vectorColumns.size());
            for (Map.Entry<String, Object> e : values.entrySet()) {
                Object v = e.getValue();
                // Lists from PUSH_EACH_ENTRY are put in as a Vector.
                cells.set(vectorColumns.get(e.getKey()), v instanceof List ? new Vector<Object>((List) v) : v);
            }
            out.useVectorItem(true);
            out.setValues(cells);
            out.setKeyIndex(new HashMap<String, Integer>(vectorColumns));
        } else {
            out.clearAttrs("*");
            if (out.isVectorItem()) {
                out.useVectorItem(false);
            }
            for (Map.Entry<String, Object> e : values.entrySet()) {
                Object v = e.getValue();
                // Null values give no attribute; lists become one indexed attribute per entry.
                if (v == null) {
                    continue;
                }
                if (v instanceof List) {
                    int i = 0;
                    for (Object x : (List) v) {
                        out.setAttr(e.getKey(), (String) x, i++);
                    }
                } else {
                    out.setAttr(e.getKey(), (String) v);
                }
            }
            // Outer values are set again last, so they win over a flattened column of the same
            // name.
            for (Mapping m : mappings) {
                if (m.outerPath == null) {
                    continue;
                }
                String v = outerValues.get(m.outerPath);
                if (v != null) {
                    out.setAttr(m.name, v);
                }
            }
        }
        // Counted before the handler runs, so the row limit and endDocument see this row even if
        // the handler throws.
        rowCount++;
        if (handler != null) {
            // Without a handler the item is pushed only when pushAttributes is set; otherwise the
            // row is only counted.
            if (asDocument) {
                handler.onFinish(context);
            } else {
                handler.onRow(context);
            }
        } else if (pushAttributes) {
            context.pushItem();
        }
    }

    /** Reads a relative path in a row: several matches are joined as the collection mode says. */
    private Object evaluate(JsonPath.Node row, List<String> parts) {
        List<JsonPath.Node> found = new ArrayList<JsonPath.Node>();
        find(row, parts, 0, found);
        if (found.isEmpty()) {
            return null;
        }
        // One match keeps its value as it is, null included.
        if (found.size() == 1) {
            return found.get(0).value(sortJsonObjects);
        }
        // Several matches give a list (null as "") under PUSH_EACH_ENTRY. Otherwise they give a
        // text joined by valueDelimiter that skips nulls, and all nulls give "".
        if (collectionMode == CollectionMode.PUSH_EACH_ENTRY) {
            List<String> all = new ArrayList<String>();
            for (JsonPath.Node n : found) {
                String v = n.value(sortJsonObjects);
                all.add(v == null ? "" : v);
            }
            return all;
        }
        StringBuilder sb = new StringBuilder();
        for (JsonPath.Node n : found) {
            String v = n.value(sortJsonObjects);
            if (v == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(valueDelimiter);
            }
            sb.append(v);
        }
        return sb.toString();
    }

    private void find(JsonPath.Node node, List<String> parts, int i, List<JsonPath.Node> found) {
        if (i == parts.size()) {
            found.add(node);
            return;
        }
        String part = parts.get(i);
        if (node.type == JsonPath.ARRAY) {
            // In an array a number picks an element counted from 0; one out of range matches
            // nothing.
            if (StringUtil.isInteger(part)) {
                int k = Integer.parseInt(part);
                if (k >= 0 && k < node.children.size()) {
                    find(node.children.get(k), parts, i + 1, found);
                }
                return;
            }
            if (part.equals(CHILD_MARKER)) {
                for (JsonPath.Node c : node.children) {
                    find(c, parts, i + 1, found);
                }
                return;
            }
            // A name over an array is looked up in every element without using up the part, so
            // "items/sku" finds sku in each element.
            for (JsonPath.Node c : node.children) {
                find(c, parts, i, found);
            }
            return;
        }
        // A scalar reached before the path ends matches nothing.
        if (node.type != JsonPath.OBJECT) {
            return;
        }
        JsonPath.Node c = node.child(part);
        // The unescaped name is tried only when the name as written is not found.
        if (c == null && part.indexOf('\\') >= 0) {
            c = node.child(unescape(part));
        }
        if (c != null) {
            find(c, parts, i + 1, found);
        }
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                sb.append(s.charAt(++i));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------------------------
    // Flattening

    /** All columns of a row, by name; the column paths are recorded as they are found. */
    protected void flattenRow(JsonPath.Node row, Map<String, Object> out) {
        List<String> prefix = new ArrayList<String>();
        // "full" or "true" prefixes every column with the repeat path after its first part,
        // leaving out "*". With "." as delimiter, member x of row "/json/a/b" gives "a.b.x".
        if (qualifyColumns.equals("full") || qualifyColumns.equals("true")) {
            List<String> rp = pathParts(row.repeat == null ? "/json" : row.repeat);
            for (int i = 1; i < rp.size(); i++) {
                if (!rp.get(i).equals(REPEAT_SUFFIX)) {
                    prefix.add(rp.get(i));
                }
            }
        }
        if (row.type == JsonPath.OBJECT) {
            for (JsonPath.Node c : row.children) {
                List<String> parts = new ArrayList<String>(prefix);
                parts.add(c.name);
                addNode(parts, c, out);
            }
            return;
        }
        // a scalar or array row is one column named after its path
        List<String> rp = pathParts(row.repeat == null ? "/json" : row.repeat);
        // A row at the root uses rootColumnName. A "*" or CHILD_MARKER path uses the member name,
        // or the part before it when the name is empty.
        String last = rp.size() <= 1 ? rootColumnName() : rp.get(rp.size() - 1);
        if (last.equals(REPEAT_SUFFIX) || last.equals(CHILD_MARKER)) {
            last = row.name.length() > 0 ? row.name : (rp.size() > 1 ? rp.get(rp.size() - 2) : "json");
        }
        List<String> parts = new ArrayList<String>(prefix);
        // The name is not added twice when the prefix already ends with it: a qualified scalar row
        // at "/json/a/tags" is "a.tags", not "a.tags.tags".
        if (parts.isEmpty() || !parts.get(parts.size() - 1).equals(last)) {
            parts.add(last);
        }
        addNode(parts, row, out);
    }

    private void addNode(List<String> parts, JsonPath.Node node, Map<String, Object> out) {
        switch (node.type) {
            case JsonPath.OBJECT:
                if (node.text != null) {
                    // the JSON of a nested row put in place of its array (flattened documents)
                    put(parts, node.text, "object", out);
                }
                // With flattening off, or for an empty object, the object is one JSON column,
                // unless text already gave that column.
                if (flattenObjects && !node.children.isEmpty()) {
                    for (JsonPath.Node c : node.children) {
                        List<String> p = new ArrayList<String>(parts);
                        p.add(c.name);
                        addNode(p, c, out);
                    }
                } else if (node.text == null) {
                    put(parts, node.toJson(sortJsonObjects), "object", out);
                }
                return;
            case JsonPath.ARRAY:
                // An array is always a JSON column. With flattenArrays 2 and "." as delimiter,
                // "tags" also gives "tags.0" and "tags.1".
                put(parts, node.toJson(sortJsonObjects), "array", out);
                for (int i = 0; i < Math.min(flattenArrays, node.children.size()); i++) {
                    List<String> p = new ArrayList<String>(parts);
                    p.add(String.valueOf(i));
                    addNode(p, node.children.get(i), out);
                }
                return;
            default:
                // A JSON null is a null value, which attribute rows leave out.
                put(parts, node.type == JsonPath.NULL ? null : node.text, null, out);
        }
    }

    /** The column name of a scalar or array row at the document root. */
    protected String rootColumnName() {
        return "json";
    }

    /** Records one column: its name (parts joined by the path delimiter) and its column path. */
    private void put(List<String> parts, String value, String nodeType, Map<String, Object> out) {
        // Leading parts are dropped, but the last always stays: dropPrefixCount 5 on "a", "b"
        // leaves "b".
        int from = Math.min(dropPrefixCount, Math.max(0, parts.size() - 1));
        StringBuilder name = new StringBuilder();
        StringBuilder path = new StringBuilder();
        for (int i = from; i < parts.size(); i++) {
            String part = parts.get(i);
            if (!escapeXPathCharacters) {
                // "\" and "/" in a name become "~bs~" and "~fs~" in both the column name and the
                // column path.
                part = StringUtil.replace(StringUtil.replace(part, "\\", "~bs~"), "/", "~fs~");
            }
            if (name.length() > 0) {
                name.append(pathDelimiter);
                path.append('.');
            }
            name.append(part);
            path.append(escapePart(part));
        }
        String column = name.toString();
        // The first column path recorded for a name is kept.
        if (!columnPaths.containsKey(column)) {
            columnPaths.put(column, path.toString());
        }
        if (nodeType != null && recordNodeTypes) {
            // Node types are keyed by column path, not by column name.
            nodeTypes.put(path.toString(), nodeType);
        }
        out.put(column, value);
    }

    /** A name as part of a column path: "\" and "." are escaped with "\". */
    private static String escapePart(String part) {
        // "a.b" becomes "a\.b", so a member named "a.b" is told apart from member "b" inside "a".
        if (part.indexOf('.') < 0 && part.indexOf('\\') < 0) {
            return part;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            if (c == '.' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
