package NorvaNo;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Gives the rows of a paged (batch) read the column names of their table. The read maps values to
 * lower-case column names; once the mapper has learnt the table's columns (mapColumns and its
 * variants, before the read), record renames the attributes of each row to the names the table
 * declares.
 */
public class MetadataMapper {
    private final String table;
    /** Lower-case column name to the declared name. */
    private final Map<String, String> names = new HashMap<String, String>();

    public MetadataMapper(RSBItem input, SqlStatement query) throws RSBException {
        // The table comes from the input's query:table attribute.
        this.table = input.getAttr("query:table");
    }

    /** Learns the declared column names of the table the read serves. */
    public void mapColumns(RSBItem input, RSBContext context) throws RSBException {
        learn(context);
    }

    /** Same as mapColumns; for JSONROWS reads (mapRows) the row column aliases are learnt too. */
    public void mapColumnsWithFormat(RSBItem input, RSBContext context, boolean mapRows) throws RSBException {
        learn(context);
        if (mapRows) {
            learnAliases(input);
        }
    }

    /** Like mapColumnsWithFormat, with the row column aliases read from the output item. */
    public void mapRowColumns(RSBItem input, RSBContext context, boolean mapRows, RSBItem output) throws RSBException {
        learn(context);
        if (mapRows && output != null) {
            learnAliases(output);
        }
    }

    /** Whether the row has values to rename (a named, non-empty item). */
    public boolean accepts(RSBItem item) throws RSBException {
        // Vector items, empty items and a mapper with no learnt names leave rows as read.
        return item != null && !item.isVectorItem() && !names.isEmpty() && item.listAttrs().length > 0;
    }

    /** Renames the row's attributes to the declared column names. */
    public void record(RSBItem item) throws RSBException {
        for (String attr : item.listAttrs()) {
            String declared = names.get(attr.toLowerCase());
            // Skips attributes with no declared name and those that already carry it.
            if (declared == null || declared.equals(attr)) {
                continue;
            }
            // Every value is copied before clearAttrs drops them, then set under the declared name
            // in the same order.
            int count = item.getAttrCount(attr);
            Vector<String> values = new Vector<String>();
            for (int i = 0; i < count; i++) {
                values.add(item.getAttr(attr, i));
            }
            item.clearAttrs(attr);
            item.setAttrValues(declared, values);
        }
    }

    private void learn(RSBContext context) throws RSBException {
        // Learns only once. Later calls keep the first names, and without a table nothing is
        // learnt.
        if (!names.isEmpty() || StringUtil.isNullOrEmpty(table)) {
            return;
        }
        Object connection = context.getObject("connection");
        // Without connection settings in the context, no names are learnt and rows are left as
        // read.
        if (!(connection instanceof ConnectionSettings)) {
            return;
        }
        ConnectionSettings settings = (ConnectionSettings) connection;
        for (Column c : ConfigParser.getColumns(settings, settings.getCatalog(), settings.getSchema(), table)) {
            // Lower-case keys let a row attribute of any case find its declared name.
            names.put(c.getName().toLowerCase(), c.getName());
        }
    }

    private void learnAliases(RSBItem item) throws RSBException {
        for (int i = 0; i < item.getAttrCount("rowcolumnmapalias"); i++) {
            String alias = item.getAttr("rowcolumnmapalias", i);
            // An alias maps to itself and never replaces a declared column name.
            if (alias != null && !names.containsKey(alias.toLowerCase())) {
                names.put(alias.toLowerCase(), alias);
            }
        }
    }
}
