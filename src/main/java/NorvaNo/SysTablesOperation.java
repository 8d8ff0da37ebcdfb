package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

/**
 * restadoSysTables: lists the tables of the connection's source with the table discovery of its
 * format: {@link JsonTableOperation3} for JSON, {@link XmlMetadataOperation} for XML, and the
 * csvv3opsListTables operation for CSV.
 */
public class SysTablesOperation extends RestOperationFactory implements RSBOperation {
    @Override
    public String info() {
        return "";
    }

    @Override
    public void exec(RSBContext context) throws RSBException {
        initialize(context);
        RSBOperation op;
        // The format names are compared exactly, with case. Any format other than JSON or XML is
        // listed as CSV.
        if (format.equals("JSON")) {
            op = new JsonTableOperation3();
        } else if (format.equals("XML")) {
            op = new XmlMetadataOperation();
        } else {
            op = createOperation("csvv3opsListTables");
        }
        this.context.call(op, item);
    }
}
