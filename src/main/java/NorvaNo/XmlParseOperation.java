/*
 * Reads XML from one or more URIs and turns it into output rows. exec reads its settings from
 * context inputs, builds either an XmlTableHandler listener (XMLTABLE) or an XmlDocumentHandler
 * (XML) with this object as the row handler, then loads each URI in turn. Each row reaches onRow,
 * which checks the first row's result code, adds headers, cookies, the resource URI, reflected
 * values and currency formatting, and pushes the item. When pusherrorsinresultset is set, per-URI
 * failures go into two parallel lists read through closeWriter and getErrorMessages instead of
 * being thrown. With pageidcolumns, the handler's saved indexes are restored from and written back
 * to a statestore object.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class XmlParseOperation extends UriDataLoader implements RowHandler, RSBOperation {
	/**
	 * Set at the start of exec; collectUris and onRow both read it, so it must be assigned before
	 * either runs.
	 */
	RSBContext context;

	/**
	 * Stays null unless currencyname inputs are given; onRow skips currency formatting while it is
	 * null.
	 */
	ArrayList<String> currencyNames;	
	
	boolean pushRowsNext = false;
	boolean pushErrorsInResultSet = false;
	/**
	 * failedUris and errorMessages grow together, so position i in one matches position i in the
	 * other.
	 */
	ArrayList<String> failedUris = new ArrayList<String>();
	ArrayList<String> errorMessages = new ArrayList<String>();

	int	limit = 0;
	boolean	includeResourceColumns = false;
	/**
	 * Updated before each load so onRow can write the URI into the resource column.
	 */
	String currentUri = null;

	/**
	 * Names and values come from paired inputs; the indexes are filled on the first row and reused
	 * for later rows.
	 */
	String[] reflectedNames = null;
	String[] reflectedValues = null;
	int[] reflectedIndexes = null;
	String[] pushHeaders;
	String[] pushCookies;	
	/**
	 * Taken from setUris, or collected from the uri inputs on the first exec and kept for later
	 * calls.
	 */
	List<String>	uris;

	public XmlParseOperation() {
		pushHeaders = null;
		pushCookies = null;
	}

	@Override
	public String info() {
		return "";
	}

	@Override
	public void exec(RSBContext inFilter) throws RSBException {

		// Assigned first because collectUris reads this.context.
		this.context = inFilter;
		if (this.uris == null) {
			this.uris = collectUris();
		}
		String parseDataStr = inFilter.getInput("parsedata");
		
		// parsedata defaults to true; when false, only the first URI is loaded and no parser is
		// configured, so an empty URI list throws IndexOutOfBoundsException.
		if (!StringUtil.toBoolean(parseDataStr, true)) {
			String uri = this.uris.get(0);
			this.load(inFilter, uri);
			return;
		}

		// parse the input
		boolean pageIdColumns = StringUtil.toBoolean(
				inFilter.getInput("pageidcolumns"), false);
		pushErrorsInResultSet = StringUtil.toBoolean(
				inFilter.getInput("pusherrorsinresultset"), false);
		includeResourceColumns = StringUtil.toBoolean(
				inFilter.getInput("includeresourcecolumns"), false);

		SavedIndexes		savedIndexes = null;
		StateStore statestore = null;
		// With pageidcolumns, a statestore object must be present in the context; the saved
		// indexes may still be null on a first run, and the handler then starts without them.
		if(pageIdColumns) {
			statestore = (StateStore) inFilter.getObject("statestore");
			savedIndexes = (SavedIndexes) statestore.get("xmlsavedindexes");
		}
		
		int hdrcnt = inFilter.getInputCount("pushresponseheader");
		if (hdrcnt > 0) {
			// Header names are lowercased here because onRow looks them up by these names; cookie
			// names below keep their case.
			pushHeaders= new String[hdrcnt];
			for (int i = 0; i < hdrcnt; i++) {
				String name = inFilter.getInput("pushresponseheader", i).toLowerCase();
				this.pushHeaders[i] = name;
			}
		}

		int cookiecnt = inFilter.getInputCount("pushresponsecookie");
		if (cookiecnt > 0) {
			this.pushCookies = new String[cookiecnt];
			for (int i = 0; i < cookiecnt; i++) {
				String name = inFilter.getInput("pushresponsecookie", i);
				this.pushCookies[i] = name;
			}
		}

		this.pushRowsNext = StringUtil.toBoolean(inFilter.getInput("pushrowsnext"), false);

		// Limit: parse paging offsets
		//
		this.limit = StringUtil.toInt(inFilter.getInput("Limit"), 0);
		int pagesize = StringUtil.toInt(inFilter.getInput("PageSize"), 1000);

		int temp = limit;
		if (this.limit > 0 && this.limit < pagesize) {
			temp = this.limit;
		}
		
		
		String parentTablePath = inFilter.getInput("parenttablepath");
		int collectionMode = TextSink.DELIMITED;
		// Any collectionmode other than PUSHEACHENTRY, in any case, leaves DELIMITED.
		if (StringUtil.valueOrDefault(inFilter.getInput("collectionmode"), "DELIMITED").toUpperCase().equals("PUSHEACHENTRY")) {
			collectionMode = TextSink.PUSH_EACH_ENTRY;
		}
		
		// decoding defaults to NONE, and utf8 is true only in that case.
		this.encoding = StringUtil.valueOrDefault(inFilter.getInput("decoding"), "NONE").toUpperCase();
		if(this.encoding.equalsIgnoreCase("NONE"))
			utf8 = true;
		else
			utf8 = false;

		// Currency config params
		for (int i = 0; i < inFilter.getInputItem().getAttrCount("currencyname"); i++) {
			// The list is created lazily, so it stays null when no currencyname is given.
			if (XmlParseOperation.this.currencyNames == null)
				XmlParseOperation.this.currencyNames = new ArrayList<String>();
			XmlParseOperation.this.currencyNames.add(inFilter.getInput("currencyname", i));
		}
		
		// Build the mapping elements.
		Hashtable elementMaps = new Hashtable();
		// Paths and names pair by index; if a path repeats, the later name replaces the earlier
		// one in the table.
		if (inFilter.getInputCount("elementmappath") !=
			inFilter.getInputCount("elementmapname")) {
			throw ExceptionHelper.newException(
				new ErrorDetail("You must specify an elementmappath for " +
					"each elementmapname, and vice versa."));
		}

		for (int i = 0; i < inFilter.getInputItem().getAttrCount("elementmappath");
			i++) {
			elementMaps.put(inFilter.getInput("elementmappath", i),
				inFilter.getInput("elementmapname", i));
		}

		// Build the aggregate paths/names.
		Hashtable aggregates = new Hashtable();
		if (inFilter.getInputCount("aggregatepath") != 
			inFilter.getInputCount("aggregatename")) {
			throw ExceptionHelper.newException(
				new ErrorDetail("You must specify an aggregatepath for " +
					"each aggregatename, and vice versa."));
		}
		for (int i = 0; i < inFilter.getInputItem().getAttrCount("aggregatepath");
			i++) {
			aggregates.put(inFilter.getInput("aggregatepath", i),
				inFilter.getInput("aggregatename", i));
		}

		// Push any special values into the value hash.
		if (!StringUtil.isNullOrEmpty(inFilter.getInput("resultcodexpath"))) {
			elementMaps.put(inFilter.getInput("resultcodexpath"),
				"resultcodexpath");
		}
		if (!StringUtil.isNullOrEmpty(inFilter.getInput("resultsuccesscode"))) {
			elementMaps.put(inFilter.getInput("resultsuccesscode"),
				"resultsuccesscode");
		}
		if (!StringUtil.isNullOrEmpty(inFilter.getInput("errormsgxpath"))) {
			elementMaps.put(inFilter.getInput("errormsgxpath"),
				"errormsgxpath");
		}

		// Build the list of reflected elements.
		// Start with field names
		if (inFilter.getInputCount("reflectedelementname") > 0) {
			if (inFilter.getInputCount("reflectedelementname") !=
				inFilter.getInputCount("reflectedelementvalue")) {
				throw ExceptionHelper.newException(
					new ErrorDetail("You must specify an reflectedelementvalue " +
						"for each reflectedelementname, and vice versa."));
			}

			int count = inFilter.getInputItem().getAttrCount("reflectedelementname");
			this.reflectedNames = new String[count];
			this.reflectedValues = new String[count];
			for (int i = 0; i < count; i++) {
				this.reflectedNames[i] = inFilter.getInput("reflectedelementname", i);
				this.reflectedValues[i] = inFilter.getInput("reflectedelementvalue", i);
			}
		}
		
		// choose handler
		String	parseType = StringUtil.valueOrDefault(inFilter.getInput("XMLFormat"), "XML").toUpperCase();
		
		if(!parseType.equals("XML") && !parseType.equals("XMLTABLE")) {
			throw ExceptionHelper.newException(new ErrorDetail(327683, 
					"Invalid xmlFormat specified: " + parseType));
		}

		// XMLTABLE uses a ByteSink listener with column name/value paths; XML uses a XmlDocumentHandler
		// handler with repeat elements and aggregates.
		if (parseType.equals("XMLTABLE")) {
			// XMLTABLE rows come from rowspath, with column names and values read from their own
			// paths; array flattening is always off.
			this.listener = new XmlTableHandler(inFilter);
			this.listener.setRowHandler(this);

			this.listener.setElementMaps(elementMaps);
			this.listener.setRowsPath(inFilter.getInput("rowspath"));
			this.listener.setColumnNamePath(inFilter.getInput("columnnamepath"));
			this.listener.setColumnValuePath(inFilter.getInput("columnvaluepath"));
			
			this.listener.setCollectionMode(collectionMode);			
			this.listener.setFlattenArrays(false);			
			
			this.listener.setQualifyColumns(StringUtil.valueOrDefault(inFilter.getInput("qualifycolumns"), "none"));
			this.listener.setDropPrefixCount(StringUtil.toInt(inFilter.getInput("dropprefixcount"), 0));
			this.listener.setFlattenRowLimit(StringUtil.toInt(inFilter.getInput("flattenrowlimit"), 0));
			
			Hashtable	rowcolumnmap = new Hashtable();
			if (inFilter.getInputCount("rowcolumnmapname") != 
				inFilter.getInputCount("rowcolumnmapalias")) {
				throw ExceptionHelper.newException(
					new ErrorDetail("You must specify an rowcolumnmapname for " +
						"each rowcolumnmapalias, and vice versa."));
			}
			for (int i = 0; i < inFilter.getInputItem().getAttrCount("rowcolumnmapname");	i++) {
				rowcolumnmap.put(inFilter.getInput("rowcolumnmapname", i),
						inFilter.getInput("rowcolumnmapalias", i));
			}
			this.listener.setRowColumnMap(rowcolumnmap);
			// Reset only after all settings are applied; unlike the XML handler, the listener is
			// not reset again per URI.
			this.listener.reset();
		} else {
			this.handler = new XmlDocumentHandler(inFilter);
			this.handler.setRowHandler(this);

			((XmlDocumentHandler)this.handler).setGetAllRepeatElementTags(StringUtil.toBoolean(
					inFilter.getInput("getallrepeatelementtags"), false));
			((XmlDocumentHandler)this.handler).setPushAttributes(StringUtil.toBoolean(inFilter.getInput("pushattributes"), false));			
			((XmlDocumentHandler)this.handler).setAcceptContentType(StringUtil.valueOrDefault(inFilter.getInput("acceptcontenttype"), ""));
			((XmlDocumentHandler)this.handler).setIdentifyAggregates(StringUtil.toBoolean(inFilter.getInput("identifyaggregates"), false));
			((XmlDocumentHandler)this.handler).setCollectionMode(collectionMode);
			((XmlDocumentHandler)this.handler).setPathDelimiter(StringUtil.valueOrDefault(inFilter.getInput("pathdelimiter"), ".").charAt(0));
			((XmlDocumentHandler)this.handler).setValueDelimiter(StringUtil.valueOrDefault(inFilter.getInput("valuedelimiter"), ","));
			
			((XmlDocumentHandler)this.handler).setQualifyColumns(StringUtil.valueOrDefault(inFilter.getInput("qualifycolumns"), "none"));
			((XmlDocumentHandler)this.handler).setDropPrefixCount(StringUtil.toInt(inFilter.getInput("dropprefixcount"), 0));
			((XmlDocumentHandler)this.handler).setFlattenRowLimit(StringUtil.toInt(inFilter.getInput("flattenrowlimit"), 0));
			((XmlDocumentHandler)this.handler).setPushOuterValueRow(StringUtil.toBoolean(inFilter.getInput("pushoutervaluerow"), false));
			((XmlDocumentHandler)this.handler).setSelfClosingTagsAsEmpty(StringUtil.toBoolean(inFilter.getInput("selfclosingtagsasempty"), false));
						
			((XmlDocumentHandler)this.handler).setDataModel(StringUtil.valueOrDefault(inFilter.getInput("datamodel"), ""));
			((XmlDocumentHandler)this.handler).setStrictMode(false);
			((XmlDocumentHandler)this.handler).setPushKeyColumn(StringUtil.toBoolean(inFilter.getInput("pushkeycolumn"), true));
			((XmlDocumentHandler)this.handler).setKeyColumnName(StringUtil.valueOrDefault(inFilter.getInput("keycolumnname"), ""));
			((XmlDocumentHandler)this.handler).setKeyColumnTableDelimiter(StringUtil.valueOrDefault(inFilter.getInput("keycolumntabledelimiter"), ":"));
			((XmlDocumentHandler)this.handler).setParentTablePath(parentTablePath);
			// Restores indexes stored by an earlier exec so numbering continues across calls.
			if(savedIndexes != null)
				((XmlDocumentHandler)this.handler).setSavedIndexes(savedIndexes.indexes);
			
			// build repeat element list
			ArrayList	repeatElementList = new ArrayList();
			for (int i = 0; i < inFilter.getInputItem().getAttrCount("repeatelement");	i++) {
				repeatElementList.add(inFilter.getInput("repeatelement", i));
			}
			this.handler.setElementMaps(elementMaps);
			this.handler.setAggregates(aggregates);
			((XmlDocumentHandler)this.handler).setRepeatElements(repeatElementList);
		}

		// reset all state
		this.failedUris.clear();
		this.errorMessages.clear();
		int count = this.uris.size();
		if (count > 1) {
			parseData = false;
		}

		// parse each uri
		try {
			for (int i = 0; i < count; i++) {
				// rowCount keeps growing across URIs, so comparing it with last detects a URI that
				// gave no rows: if last is 5 and rowCount is still 5 after load, the URI is
				// recorded as a failure.
				int last = rowCount;
				try {
					// The XML handler is reset before each URI so state from the previous document
					// does not carry over.
					if(this.handler != null)
						this.handler.reset();
					if (pushErrorsInResultSet) {
						this.currentUri = this.uris.get(i);
						this.load(inFilter, currentUri);

						// load can record an error in this.error instead of throwing; here it is
						// moved into the lists and cleared, so the next URI still runs and the
						// error is not rethrown at the end.
						if (this.error != null) {
							failedUris.add(currentUri);
							errorMessages.add(this.error.getMessage());
							this.error = null;
						} else if (last == rowCount) {
							failedUris.add(currentUri);
							errorMessages.add(
									"No results found in the file.  May be invalid XML or " +
							"an incorrect XML document structure for the table.");
						}
					} else {
						this.currentUri = this.uris.get(i);
						this.load(inFilter, currentUri);
					}
				} catch (RSBException e) {
					// Without pusherrorsinresultset the exception propagates, stopping the
					// remaining URIs, though the finally block still flushes.
					if (!pushErrorsInResultSet) {
						throw e;
					} else {
						// The failing URI is recorded from the i-th uri input.
						failedUris.add(inFilter.getInput("uri", i));
						errorMessages.add(e.getMessage());
						this.error = null;
					}
				}
			}
		} finally {
			// Runs whether the loop ends normally or by an exception.
			this.flushAndCheck();
		}
		
		// Indexes are saved only in XML mode with a statestore, so the next exec can restore them.
		if(statestore != null && this.handler != null) {
			savedIndexes = new SavedIndexes();
			savedIndexes.indexes = ((XmlDocumentHandler)this.handler).getSavedIndexes();
			statestore.put("xmlsavedindexes", savedIndexes);
		}

		// Rethrow any parse errors
		if(this.error != null)
			throw this.error;
	}
	
	/**
	 * Never reset by exec, so it counts every row across all URIs and every call on this instance;
	 * the first-row checks and rows@next depend on it.
	 */
	int	rowCount = 0;
	@Override
	public void onRow(RSBContext inFilter) throws RSBException {

		rowCount++;
		RSBItem	outputItem = this.context.getOutputItem();
		
		// The result check runs only for row 1. A resultcodexpath value that differs from
		// resultsuccesscode, ignoring case, raises error 327685 with the errormsgxpath value, so
		// "OK" against "ok" passes. Without a result code, any errormsgxpath attribute on its own
		// raises the error.
		if(rowCount == 1) {
			// only check one row for the result status.
			if (outputItem.getKeyIndex().containsKey("resultcodexpath")) {
				if (!outputItem.getAttr("resultcodexpath", 0).toLowerCase().
						equals(inFilter.getInput("resultsuccesscode").toLowerCase())) {
					// If the result code is not a match, raise an error
					// with the errormsgxpath value.
					throw ExceptionHelper.newException(
							new ErrorDetail(327685, 
									outputItem.getAttr("errormsgxpath", 0)));
				}
			} else if (outputItem.getKeyIndex().containsKey("errormsgxpath")) {
				throw ExceptionHelper.newException(new ErrorDetail(327685, 
						outputItem.getAttr("errormsgxpath", 0)));
			}
		}
		
		if(this.pushRowsNext){
			// Each row gets the running count, so the third row gets "3".
			outputItem.appendAttr("rows@next",StringUtil.fromInt(rowCount));
		}
		
		// push the configured headers
		if(this.pushHeaders != null && this.pagingState != null) {
			Hashtable headers = this.pagingState.getHeaders();			
			for(String name : this.pushHeaders) {
				outputItem.setAttr("header:" + name, (String) headers.get(name));
			}
		}
		
		if(this.pushCookies != null && this.pagingState != null) {
			Hashtable cookies = this.pagingState.getCookies();			
			for(String name : this.pushCookies) {
				outputItem.setAttr("cookie:" + name, (String) cookies.get(name));
			}
		}

		// Reflect any resource columns
		if(this.includeResourceColumns) {
			outputItem.setAttr(XmlTableOperation.RESOURCE_URI_COLUMN.toLowerCase(), this.currentUri);
		}
		
		if (reflectedValues != null) {
			// The first row sets reflected values by name and records their attribute indexes;
			// later rows set them by those indexes, which assumes the same attribute layout on
			// every row.
			if(rowCount == 1) {
				reflectedIndexes = new int[reflectedValues.length];
				for(int i = 0; i < this.reflectedNames.length; i++) {
					outputItem.setAttr(this.reflectedNames[i], reflectedValues[i]);
					reflectedIndexes[i] = outputItem.
						getAttrIndex(FormatterNames.toKey(this.reflectedNames[i]));
				}
			} else {
				this.reflectedNames = null;
				for(int i = 0; i < reflectedValues.length; i++) {
					outputItem.setAttr(reflectedIndexes[i], reflectedValues[i]);
				}				
			}
		}
		
		// Currency cast
		if(this.currencyNames != null) {
			for (String name : this.currencyNames) {
				String value = outputItem.getAttr(name);
				// Empty or missing values are left as they are; only non-empty ones are converted
				// with toCurrency.
				if(!StringUtil.isNullOrEmpty(value)) {
					outputItem.setAttr(name, StringUtil.toCurrency(value));
				}
			}
		}
		
		// Push the item
		this.context.pushItem();
	}

	/**
	 * Returns the same list exec fills, not a copy, so the next exec clears it.
	 */
	public ArrayList<String> closeWriter() {
		return this.failedUris;
	}

	/**
	 * Messages line up by position with the URIs from closeWriter.
	 */
	public ArrayList<String> getErrorMessages() {
		return errorMessages;
	}

	/**
	 * Must be called before exec to take effect; otherwise exec collects the URIs from the uri
	 * inputs.
	 */
	public void setUris(ArrayList<String> uris) {
		this.uris = uris;
	}

	/**
	 * Reads the uri inputs in order; with no uri inputs the list is empty.
	 */
	private List<String> collectUris() throws RSBException {
		List<String> list = new ArrayList<String>();
		int count = this.context.getInputCount("uri");
		for (int i = 0; i < count; i++) {
			list.add(this.context.getInput("uri", i));
		}
		return list;
	}

}
