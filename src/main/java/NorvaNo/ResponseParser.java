package NorvaNo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Reads the rows of a JSON response a page at a time for a {@link ResultCollector} (the JSON
 * counterpart of {@link XmlRowReader}). The rows are the elements at the repeat elements (and,
 * below them, at the sub repeat elements, each giving a row with the values of the element around
 * it). The columns are the element map's paths under their names, the aggregate map's paths (the
 * JSON of every match), the delimited map's paths (every match joined with the field delimiter)
 * and the element array map's paths (every match a value of its own); without a map, or with
 * every repeat element tag asked for, the columns are also found from the row: their names are the
 * member names from the row down, joined with the path delimiter. Element map paths outside the
 * rows (a result code, an error message) are kept apart: {@link #getResults()}.
 * <p>
 * How found columns are named and filled:
 * <ul>
 * <li>objects are flattened down to the flatten depth (below it they are one column of JSON);</li>
 * <li>arrays of objects give a column per element member with the element's index in the name
 * (a_1_b; the first element's 0 only with include zero indexes, and only the first max array
 * depth elements); without parent indexes (or without array flattening) every element's value is
 * one more value of the column a_b, missing ones kept as empty values when asked;</li>
 * <li>arrays of scalars follow the primitive collection mode: JSON (their JSON text),
 * DELIMITED (joined with the field delimiter) or PUSHEACHENTRY (a value each);</li>
 * <li>empty objects and arrays give an empty column only when asked.</li>
 * </ul>
 */
public class ResponseParser extends JsonDataParser implements RowHandler {
    /** Aggregates hold the JSON of every match. */
    public static final String DEFAULT_AGGREGATE_FORMAT = "JSON";
    /** Arrays of scalars are one column holding their JSON. */
    public static final String DEFAULT_PRIMITIVE_COLLECTION_MODE = "JSON";

    private ResultCollector collector;
    private boolean configured = false;
    private int pageSize = 1000;
    private boolean useVectorItems = true;
    private String pushPrefix = "";
    private boolean pushRepeatElementOrder = false;
    private boolean pushRepeatElementName = false;
    private String repeatElementNameAttr = "json:repeatElementName";
    private Hashtable elementArrayMap = new Hashtable();
    private Hashtable aggregateMap = new Hashtable();
    private String aggregateFormat = DEFAULT_AGGREGATE_FORMAT;
    private Hashtable delimitedMap = new Hashtable();
    private String fieldDelimiter = ",";
    private int flattenDepth = -1;
    private int maxArrayDepth = -1;
    private boolean includeZeroIndexes = false;
    private boolean indexParentNodes = true;
    private boolean trimStartingParentIndexes = false;
    private boolean pushEmptyArrayObjects = false;
    private boolean pushMissingArrayElements = false;
    private String primitiveCollectionMode = DEFAULT_PRIMITIVE_COLLECTION_MODE;
    private boolean arraysFlattened = true;
    private boolean useSimpleNames = false;
    private boolean quoteStrings = false;
    private ArrayList<String> subRepeatElements = new ArrayList<String>();
    /** Element map paths outside the rows: name to path. */
    private final Hashtable<String, String> capturedPaths = new Hashtable<String, String>();
    /** Marker column to repeat element path, for the repeat element name. */
    private final Hashtable<String, String> nameMarkers = new Hashtable<String, String>();

    private ArrayList<RSBItem> page = new ArrayList<RSBItem>();
    private int order = 0;

    public ResponseParser(RSBContext context) throws RSBException {
        super(context);
        setHandler(this);
        setUseVectorColumns(true);
        setCollectionMode(CollectionMode.PUSH_EACH_ENTRY);
        setPathDelimiter('_');
    }

    // ------------------------------------------------------------------------------------------
    // Settings

    public void setCollector(ResultCollector collector) {
        this.collector = collector;
    }

    /** The number of rows handed over at a time. */
    public void setPageSize(int size) {
        this.pageSize = size > 0 ? size : 1000;
    }

    /** Whether the rows are vector items (attributes by position, the same across rows; true at first). */
    public void setUseVectorItems(boolean value) {
        this.useVectorItems = value;
    }

    /** Put before every column name of the rows. */
    public void setPushPrefix(String prefix) {
        this.pushPrefix = prefix == null ? "" : prefix;
    }

    /** Whether each row carries its number among the rows (repeatelementorder). */
    public void setPushRepeatElementOrder(boolean value) {
        this.pushRepeatElementOrder = value;
    }

    /**
     * Whether each row carries, under the given attribute, the name of its element: the member
     * name for a repeat element ending in "*", else the name of the repeat element's array.
     */
    public void setPushRepeatElementName(boolean value, String attrName) {
        this.pushRepeatElementName = value;
        this.repeatElementNameAttr = StringUtil.isNullOrEmpty(attrName) ? "json:repeatElementName" : attrName;
    }

    /** Whether an element whose sub repeat element is missing or empty is still a row (true at first). */
    public void setPushRowIfMissingSubRepeat(boolean value) {
        setPushRowsForNullRepeat(value);
    }

    /** Path to column name; every match is a value of its own. */
    public void setElementArrayMap(Hashtable map) {
        this.elementArrayMap = map == null ? new Hashtable() : map;
    }

    /** How many levels of nested objects are flattened into columns (-1: all). */
    public void setFlattenRepeatElementDepth(int depth) {
        this.flattenDepth = depth;
    }

    /** Path to column name; the column holds the JSON of every match. */
    public void setAggregateMap(Hashtable map) {
        this.aggregateMap = map == null ? new Hashtable() : map;
    }

    /** JSON: aggregates hold the JSON of every match; TEXT: the matches joined with CR LF. */
    public void setAggregateFormat(String format) {
        this.aggregateFormat = StringUtil.isNullOrEmpty(format) ? DEFAULT_AGGREGATE_FORMAT : format;
    }

    /** Path to column name; every match, joined with the field delimiter. */
    public void setDelimitedMap(Hashtable map) {
        this.delimitedMap = map == null ? new Hashtable() : map;
    }

    public void setFieldDelimiter(String delimiter) {
        this.fieldDelimiter = delimiter == null ? "," : delimiter;
    }

    /** How many elements of an array of objects become indexed columns (-1: all). */
    public void setMaxArrayDepth(int depth) {
        this.maxArrayDepth = depth;
    }

    /** Whether the first element of an array writes its index 0 into the column names. */
    public void setIncludeZeroIndexes(boolean value) {
        this.includeZeroIndexes = value;
    }

    /** Whether columns below array elements carry the element's index (a_1_b). */
    public void setIndexParentNodes(boolean value) {
        this.indexParentNodes = value;
    }

    /** Whether indexes at the start of a column name (a row that is an array) are dropped. */
    public void setTrimStartingParentIndexes(boolean value) {
        this.trimStartingParentIndexes = value;
    }

    /** Whether an empty object or array gives a column with an empty value. */
    public void setPushEmptyArrayObjects(boolean value) {
        this.pushEmptyArrayObjects = value;
    }

    /**
     * Whether, when array elements share one column (no indexes), an element without the member
     * adds an empty value, so the values of the columns stay in step.
     */
    public void setPushMissingArrayElements(boolean value) {
        this.pushMissingArrayElements = value;
    }

    /** JSON, DELIMITED or PUSHEACHENTRY (see the class comment). */
    public void setPrimitiveCollectionMode(String mode) {
        this.primitiveCollectionMode = StringUtil.isNullOrEmpty(mode) ? DEFAULT_PRIMITIVE_COLLECTION_MODE : mode.toUpperCase();
    }

    /** Whether array elements are columns of their own (true at first) or values of one column. */
    public void setFlattenArrays(boolean value) {
        this.arraysFlattened = value;
    }

    /** Whether found columns are named by their last member name only (else by their path). */
    public void setUseSimpleNames(boolean value) {
        this.useSimpleNames = value;
    }

    /**
     * Whether values keep the mark of their JSON type: string values are written in double quotes,
     * so that a reader can tell the text "12" from the number 12.
     */
    public void setIncludeAttributes(boolean value) {
        this.quoteStrings = value;
    }

    /** Whether the rows of sub repeat elements are also rows of their own. */
    public void setCollectAllRows(boolean value) {
        setPushNestedRows(value);
    }

    /** Paths of rows below the repeat elements. */
    public void setSubRepeatElements(ArrayList paths) {
        subRepeatElements = new ArrayList<String>();
        if (paths != null) {
            for (Object p : paths) {
                if (p != null && !p.toString().trim().isEmpty()) {
                    subRepeatElements.add(p.toString().trim());
                }
            }
        }
    }

    /**
     * The element map (path to column name), the repeat elements, and whether rows carry every
     * value of their element besides the mapped ones. Call it after the other settings.
     */
    public void configureElements(Hashtable map, ArrayList repeatPaths, boolean getAll) throws RSBException {
        ArrayList<String> rows = new ArrayList<String>();
        if (repeatPaths != null) {
            for (Object p : repeatPaths) {
                if (p != null && !p.toString().trim().isEmpty()) {
                    rows.add(p.toString().trim());
                }
            }
        }
        rows.addAll(subRepeatElements);
        setRepeatElements(rows);
        setDataModel(subRepeatElements.isEmpty() ? "DOCUMENT" : "FLATTENEDDOCUMENTS");
        setGetAllRepeatElementTags(getAll);

        Hashtable<String, String> rowMap = new Hashtable<String, String>();
        capturedPaths.clear();
        if (map != null) {
            for (Object k : map.keySet()) {
                String path = k.toString();
                String name = String.valueOf(map.get(k));
                if (!rows.isEmpty() && isAbsolute(path) && !under(elementPath(path), rows)) {
                    capturedPaths.put(name, path);
                    watchPath(elementPath(path));
                } else {
                    rowMap.put(path, name);
                }
            }
        }
        putAll(rowMap, delimitedMap);
        putAll(rowMap, elementArrayMap);
        putAll(rowMap, aggregateMap);
        setElementMap(rowMap);

        nameMarkers.clear();
        if (pushRepeatElementName) {
            Hashtable<String, String> names = new Hashtable<String, String>();
            for (String r : rows) {
                String marker = "\u0001repeat" + names.size();
                names.put(toUrlPath(r), marker);
                nameMarkers.put(marker, toUrlPath(r));
            }
            setRepeatElementNames(names);
        }
    }

    private static void putAll(Hashtable<String, String> target, Hashtable source) {
        for (Object k : source.keySet()) {
            target.put(k.toString(), String.valueOf(source.get(k)));
        }
    }

    /** Whether a path starts at the document ("$..." or "/json/..."); others are relative to the row. */
    private static boolean isAbsolute(String path) {
        return path.startsWith("$") || path.equals("/json") || path.startsWith("/json/") || path.startsWith("/json[");
    }

    /** The element path of an absolute path ("$.a.b/c/d" or "/json/a/b/c/d"). */
    private static String elementPath(String path) {
        if (path.startsWith("$")) {
            int slash = path.indexOf('/');
            return slash < 0 ? toUrlPath(path) : toUrlPath(path.substring(0, slash)) + path.substring(slash);
        }
        return toUrlPath(path);
    }

    private static boolean under(String path, List<String> rows) {
        for (String r : rows) {
            String base = toUrlPath(r);
            if (base.endsWith("/" + REPEAT_SUFFIX)) {
                base = base.substring(0, base.length() - 2);
            }
            if (path.equals(base) || path.startsWith(base + "/") || path.startsWith(base + "[")) {
                return true;
            }
        }
        return false;
    }

    /** The values read at element map paths outside the rows: column name to the values found. */
    public Hashtable<String, Vector<String>> getResults() {
        Hashtable<String, Vector<String>> results = new Hashtable<String, Vector<String>>();
        for (Map.Entry<String, String> e : capturedPaths.entrySet()) {
            String v = getOuterValue(elementPath(e.getValue()));
            if (v != null) {
                Vector<String> values = new Vector<String>();
                values.add(v);
                results.put(e.getKey(), values);
            }
        }
        return results;
    }

    // ------------------------------------------------------------------------------------------
    // Rows

    @Override
    public void onRow(RSBContext ctx) throws RSBException {
        row(ctx.getOutputItem());
    }

    @Override
    public void onFinish(RSBContext ctx) throws RSBException {
        row(ctx.getOutputItem());
    }

    @Override
    protected void endDocument() throws RSBException {
        super.endDocument();
        if (!stopped) {
            flushPage();
        }
    }

    /** Turns the row the parser filled in into an item of its own and hands over full pages. */
    private void row(RSBItem source) throws RSBException {
        if (stopped) {
            return;
        }
        order++;
        LinkedHashMap<String, Vector<String>> columns = new LinkedHashMap<String, Vector<String>>();
        String elementName = null;
        java.util.HashMap keys = source.getKeyIndex();
        String[] names = new String[keys.size()];
        for (Object k : keys.keySet()) {
            int pos = ((Integer) keys.get(k)).intValue();
            if (pos >= 0 && pos < names.length) {
                names[pos] = k.toString();
            }
        }
        for (int pos = 0; pos < names.length; pos++) {
            String name = names[pos];
            if (name == null) {
                continue;
            }
            Vector<String> values = new Vector<String>();
            for (int i = 0; i < source.getAttrCount(pos); i++) {
                values.add(source.getAttr(pos, i));
            }
            if (nameMarkers.containsKey(name)) {
                if (!values.isEmpty()) {
                    elementName = nameOf(values.get(0), nameMarkers.get(name));
                }
                continue;
            }
            columns.put(name, values);
        }
        RSBItem item = ItemFactory.create();
        item.useVectorItem(useVectorItems);
        for (Map.Entry<String, Vector<String>> e : columns.entrySet()) {
            String name = e.getKey();
            Vector<String> values = e.getValue();
            if (values.size() > 1 && delimitedMap.containsValue(name)) {
                item.setAttr(pushPrefix + name, join(values, fieldDelimiter));
            } else if (values.size() > 1 && aggregateMap.containsValue(name) && "TEXT".equalsIgnoreCase(aggregateFormat)) {
                item.setAttr(pushPrefix + name, join(values, "\r\n"));
            } else if (values.isEmpty()) {
                if (useVectorItems) {
                    item.setAttr(pushPrefix + name, null);
                }
            } else {
                item.setAttrValues(pushPrefix + name, values);
            }
        }
        if (pushRepeatElementName && elementName != null) {
            item.setAttr(repeatElementNameAttr, elementName);
        }
        if (pushRepeatElementOrder) {
            item.setAttr("repeatelementorder", Integer.toString(order));
        }
        page.add(item);
        if (page.size() >= pageSize) {
            flushPage();
        }
    }

    private static String nameOf(String memberName, String repeatPath) {
        if (!StringUtil.isNullOrEmpty(memberName)) {
            return memberName;
        }
        List<String> parts = pathParts(repeatPath);
        for (int i = parts.size() - 1; i >= 0; i--) {
            if (!parts.get(i).equals(REPEAT_SUFFIX)) {
                return parts.get(i);
            }
        }
        return "json";
    }

    private static String join(List<String> values, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (v == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(delimiter);
            }
            sb.append(v);
        }
        return sb.toString();
    }

    private void flushPage() throws RSBException {
        if (page.isEmpty() || collector == null) {
            return;
        }
        if (!configured) {
            configured = true;
            collector.configure(context);
        }
        ArrayList<RSBItem> full = page;
        page = new ArrayList<RSBItem>();
        collector.collect(full);
    }

    // ------------------------------------------------------------------------------------------
    // Found columns

    @Override
    protected void flattenRow(JsonPath.Node row, Map<String, Object> out) {
        if (row.type == JsonPath.OBJECT) {
            for (JsonPath.Node c : row.children) {
                ArrayList<String> parts = new ArrayList<String>();
                parts.add(c.name);
                add(parts, c, 0, out);
            }
            return;
        }
        if (row.type == JsonPath.ARRAY && !scalarsOnly(row)) {
            // a row that is an array: its columns start with the element indexes
            addArray(new ArrayList<String>(), row, 0, out);
            return;
        }
        super.flattenRow(row, out);
    }

    private static boolean scalarsOnly(JsonPath.Node array) {
        for (JsonPath.Node c : array.children) {
            if (c.type == JsonPath.OBJECT || c.type == JsonPath.ARRAY) {
                return false;
            }
        }
        return true;
    }

    /** Adds the columns of a node named by the parts (member names and indexes). */
    private void add(List<String> parts, JsonPath.Node node, int depth, Map<String, Object> out) {
        switch (node.type) {
            case JsonPath.OBJECT:
                if (node.children.isEmpty()) {
                    if (pushEmptyArrayObjects) {
                        put(parts, "", out);
                    }
                    return;
                }
                if (!flattenObjects || (flattenDepth >= 0 && depth >= flattenDepth)) {
                    put(parts, node.toJson(sortJsonObjects), out);
                    return;
                }
                for (JsonPath.Node c : node.children) {
                    List<String> p = new ArrayList<String>(parts);
                    p.add(c.name);
                    add(p, c, depth + 1, out);
                }
                return;
            case JsonPath.ARRAY:
                addArray(parts, node, depth, out);
                return;
            default:
                put(parts, scalar(node), out);
        }
    }

    private void addArray(List<String> parts, JsonPath.Node array, int depth, Map<String, Object> out) {
        if (array.children.isEmpty()) {
            if (pushEmptyArrayObjects) {
                put(parts, "", out);
            }
            return;
        }
        boolean scalars = scalarsOnly(array);
        if (scalars && arraysFlattened && !parts.isEmpty()) {
            if (primitiveCollectionMode.equals("DELIMITED")) {
                ArrayList<String> values = new ArrayList<String>();
                for (JsonPath.Node c : array.children) {
                    values.add(c.type == JsonPath.NULL ? null : c.text);
                }
                put(parts, join(values, fieldDelimiter), out);
                return;
            }
            if (!primitiveCollectionMode.equals("PUSHEACHENTRY")) {
                put(parts, array.toJson(sortJsonObjects), out);
                return;
            }
        }
        if (scalars || !arraysFlattened || !indexParentNodes) {
            // every element's values are more values of the same columns
            ArrayList<LinkedHashMap<String, Object>> elements = new ArrayList<LinkedHashMap<String, Object>>();
            LinkedHashMap<String, Object> all = new LinkedHashMap<String, Object>();
            for (JsonPath.Node c : array.children) {
                LinkedHashMap<String, Object> one = new LinkedHashMap<String, Object>();
                add(parts, c, depth, one);
                elements.add(one);
                for (String k : one.keySet()) {
                    all.put(k, null);
                }
            }
            for (String name : all.keySet()) {
                for (LinkedHashMap<String, Object> one : elements) {
                    Object v = one.get(name);
                    if (v == null && !one.containsKey(name)) {
                        if (pushMissingArrayElements) {
                            append(out, name, "");
                        }
                        continue;
                    }
                    if (v instanceof List) {
                        for (Object x : (List) v) {
                            append(out, name, (String) x);
                        }
                    } else {
                        append(out, name, (String) v);
                    }
                }
            }
            return;
        }
        int count = maxArrayDepth >= 0 ? Math.min(maxArrayDepth, array.children.size()) : array.children.size();
        for (int i = 0; i < count; i++) {
            List<String> p = new ArrayList<String>(parts);
            if (i > 0 || includeZeroIndexes) {
                p.add(String.valueOf(i));
            }
            add(p, array.children.get(i), depth, out);
        }
    }

    private String scalar(JsonPath.Node node) {
        if (node.type == JsonPath.NULL) {
            return null;
        }
        if (quoteStrings && node.type == JsonPath.STRING) {
            return "\"" + node.text + "\"";
        }
        return node.text;
    }

    private String columnName(List<String> parts) {
        int from = 0;
        if (trimStartingParentIndexes) {
            while (from < parts.size() - 1 && StringUtil.isInteger(parts.get(from))) {
                from++;
            }
        }
        from = Math.max(from, Math.min(dropPrefixCount, parts.size() - 1));
        if (useSimpleNames) {
            for (int i = parts.size() - 1; i >= from; i--) {
                if (!StringUtil.isInteger(parts.get(i))) {
                    return parts.get(i);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < parts.size(); i++) {
            if (sb.length() > 0) {
                sb.append(pathDelimiter);
            }
            sb.append(parts.get(i));
        }
        return sb.length() == 0 ? "json" : sb.toString();
    }

    private void put(List<String> parts, String value, Map<String, Object> out) {
        append(out, columnName(parts), value);
    }

    /** Sets a column, or adds one more value to a column set already. */
    private static void append(Map<String, Object> out, String name, String value) {
        if (!out.containsKey(name)) {
            out.put(name, value);
            return;
        }
        Object old = out.get(name);
        ArrayList<String> list;
        if (old instanceof List) {
            list = new ArrayList<String>((List<String>) old);
        } else {
            list = new ArrayList<String>();
            list.add((String) old);
        }
        list.add(value);
        out.put(name, list);
    }
}
