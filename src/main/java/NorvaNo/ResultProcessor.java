package NorvaNo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Turns a JSON response into rows for a {@link ResultCollector}: the element at the path ("/json"
 * is the document; "/json/data" a member of it) is one row when it is an object and one row per
 * item when it is an array. For each row its members are set as outputs of the context and the
 * collector's configure runs (it reads them from the output item); collect gets all rows at the
 * end.
 */
public class ResultProcessor {
  private final RSBContext context;
  private ResultCollector collector;

  public ResultProcessor(RSBContext context) {
    this.context = context;
  }

  public void setCollector(ResultCollector collector) {
    this.collector = collector;
  }

  public void process(String json, String path) throws RSBException {
    // Null or blank JSON fails below: as "no element" when the path has parts, else as "not JSON".
    String element = json == null ? "" : json.trim();
    // Empty and "json" parts are skipped wherever they are, so "/json/data" and "data" are the
    // same path.
    for (String seg : (path == null ? "" : path).split("/")) {
      if (seg.isEmpty() || seg.equals("json")) {
        continue;
      }
      // Only objects are walked into. An array or a plain value on the way gives the "no element"
      // error.
      element = element.startsWith("{") ? AuthSigner.JsonFields.parse(element).get(seg) : null;
      if (element == null) {
        throw new RSBException("ResultProcessor", "The response has no element at " + path + ".");
      }
      element = element.trim();
    }
    List<String> rows = new ArrayList<String>();
    if (element.startsWith("[")) {
      rows.addAll(AuthSigner.JsonFields.elements(element));
    } else if (element.startsWith("{")) {
      rows.add(element);
    } else {
      // At most 200 characters of the response go into the message.
      throw new RSBException("ResultProcessor", "The response is not JSON: " + (element.length() > 200 ? element.substring(0, 200) : element));
    }
    ArrayList<RSBItem> items = new ArrayList<RSBItem>();
    for (String row : rows) {
      RSBItem item = context.createItem();
      for (Map.Entry<String, String> f : AuthSigner.JsonFields.parse(row.trim()).entrySet()) {
        // Members whose value is null are not set on the item or as outputs.
        if (f.getValue() != null) {
          item.setAttr(f.getKey(), f.getValue());
          context.setOutput(f.getKey(), f.getValue());
        }
      }
      items.add(item);
      if (collector != null) {
        // configure runs once per row, right after that row's outputs are set.
        collector.configure(context);
      }
    }
    if (collector != null) {
      // collect runs once with all rows. An empty array gives an empty list.
      collector.collect(items);
    }
  }
}
