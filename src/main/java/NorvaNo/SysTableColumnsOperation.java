package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

/**
 * restadoSysTableColumns: describes the columns of a table with the column discovery of the
 * connection's format: {@link JsonTableOperation2} for JSON, {@link TableMetadataOperation} for
 * XML, and the csvv3opsListColumns operation for CSV.
 */
public class SysTableColumnsOperation extends RestOperationFactory implements RSBOperation {
    @Override
    public String info() {
        return "";
    }

    @Override
    public void exec(RSBContext context) throws RSBException {
        initialize(context);
        RSBOperation op;
        // The format names are compared exactly, with case. Every other format goes to the CSV
        // branch.
        if (format.equals("JSON")) {
            op = new JsonTableOperation2();
        } else if (format.equals("XML")) {
            op = new TableMetadataOperation();
        } else {
            // the CSV operations read the connection's settings (URI, FMT, HDR ...) from their input
            ItemPropertyMerger.applyConfig(context, (ConnectionBase) context.getObject("connection"), item);
            // the columns are those of the table's own file (its other:uri), not of the URI's folder
            ResultTable table = StringUtil.isNullOrEmpty(item.getAttr("TableName")) ? null
                    : ConfigParser.findTable(context, item.getAttr("TableName"), false);
            if (table != null && !StringUtil.isNullOrEmpty(table.getProperty("other:uri"))) {
                item.setAttr("URI", table.getProperty("other:uri"));
            }
            op = createOperation("csvv3opsListColumns");
        }
        // The same item is passed on, so the URI set above reaches the CSV operation.
        this.context.call(op, item);
    }
}
