package NorvaNo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Puts values of the query into the request of a read. With a table's mapping (its columns, see
 * {@link FieldMap#getTableMapping()}) the query's WHERE conditions on columns that have an
 * "other:filter" mapping become URL parameters, headers and "{column}" values in the URIs
 * ({@link RequestBinder} does the binding). A single value can also be set at a path of the
 * request document (the "postdata" input, a JSON document).
 */
public final class MappingApplier {
    private MappingApplier() {
    }

    /** Binds the query's conditions into the request: parameters, headers and the uri inputs. */
    public static void applyMapping(SqlStatement query, ColumnList mapping, RSBItem input) throws RSBException {
        // Without a query or mapping nothing is bound and input stays as it is.
        if (query == null || mapping == null) {
            return;
        }
        RequestBinder binder = new RequestBinder(query.getStatement(), mapping, null, input);
        // Parameters, then headers, then the uri inputs, each written to the same input item.
        binder.applyParams(input);
        binder.applyHeaders(input);
        binder.expandUri(input, mapping);
    }

    /** Like applyMapping, and the "{column}" values are also put into the given URIs. */
    public static void applyMappingForUris(SqlStatement query, ColumnList mapping, RSBItem input, ArrayList<String> uris) throws RSBException {
        if (query == null || mapping == null) {
            return;
        }
        RequestBinder binder = new RequestBinder(query.getStatement(), mapping, null, input);
        binder.applyParams(input);
        binder.applyHeaders(input);
        binder.expandUri(input, mapping);
        // A null list skips only the template step; the rest is still bound.
        if (uris != null) {
            binder.expandTemplates(uris, input, mapping);
        }
    }

    /** Same as applyMapping, with the query taken from the context ("query"). */
    public static void apply(RSBContext context, ColumnList mapping, RSBItem input) throws RSBException {
        // The context value must be a SqlStatement or null; anything else throws
        // ClassCastException.
        applyMapping((SqlStatement) context.getObject("query"), mapping, input);
    }

    /** Same as {@link #applyMappingForUris}. */
    public static void applyToQuery(SqlStatement query, ColumnList mapping, RSBItem input, ArrayList<String> uris) throws RSBException {
        applyMappingForUris(query, mapping, input, uris);
    }

    /**
     * Sets a value at a path ("/json/a/b" or "$.a.b") of the request document (the postdata
     * input; an empty one starts as {}). With the location {@link XmlConstants#PATH_LOOKUP} the
     * path must already be there, else the value is added.
     */
    public static void apply(RSBItem item, String path, String value, int location) throws RSBException {
        Vector<String> names = new Vector<String>();
        Vector<String> values = new Vector<String>();
        Vector<Integer> locations = new Vector<Integer>();
        names.add(path);
        values.add(value);
        locations.add(location);
        applyAll(item, names, values, locations);
    }

    /** Sets several values at once (see {@link #apply(RSBItem, String, String, int)}). */
    public static void applyAll(RSBItem item, Vector<String> paths, Vector<String> values, Vector<Integer> locations) throws RSBException {
        // The whole document is parsed once, all values are set, then it is written back once.
        String body = item.getAttr("postdata");
        JsonPath.Node root;
        if (StringUtil.isNullOrEmpty(body)) {
            root = new JsonPath.Node("json", JsonPath.OBJECT);
        } else {
            JsonPath doc = new JsonPath();
            doc.setInput(body);
            doc.parse();
            root = doc.getRoot();
        }
        for (int i = 0; i < paths.size(); i++) {
            // A null locations list, or one shorter than paths, means add; values must be at least
            // as long as paths.
            boolean lookup = locations != null && i < locations.size() && locations.get(i) == XmlConstants.PATH_LOOKUP;
            set(root, paths.get(i), values.get(i), lookup);
        }
        item.setAttr("postdata", root.toJson(false));
    }

    private static void set(JsonPath.Node root, String path, String value, boolean lookup) throws RSBException {
        List<String> parts = RestSupport.pathParts(RestSupport.toUrlPath(path));
        // The root stands for the document itself, so a leading "json" part is dropped.
        if (!parts.isEmpty() && parts.get(0).equals("json")) {
            parts.remove(0);
        }
        // A path that names only the root, such as "/json", is rejected.
        if (parts.isEmpty()) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, "The path " + path + " does not name a value of the request document."));
        }
        JsonPath.Node node = root;
        for (int i = 0; i < parts.size(); i++) {
            String name = parts.get(i);
            boolean last = i == parts.size() - 1;
            // A non-object parent yields no child, so lookup fails there and add stops with its
            // own error.
            JsonPath.Node child = node.type == JsonPath.OBJECT ? node.child(name) : null;
            if (child == null) {
                if (lookup) {
                    throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, "The path " + path + " is not in the request document."));
                }
                if (node.type != JsonPath.OBJECT) {
                    throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, "The path " + path + " goes through a value that is not an object."));
                }
                // Missing steps on the way become objects; the last becomes a string until it is
                // replaced below.
                child = new JsonPath.Node(name, last ? JsonPath.STRING : JsonPath.OBJECT);
                child.parent = node;
                node.children.add(child);
            }
            if (last) {
                JsonPath.Node leaf = new JsonPath.Node(name, value == null ? JsonPath.NULL : isNumber(value) ? JsonPath.NUMBER : JsonPath.STRING);
                leaf.text = value;
                leaf.parent = node;
                // The old value at the path is replaced as a whole, children included, keeping its
                // place among its siblings.
                node.children.set(node.children.indexOf(child), leaf);
            }
            node = child;
        }
    }

    private static boolean isNumber(String v) {
        // Worked: "12" and "-0.5" are numbers; "01", "+1" and "1e3" stay strings.
        return v.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?");
    }
}
