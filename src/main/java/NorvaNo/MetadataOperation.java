/*
 * Infers a column schema from XML rows and emits one metadata item per column. exec reads options
 * from the context and sets up an XmlRowReader in schema-only, path-tracking mode with this object
 * as listener. It runs the request, raises a stored error or a failing result code, then writes
 * the metadata. onRows takes each column name from the first row and marks columns holding several
 * values as repeated strings. It feeds values to a TypeInferrer until the row scan depth is
 * passed. writeColumnMetadata turns each delimited path into a column name and an XPath and
 * outputs type, size and fixed flags.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class MetadataOperation extends BaseOperation2 implements RowBatchListener, RSBOperation {

	/**
	 * Only the first character is used, because exec cuts the input to one character.
	 */
	String pathDelimiter = "|";
	boolean rowScanDetection = true;
	/**
	 * A value of zero or less removes the row limit in onRows.
	 */
	int rowScanDepth = 0;

	TypeInferrer columnTypes = new TypeInferrer(ParserSettings.defaults());
	/**
	 * Maps a column name to the index where several values were first seen; only its keys are read
	 * later.
	 */
	Hashtable<String, Integer> repeatedColumns = new Hashtable<String, Integer>();
	int itemCount = 0;
	/**
	 * Null until the first row arrives; then indexed by each column's position in that row.
	 */
	String[] columnNames = null;

	@Override
	public String info() {
		return "";
	}

	@Override
	public void exec(RSBContext context) throws RSBException {
		// Any scheme other than "rowscan", compared case-insensitively, turns type detection off.
		rowScanDetection = StringUtil.equalsIgnoreCase(StringUtil.valueOrDefault(context.getInput("TypeDetectionScheme"), "rowscan"), "rowscan");
		rowScanDepth = StringUtil.toInt(context.getInput("RowScanDepth"), 100);

		// The page size never exceeds the row scan depth.
		int pageSize = StringUtil.toInt(context.getInput("PageSize"), 1000);
		// For example, RowScanDepth 100 with PageSize 1000 reads pages of 100 rows.
		if (rowScanDepth < pageSize) {
			pageSize = rowScanDepth;
		}

		pathDelimiter = StringUtil.valueOrDefault(context.getInput("pathdelimiter"), "|").substring(0, 1);
		
		decoding = StringUtil.valueOrDefault(context.getInput("decoding"), "NONE").toUpperCase();
		// Decoding is skipped unless the input is HTML or XML.
		if(!decoding.equalsIgnoreCase("HTML") && !decoding.equalsIgnoreCase("XML")){
			skipDecoding = true;
		}else{
			skipDecoding = false;
		}

		// Configure a new reader.
		reader = new XmlRowReader(context);
		reader.setListener(this);
		reader.setPageSize(pageSize);
		reader.setReadAttributes(true);
		reader.setReadNamespaces(false);
		reader.setSkipEmpty(false);
		reader.setTrackPaths(true);
		reader.setPathDelimiter(pathDelimiter.charAt(0));
		reader.setSchemaOnly(true);
		
		// Maps each configured path to a role name; the checks after the run look up
		// getExtraValues by these role names and expect Vector values.
		Hashtable<String, String> extraPaths = new Hashtable<String, String>();
		if (!StringUtil.isNullOrEmpty(context.getInput("resultcodexpath"))) {
			extraPaths.put(context.getInput("resultcodexpath"), "resultcodexpath");
		}
		if (!StringUtil.isNullOrEmpty(context.getInput("resultsuccesscode"))) {
			extraPaths.put(context.getInput("resultsuccesscode"), "resultsuccesscode");
		}
		if (!StringUtil.isNullOrEmpty(context.getInput("errormsgxpath"))) {
			extraPaths.put(context.getInput("errormsgxpath"), "errormsgxpath");
		}
		
		ArrayList<String> repeatXpathList = new ArrayList<String>();
		// repeatelement may be given several times; each value is read by index.
		for(int i = 0; i < context.getInputItem().getAttrCount("repeatelement"); i++){
			repeatXpathList.add(context.getInput("repeatelement", i));
		}
		
		boolean indexPN = StringUtil.toBoolean(context.getInput("indexparentnodes"), true);
		reader.setIndexParentNodes(indexPN);
		
		ArrayList<String> subrepeatXpathList = new ArrayList<String>();
		for(int i = 0; i < context.getInputItem().getAttrCount("subrepeatelement"); i++){
			subrepeatXpathList.add(context.getInput("subrepeatelement", i));
		}
		reader.setSubRepeatElements(subrepeatXpathList);
		
		boolean getAllNodes = StringUtil.toBoolean(context.getInput("getallrepeatelementtags"), true);
		reader.setRepeatElements(extraPaths, repeatXpathList, getAllNodes);
		
		runRequest(context);

		// Rethrows an error stored during the run before any metadata is written.
		if (error != null) {
			throw error;
		}

		Hashtable extraNodes = reader.getExtraValues();
		if (extraNodes.containsKey("resultcodexpath")) {
			// A result code other than the success code, compared case-insensitively, is raised
			// with the first errormsgxpath value as message, or the result code when none matched.
			if(!((String)((Vector)extraNodes.get("resultcodexpath")).get(0)).toLowerCase().equals(context.getInput("resultsuccesscode").toLowerCase())){
				throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, 327685, (String)((Vector)extraNodes.get(extraNodes.containsKey("errormsgxpath") ? "errormsgxpath" : "resultcodexpath")).get(0)));
			}
		}else if (extraNodes.containsKey("errormsgxpath")) {
			throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, 327685, (String)((Vector)extraNodes.get("errormsgxpath")).get(0)));
		}

		writeColumnMetadata(context);
	}

	@Override
	public void onEnd(RSBContext arg0) throws RSBException {

	}


	@Override
	public void onRows(ArrayList<RSBItem> rows) throws RSBException {
		// Iterate through the rows.
		for (RSBItem row : rows) {
			// itemCount runs across all batches, so the depth limit applies to the whole read.
			itemCount++;

			// With depth 100, row 101 cancels the read and the rest of its batch is ignored.
			if (rowScanDepth > 0 && itemCount > rowScanDepth) {
				// Once we hit the max row depth, stop processing rows.
				cancel();
				return;
			}

			// Get the column names & order the first time through.
			if (columnNames == null) {
				// Filling the array by key index keeps names in row attribute order; later rows
				// are read by the same positions.
				columnNames = new String[row.getKeyIndex().size()];
				Enumeration keys = StringUtil.keys(row.getKeyIndex());
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					int index = ((Integer) row.getKeyIndex().get(key)).intValue();
					columnNames[index] = key;
				}
			}

			// Iterate through the columns.
			for (int i = 0; i < columnNames.length; i++) {
				// A column with several values in any row is forced to string and later written as
				// delimited.
				if (row.getAttrCount(i) > 1) {
					if (!repeatedColumns.containsKey(columnNames[i])) {
						repeatedColumns.put(columnNames[i], i);
					}
					columnTypes.setType(columnNames[i], "string");
				}

				// Only the first value of each column feeds type inference.
				columnTypes.addValue(columnNames[i], row.getAttr(i, 0));

				// Without row scan detection every column is treated as a string.
				if (!rowScanDetection) {
					columnTypes.setType(columnNames[i], "string");
				}
			}

		}
	}

	private void writeColumnMetadata(RSBContext context) throws rssbus.RSBException {
		// No rows were read, so there are no columns to describe.
		if (columnNames == null) {
			return;
		}

		// Do we need to sort the columns?
		if (StringUtil.toBoolean(context.getInput("sorttablecolumns"), true)) {
			boolean ordinalSort = StringUtil.toBoolean(context.getInput("sorttablecolumnsordinal"), false);
			// Sorting reorders only the names; each name still keys its own type and repeat data.
			columnNames = StringUtil.sort(columnNames, ordinalSort);
		}

		// Write column metadata.
		for (int i = 0; i < columnNames.length; i++) {
			// Clearing first keeps attributes such as ColumnSize from an earlier column off later
			// items.
			context.getOutputItem().clearAttrs("*");
			context.setOutput("ColumnName", toColumnName(columnNames[i]));
			context.setOutput("TableName", context.getInput("TableName"));
			context.setOutput("IsKey", "false");

			// Set the data type name and size.
			String dataType = columnTypes.getType(columnNames[i]);
			String numType = "NumericPrecision";
			// Currency is reported as decimal, and decimal gets no size attribute because numType
			// becomes null.
			if (dataType.equals("currency")) {
				dataType = "decimal";
			}
			if (dataType.equals("decimal")) {
				numType = null;
			}
			context.setOutput("DataTypeName", dataType);

			// Determine if NumericPrecision or ColumnSize are applicable to this
			// type.
			String sizeAttr = null;
			// string outputs ColumnSize, boolean and date types output nothing, and other numeric
			// types output NumericPrecision.
			if (dataType.equals("string")) {
				sizeAttr = "ColumnSize";
			} else if (dataType.equals("boolean") || dataType.equals("date") || dataType.equals("datetime")) {
				sizeAttr = null;
			} else {
				sizeAttr = numType;
			}
			if (sizeAttr != null) {
				context.setOutput(sizeAttr, "" + columnTypes.getSize(columnNames[i]));
			}

			// Other static values
			context.setOutput("Required", "false");
			context.setOutput("IsReadOnly", "true");
			context.setOutput("Description", "This is a generated column, no description is available.");

			// Custom meta data.
			context.setOutput("other:xPath", toXPath(columnNames[i]));
			if (repeatedColumns.containsKey(columnNames[i])) {
				context.setOutput("other:valueFormat", "delimited");
			}

			// Meta table flag.
			context.setOutput("@isschema", "true");
			// Pushes one output item per column.
			context.pushItem();
		}
	}

	/**
	 * Converts a delimited path to a column name.
	 */
	private String toColumnName(String path) throws RSBException {
		// Only one leading delimiter is removed: "|root|item|name" becomes "root_item_name" before
		// toIdentifier.
		if (path.startsWith(pathDelimiter)) {
			path = path.substring(pathDelimiter.length());
		}
		path = StringUtil.toIdentifier(StringUtil.replace(path, pathDelimiter, "_"));
		return path;
	}

	/**
	 * Converts a delimited path to a xPath.
	 */
	private String toXPath(String path) throws RSBException {
		if (path.startsWith(pathDelimiter)) {
			path = path.substring(pathDelimiter.length());
		}
		// The result has no leading slash: "|root|item" becomes "root/item".
		path = StringUtil.replace(path, pathDelimiter, "/");
		return path;
	}
}
