/*
 * Builds a lowercase map from column alias to source column and data type, then resolves the
 * configured select list against it. bindConfig reads the table's metadata node, and only when
 * odata:restrictcolumns is true does it load column info, either from the priv:columninfo
 * attribute or from the column definitions of the current or named operation. Subclasses read the
 * result through getColumnNames, getSourceName and getColumnFormat, and formatValue normalises
 * date and boolean text.
 */
package NorvaNo;

import java.util.Hashtable;
import java.util.Vector;

import rssbus.RSBException;

abstract class ODataColumnMapper implements ConfigAware {

  /**
   * Keys are lowercased aliases; columnNames keeps the same aliases in load order, where a
   * repeated alias is listed twice but its later info replaces the earlier.
   */
  protected Hashtable columnInfo = new Hashtable();
  protected Vector columnNames = new Vector();
  protected AttributeMap table = null;
  protected boolean selectAll = false;
  /**
   * Maps a lowercased source column to the name as written in odata:select.
   */
  protected Hashtable selectMap = new Hashtable();
  protected boolean restricted = true;
  protected OperationDef operation = null;

  @Override
  public void bindConfig(ContextBuilder context) throws RSBException {
    // A table set before binding is kept; otherwise the context's metadata node is used.
    if (table == null)
      table = context.getMetaNode();

    // Reset on each bind, so a later bind without the flag turns restriction off.
    restricted = true;

    if (StringUtil.parseBoolean(table.getAttr("odata:restrictcolumns"), false)) {
      loadColumnInfo(context);
    } else {
      restricted = false;
    }

    if (restricted) {
      String selectStr = table.getAttr("odata:select", true);

      if (!FormatterNames.isBlank(selectStr)) {
        String[] select = StringUtil.splitCommaList(selectStr, true);
        for (int i = 0; i < select.length; i++) {
          // A selected name with no alias mapping stands as its own source; with alias name mapped
          // to FullName, selecting Name stores fullname -> Name.
          String srcCol = getSourceName(select[i].toLowerCase());
          if (FormatterNames.isBlank(srcCol))
            srcCol = select[i];
          selectMap.put(srcCol.toLowerCase(), select[i]);
        }
      }
      // True only when nothing was selected and the operation has a * input; loadColumnInfo sets
      // operation only when priv:columninfo is empty.
      selectAll = selectMap.size() <= 0 && hasWildcardColumn(operation);
    }
  }

  private void loadColumnInfo(ContextBuilder context) {
    String data = table.getAttr("priv:columninfo", true);
    if (!StringUtil.isNullOrEmpty(data)) {
      String[] columns = StringUtil.split(data, ',');
      for (int i = 0; i < columns.length; i++) {
        // Each entry is DISPLAYCOL@BaseCol@DATATYPE and needs all three parts, or indexing them
        // fails.
        String[] column = StringUtil.split(columns[i], '@');
        columnNames.add(column[0].toLowerCase());
        //priv:columninfo, @ delimited; DISPLAYCOL@BaseCol@DATATYPE
        columnInfo.put(column[0].toLowerCase(), new ColumnInfo(column[1], column[2]));
      }
    }
    else {
      // The operation on top of the call stack wins; _opname is consulted only when the stack is
      // empty.
      if (context.session.callStack.size() > 0) {
        OperationCall op = (OperationCall) context.session.callStack.peek();
        if (op != null)
          operation = op.getOperation();
      }
      else {
        String opName = table.getAttr("_opname", false);
        if (opName != null)
          operation = (OperationDef) context.session.operations.get(opName);
      }

      if (operation != null && operation.columns.size() > 0) {
        for (int i = 0; i < operation.columns.size(); i++) {
          ParamDef param = (ParamDef) operation.columns.get(i);
          String columnName = param.name;
          String baseCol = param.baseColumn;
          // A column without a base column maps to itself.
          if (StringUtil.isNullOrEmpty(baseCol))
            baseCol = columnName;
          String type = param.type;
          columnNames.add(columnName.toLowerCase());
          columnInfo.put(columnName.toLowerCase(), new ColumnInfo(baseCol, type));
        }
      }
    }
  }

  protected Vector getColumnNames() {
    return columnNames;
  }

  protected String getSourceName(String alias) {
    if (!FormatterNames.isBlank(alias)) {
      if (columnInfo.containsKey(alias))
        return ((ColumnInfo) columnInfo.get(alias)).sourceName;
    }
    return "";
  }

  protected String getColumnFormat(String alias) {
    if (!FormatterNames.isBlank(alias)) {
      if (columnInfo.containsKey(alias)) {
        return ((ColumnInfo) columnInfo.get(alias)).format;
      }
    }
    return "";
  }



  public static String formatValue(String val, String format)
    throws RSBException {
    // Fixed ISO-style pattern with fractional seconds and zone.
    return formatValueWithPattern(val, format, "yyyy-MM-dd'T'HH:mm:ss.ffffzzz");
  }

  public static String formatValueWithPattern(String val, String format, String pattern) throws RSBException
  {
    // Date and datetime (any case) are reparsed and reformatted, Boolean becomes true or false
    // with false for unparsable text, and any other format returns val unchanged.
    if (StringUtil.equalsIgnoreCase(format, "Date") || StringUtil.equalsIgnoreCase(format, "datetime")) {
      val = Clock.parse(val).format(pattern);
    }
    else if (StringUtil.equalsIgnoreCase(format, "Boolean")) {
      val = StringUtil.toBoolean(val, false) ? "true" : "false" ;
    }
    return val;
  }

  /**
   * Checks inputs, not columns: any input named exactly * counts as a wildcard select.
   */
  public static boolean hasWildcardColumn(OperationDef operation) {
    if (operation == null)
      return false;

    for (int i = 0; i < operation.inputs.size(); i++) {
      ParamDef param = (ParamDef) operation.inputs.get(i);
      if (param.name.equals("*"))
        return true;
    }
    return false;
  }

  public class ColumnInfo {
    public String sourceName;
    public String format;

    public ColumnInfo(String sourceName, String format) {
      this.sourceName = sourceName;
      this.format = format;
    }
  }
}
