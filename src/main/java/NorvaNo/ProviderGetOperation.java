/*
 * Dispatches a provider Get to a format-specific operation: after initialize, it copies the query
 * slicer columns' values from the WHERE condition onto the item, then chooses the JSON, XML or CSV
 * operation name by format and calls the created operation with the item. For JSON an empty
 * jsonpath attribute defaults to the xpath attribute; any format other than JSON or XML also sets
 * operation to Get.
 */
package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

public class ProviderGetOperation extends RestOperationFactory implements RSBOperation {
  @Override
  public String info() {
    return "";
  }

  @Override
  public void exec(RSBContext context) throws RSBException {
    initialize(context);

    addSliceAttributes();

    String opName = "";
    String providerName = item.getAttr("xpath");

    if (format.equals("JSON")) {
      if (StringUtil.isEmpty(item.getAttr("jsonpath"))) {
        item.setAttr("jsonpath", providerName);
      }
      opName = "jsonproviderGet";
    }
    else if (format.equals("XML")) {
      opName = "xmlproviderGet";
    }
    else {
      item.setAttr("operation", "Get");
      opName = "csvproviderCSVOptionsWrapper";
    }

    this.context.call(super.createOperation(opName), item);
  }

  /**
   * Adds the values of the table's query slicer columns, taken from the query condition, to the item.
   */
  private void addSliceAttributes() throws RSBException {
    SqlStatement stmt = (SqlStatement) context.getObject("query");
    // nothing to add without a source and its query condition
    if (stmt.getSelect() == null || stmt.getSelect().getWhere() == null) {
      return;
    }

    String table = stmt.getSelect().getTableName();

    if (StringUtil.isEmpty(table)) {
      return;
    }

    SqlCondition queryExpr  = stmt.getSelect().getWhere();

    try {
      ConnectionBase conn = (ConnectionBase) context.getObject("connection");
      ResultTable[] tables = conn.findResultTables(null, null, table);

      // no metadata found for the table
      if (tables.length == 0) {
        return;
      }

      String queryslicer = tables[0].getAttribute("queryslicercolumn");

      if (StringUtil.isEmpty(queryslicer)) {
        return;
      }

      String[] columns = StringUtil.split(queryslicer, ",");
      // New reflected name and value pairs go after those already on the item, so ix starts at the
      // existing count; e.g. with 2 present and slicer a,b, a goes to index 2 and b to 3.
      int ix = item.getAttrCount("reflectedelementname");

      for (String column : columns) {
        String value = ConfigParser.getAttributeValue(queryExpr, column);

        item.setAttr(column, value);
        item.setAttr("reflectedelementname", column, ix);
        item.setAttr("reflectedelementvalue", value, ix++);
      }
    }
    catch (Exception ignored) {

    }
  }
}
