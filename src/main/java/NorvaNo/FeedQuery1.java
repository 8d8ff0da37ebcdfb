package NorvaNo;

import java.util.ArrayList;
import java.util.List;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

/**
 * Finds the tables of a JSON resource (the uri input): pushes one item per repeat element, its
 * "repeatelement" attribute holding the element path of an array of objects ("/json/people"), in
 * the order the arrays first occur. With the DOCUMENT data model (the default) only the
 * outermost such arrays count; with FLATTENEDDOCUMENTS and RELATIONAL nested ones count too. A
 * resource without such arrays is one table, "/json". Reading a resource that is not JSON fails.
 */
public class FeedQuery1 extends JsonOperationBase implements RSBOperation {

    /** Records the paths of the arrays whose elements are objects. */
    private static final class ArrayFinder extends JsonStreamParser {
        final List<String> paths = new ArrayList<String>();

        ArrayFinder(RSBContext context) throws RSBException {
            super(context);
        }

        @Override
        public void startElement(String name) {
            super.startElement(name);
            // A path is recorded once, at its first occurrence, however many objects the array
            // holds.
            if (name.equals("{") && tokenStack.depth() >= 3 && "[".equals(tokenStack.tokenAt(tokenStack.depth() - 3))) {
                // an object that is an element of an array
                String path = currentPath.toString();
                if (!paths.contains(path)) {
                    paths.add(path);
                }
            }
        }
    }

    @Override
    public String info() {
        return "";
    }

    @Override
    public void exec(RSBContext context) throws RSBException {
        String uri = context.getInput("uri");
        if (StringUtil.isNullOrEmpty(uri)) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, "The uri attribute must be specified."));
        }
        ArrayFinder finder = new ArrayFinder(context);
        String format = StringUtil.valueOrDefault(context.getInput("JSONFormat"), "JSON").toUpperCase();
        if (format.equals("LDJSON")) {
            finder.setFormat("LDJSON");
        }
        parser = finder;
        processUri(context, uri);

        List<String> found = new ArrayList<String>();
        // LDJSON gives /json first, since each line is a row of that table.
        if (format.equals("LDJSON")) {
            found.add("/json");
        }
        String model = StringUtil.valueOrDefault(context.getInput("DataModel"), "DOCUMENT").toUpperCase();
        for (String path : finder.paths) {
            // Skips a path already listed, such as /json.
            if (found.contains(path)) {
                continue;
            }
            if (model.equals("DOCUMENT")) {
                boolean nested = false;
                for (String other : finder.paths) {
                    // The trailing "/" keeps /json/ab from counting as nested under /json/a.
                    if (!other.equals(path) && path.startsWith(other + "/")) {
                        nested = true;
                        break;
                    }
                }
                // In the DOCUMENT model, LDJSON gives only /json. The other models still add each
                // array path, nested ones included.
                if (nested || (format.equals("LDJSON"))) {
                    continue;
                }
            }
            found.add(path);
        }
        // No arrays of objects found means the whole resource is one table.
        if (found.isEmpty()) {
            found.add("/json");
        }
        for (String path : found) {
            context.setOutput("repeatelement", path);
            context.pushItem();
        }
    }
}
