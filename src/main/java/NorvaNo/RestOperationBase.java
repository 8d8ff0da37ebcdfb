/*
 * Turns RSSBus input items and field maps into path attributes and runs a parse or REST call
 * operation. initialize reads the connection, query and parameters from the context and builds an
 * output item from the input, and it has to run before execution, which uses the connection. The
 * execute paths map each field to a path and name attribute pair, apply any table mapping, then
 * either run the operation in one call when batchMode is set, or start an iterator stored in the
 * state store and pull one page of rows. Static helpers check and rewrite repeatelement paths and
 * derive a root table name, and writeErrorInfo records failed URIs in an ErrorInfo table.
 */
package NorvaNo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import rssbus.RSBCallback;
import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBIterator;

public class RestOperationBase
{
	/**
	 * Default only; initialize replaces it with the uriseparator attribute.
	 */
	protected String uriSeparator = ",";
	protected char wildcard = '*';
	
	protected static final ItemDescriptor errorInfoType = ItemDescriptor.builder("ErrorInfo").build();
	
	protected Vector entries = new Vector();
	
	protected RSBContext context = null;
	protected RSBItem outputItem = null;
	
	protected Connection2 connection = null;
	protected SqlStatement query;
	protected Parameters parameters;
	
	protected RSBIterator iterator;
	
	protected ArrayList<String> uris;

	/**
	 * True runs operations through context.call; false uses an iterator paged by
	 * fetchRowsWithState.
	 */
	protected boolean batchMode = false;
	
	/**
	 * Created on the first batch execution that has a table mapping, then reused.
	 */
	protected MetadataMapper tableMapper;
	
	protected void initialize(RSBContext prm_context) throws RSBException
	{
		context = prm_context;
		
		connection = (Connection2)context.getObject("connection");
		query = (SqlStatement)context.getObject("query");
		parameters = (Parameters)context.getObject("parameters");
		
		outputItem = context.createItem();
		StringUtil.copyAttributes(context.getInputItem(), outputItem, false);
		
		ConnectionDefaults.applyConnectionDefaults(context, outputItem);
		
		uriSeparator = outputItem.getAttr("uriseparator");
	}
	
	protected static void checkNestedPathList(ArrayList<String> pathlist, String datamodel) throws RSBException
	{
		String[]paths = pathlist.toArray(new String[0]);
		
		checkNestedPaths(paths, datamodel);
	}
	
	protected static void checkNestedPaths(String[]paths, String datamodel) throws RSBException
	{
		// Only the DOCUMENT model (any case) with two or more paths is checked. Each path is
		// compared with outer: a longer path starting with outer fails, a shorter one that
		// prefixes outer fails, and any other shorter path becomes the new outer. For example
		// ["$.a", "$.a.b"] throws, while ["$.a.b", "$.c"] passes and leaves outer as "$.c".
		if(datamodel.toUpperCase().equals("DOCUMENT") && paths.length > 1){
			String outer = "";
			
			for(int i = 0; i < paths.length; i++){
				if(i == 0){
					outer = paths[i];
					continue;
				}
				
				int outerLength = outer.length();
				int pathLength = paths[i].length();
				
				// Paths of equal length are never counted as nested, even when identical.
				if(outerLength == pathLength) continue;
				
				if(outerLength < pathLength){
					if(paths[i].startsWith(outer)){
						throw ExceptionHelper.newException(new ErrorDetail("Nested JSONPaths cannot be specified when using the Document Data Model."));
					}
				}else{
					if(outer.startsWith(paths[i])){
						throw ExceptionHelper.newException(new ErrorDetail("Nested JSONPaths cannot be specified when using the Document Data Model."));
					}else{
						outer = paths[i];
					}
				}
			}
		}
	}
	
	protected static String getMetadataUri(RSBItem item) throws RSBException
	{
		// metadatadiscoveryuri takes priority; otherwise the first uri value is used, if there is
		// one.
		String metadataUri = item.getAttr("metadatadiscoveryuri");
		
		if(StringUtil.isNullOrEmpty(metadataUri)){
			int uriCount = item.getAttrCount("uri");
			
			if(uriCount > 0){
				metadataUri = item.getAttr("uri", 0);
			}
		}
		
		return metadataUri;
	}
	
	protected static String getRootTableName(RSBItem item, String uri) throws RSBException
	{
		if(StringUtil.isNullOrEmpty(uri)){
			uri = getMetadataUri(item);
		}
		
		String rootTableName = item.getAttr("roottablename");
		
		// Only local-style locations with no explicit roottablename are used: the last segment,
		// minus its final extension, becomes the name, e.g. C:\data\people.json gives people and
		// a.tar.gz gives a.tar.
		if(!StringUtil.isNullOrEmpty(uri) && !uri.toLowerCase().startsWith("http://") && !uri.toLowerCase().startsWith("https://") && StringUtil.isNullOrEmpty(rootTableName)){
			uri = uri.replace("\\", "/");
			String[]parts = StringUtil.splitByChar(uri, '/');
			
			if(parts.length > 0){
				String name = parts[parts.length - 1];
				int idx = name.lastIndexOf('.');
				
				if(idx >= 0){
					rootTableName = name.substring(0, idx);
				}else{
					rootTableName = name;
				}
			}
		}
		
		// For example an http URI with no roottablename ends up as JSONData.
		rootTableName = StringUtil.defaultIfEmpty(rootTableName, "JSONData");
		
		return rootTableName;
	}
	
	protected static String applyVerticalTable(RSBItem item, String repeatElementValue, String rootPath, String objPath, String vtableName, String datamodel) throws RSBException
	{
		String rootRepeatElement = "";
		// Returns the repeat element whose last segment is objPath (or "$." when objPath equals
		// rootPath), and rewrites the repeatelement attributes with vtableName appended to the
		// matching one. Example: objPath book, vtableName authors turns $.store.book into
		// $.store.book.authors, and $. into $.authors.
		boolean isRelationalModel = datamodel.toUpperCase().equals("RELATIONAL") ? true : false;
		boolean useVTable = !StringUtil.isNullOrEmpty(vtableName);
		boolean tryRoot = false;
		
		if(useVTable){
			tryRoot = objPath.equalsIgnoreCase(rootPath);
		}
		
		int cnt = item.getAttrCount("repeatelement");
		
		if(cnt > 0){
			ArrayList<String> pathList = new ArrayList<String>();
			
			for(int i = 0; i < cnt; i++){
				String repeatElement = item.getAttr("repeatelement", i);
				
				repeatElement = StringUtil.defaultIfEmpty(repeatElement, "");
				
				// A semicolon at index 0 does not count as a list, so that value is treated as a
				// single path.
				int idx = repeatElement.indexOf(";");
				
				if(idx > 0){
					String[]repeatElementList = StringUtil.splitDelimited(item.getAttr("repeatelement", i), true, ";");
					
					for(String sourceRepeatElemennt : repeatElementList){
						if(useVTable){
							// When a vertical table is used, non-matching paths are left out of
							// pathList, so they are removed from the attributes below.
							if(sourceRepeatElemennt.endsWith("." + objPath) || sourceRepeatElemennt.endsWith("/" + objPath) || (tryRoot && sourceRepeatElemennt.equals("$."))){
								rootRepeatElement = sourceRepeatElemennt;
								pathList.add(sourceRepeatElemennt + (sourceRepeatElemennt.endsWith(".") || sourceRepeatElemennt.endsWith("/") ? "" : ".") + vtableName);
							}
						}else{
							pathList.add(sourceRepeatElemennt);
						}
					}
				}else{
					String sourceRepeatElement = item.getAttr("repeatelement", i);
					
					if(useVTable){
						if(sourceRepeatElement.endsWith("." + objPath) || sourceRepeatElement.endsWith("/" + objPath) || (tryRoot && sourceRepeatElement.equals("$."))){
							rootRepeatElement = sourceRepeatElement;
							pathList.add(sourceRepeatElement + (sourceRepeatElement.endsWith(".") || sourceRepeatElement.endsWith("/") ? "" : ".") + vtableName);
						}
					}else{
						pathList.add(sourceRepeatElement);
					}
				}
			}
			
			// The nested check runs on the rewritten list, then the attributes are replaced in
			// full.
			checkNestedPathList(pathList, datamodel);
			
			item.clearAttrs("repeatelement");
			
			for(int i = 0; i < pathList.size(); i++){
				item.setAttr("repeatelement", pathList.get(i), i);
			}
			
			pathList.clear();
			
		}else if(!StringUtil.isNullOrEmpty(repeatElementValue)){
			String[]repeatElementList = StringUtil.splitDelimited(repeatElementValue, true, ";");
			
			// Here the nested check runs on the original paths, before any rewriting.
			checkNestedPaths(repeatElementList, datamodel);
			
			String vtablePath = "";
			
			// Only the first matching element sets vtablePath.
			if(useVTable){
				for(String sourceRepeatElement : repeatElementList){
					if(sourceRepeatElement.endsWith("." + objPath) || sourceRepeatElement.endsWith("/" + objPath) || (tryRoot && sourceRepeatElement.equals("$."))){
						rootRepeatElement = sourceRepeatElement;
						vtablePath = sourceRepeatElement;
						vtablePath += sourceRepeatElement.endsWith(".") || sourceRepeatElement.endsWith("/") ? "" : ".";
						vtablePath += vtableName;
						break;
					}
				}
			}

			int idx = 0;
			
			for(String sourceRepeatElement : repeatElementList){
				String repeatElement = sourceRepeatElement;

				if(useVTable){
					// The matched element gets the vertical table appended. The relational model
					// drops every other element, while other models keep only those starting with
					// the extended vtablePath.
					if(sourceRepeatElement.equals(rootRepeatElement)){
						repeatElement += sourceRepeatElement.endsWith(".") || sourceRepeatElement.endsWith("/") ? "" : ".";
						repeatElement += vtableName;
					}else if(isRelationalModel || !repeatElement.startsWith(vtablePath)){
						repeatElement = null;
					}
				}
				
				if(repeatElement != null){
					// idx advances only for kept elements, so the written indices have no gaps.
					item.setAttr("repeatelement", repeatElement, idx);
					idx++;
				}
			}
			
			// This error applies only to the single-string branch, when the filtering above kept
			// nothing.
			if(idx == 0 && !StringUtil.isNullOrEmpty(vtableName)){
				throw ExceptionHelper.newException(new ErrorDetail("Invalid vertical table specified for the provided JSONPaths.  The vertical table must start with the last element in the JSONPath."));
			}
		}	
		
		return rootRepeatElement;
	}
		
	public void execute(RSBContext context, FieldMap fieldmap, RSBItem input, RSBCallback callback) throws RSBException {
		// Non-empty RepeatElement values are copied to repeatelement at the same index.
		for(int i = 0; i < input.getAttrCount("RepeatElement"); i++){
			String repeatElement = input.getAttr("RepeatElement", i);
			repeatElement = StringUtil.defaultIfEmpty(repeatElement, "");
			
			if(!StringUtil.isNullOrEmpty(repeatElement)){
				input.setAttr("repeatelement", repeatElement, i);
			}
		}
		
		String repeatElement = input.getAttr("RepeatElement", 0);
		repeatElement = StringUtil.defaultIfEmpty(repeatElement, "");
		// addSlash decides whether a slash goes between the repeat element and a relative field
		// path; it is off when the repeat element already ends in "/".
		boolean addSlash = true;
		
		if(repeatElement.endsWith("/")){
			addSlash = false;
		}
		
		for(int i = 0; i < input.getAttrCount("SubRepeatElement"); i++){
			String val = input.getAttr("SubRepeatElement", i);
			val = StringUtil.defaultIfEmpty(val, "");
			
			// A trailing slash is removed, e.g. /a/b/ is stored as /a/b under subrepeatelement#1,
			// #2 and so on.
			if(!StringUtil.isNullOrEmpty(val) && val.lastIndexOf("/") == val.length() - 1){
				val = val.substring(0, val.length() - 1);
			}
			
			input.setAttr("subrepeatelement#" + (i + 1), val);
		}
		
		int cnt = fieldmap.getFieldCount();
		
		for(int i = 0; i < cnt; i++){
			String xpath = fieldmap.getFieldProperty(i, "other:xPath");
			xpath = StringUtil.defaultIfEmpty(xpath, "");
			
			// Index detection runs when indexxpathnodes is empty or parses as true. A bracket
			// after the first character holding digits or i (e.g. items[i]/name) sets
			// indexparentnodes, and a path starting with [digit turns addSlash off for every later
			// field.
			if(StringUtil.isNullOrEmpty(input.getAttr("indexxpathnodes")) || StringUtil.parseBoolean(input.getAttr("indexxpathnodes"), true)){
				int startIdx = xpath.indexOf('[');
				int endIdx = xpath.indexOf(']');
				
				if(startIdx > 0 && startIdx < endIdx){
					String val = xpath.substring(startIdx + 1, endIdx);
					
					if(StringUtil.isInteger(val) || val.toLowerCase().equals("i")){
						input.setAttr("indexparentnodes", "TRUE");
					}
				}else if(startIdx == 0 && xpath.length() > 2 && StringUtil.isDigit(xpath.substring(1, 2))){
					addSlash = false;
				}
			}
			
			String dotelement = fieldmap.getFieldName(i);
			
			if(xpath.length() > 0){
				int startIdx = xpath.indexOf('{');
				int endIdx = xpath.indexOf('}');
				
				// A leading {attribute} is replaced by that attribute's value
				if(startIdx == 0 && startIdx < endIdx){
					String val = xpath.substring(startIdx + 1, endIdx);
					String repeat = input.getAttr(val);
					
					if(!StringUtil.isNullOrEmpty(repeat)){
						// Example: attribute base=/root/rows and xpath {base}/id give
						// /root/rows/id, while xpath {base} alone gives /root/rows/ plus the field
						// name; an empty attribute leaves xpath unchanged.
						if(endIdx != xpath.length() - 1){
							xpath = repeat + xpath.substring(endIdx + 1);
						}else{
							if(!repeat.endsWith("/")){
								repeat += "/";
							}
							
							xpath = repeat + dotelement;
						}
					}
				}else if(!xpath.startsWith("/")){
					// A relative path is prefixed, e.g. repeat element /root/row and xpath name
					// give /root/row/name.
					xpath = repeatElement + (addSlash ? "/" : "") + xpath;
				}
			}else{
				xpath = repeatElement + (addSlash ? "/" : "") + dotelement;
			}
			
			String valueformat = fieldmap.getFieldProperty(i, "other:valueformat");
			
			valueformat = StringUtil.defaultIfEmpty(valueformat, "").toLowerCase();
			
			// valueformat, in any case, chooses which path and name attribute pair the field is
			// written to.
			if(valueformat.equals("delimited")){
				input.setAttr("delimitedpath#", xpath);
				input.setAttr("delimitedname#", dotelement);
			}else if(valueformat.equals("aggregate")){
				input.setAttr("aggregatepath#", xpath);
				input.setAttr("aggregatename#", dotelement);
			}else{
				input.setAttr("elementmappath#", xpath);
				input.setAttr("elementmapname#", dotelement);
			}
		}
		
		if(fieldmap.getTableMapping() != null){
			// The mapping is applied only after every field's attributes are set on the input.
			MappingApplier.applyMapping(query, fieldmap.getTableMapping(), input);
			
			if(batchMode){
				if(tableMapper == null){
					tableMapper = new MetadataMapper(input, query);
				}
				
				tableMapper.mapColumns(input, context);
			}
		}
		
		
		if(batchMode){
			context.call(new XmlParseOperation2(), input, callback);
		}else{
			// The iterator queue holds five pages, e.g. the default page size of 1000 gives 5000.
			int defaultPageSize = StringUtil.parseInt(input.getAttr("pagesize"), 1000);
			iterator = context.iterate(new XmlParseOperation2(), input);
			iterator.setOverflowPolicy(1);
			iterator.setTimeout(connection.getIntProperty("timeout", 60));
			iterator.setQueueSize(defaultPageSize * 5);

			StateStore states = (StateStore)context.getObject("statestore");

			// The iterator is stored under the input's iteratorid before the first page is pulled.
			states.put(input.getAttr("iteratorid"), new IteratorHolder(iterator));

			fetchRowsWithState(input, defaultPageSize, states);
		}
	}
	
	public void executeDefault(RSBContext prm_context, FieldMap prm_fieldMap, RSBItem in, RSBCallback callback) throws RSBException {
		executeWithPaths(prm_context, null, prm_fieldMap, in, callback);
	}
	
	public void executeWithPaths(RSBContext prm_context, Vector<String> prm_paths, FieldMap prm_fieldMap, RSBItem in, RSBCallback callback) throws RSBException {
		boolean addSlash = true;
		// JSONROWS is matched in any case; a missing jsonformat counts as JSON.
		boolean mapRows = StringUtil.defaultIfEmpty(in.getAttr("jsonformat"), "JSON").toUpperCase().equals("JSONROWS") ? true : false;

		for(int i = 0; i < in.getAttrCount("RepeatElement"); i++){
			String repeatElement = in.getAttr("RepeatElement", i);
			repeatElement = StringUtil.defaultIfEmpty(repeatElement, "");
			
			if(!StringUtil.isNullOrEmpty(repeatElement)){
				in.setAttr("repeatelement", repeatElement, i);
			}
		}
		
		String repeatElement = in.getAttr("RepeatElement", 0);
		repeatElement = StringUtil.defaultIfEmpty(repeatElement, "");
		
		if(repeatElement.endsWith("/")){
			addSlash = false;
		}
		
		int cnt = prm_fieldMap.getFieldCount();
		Hashtable fields = new Hashtable();
		
		for(int i = 0; i < cnt; i++){
			String xpath = prm_fieldMap.getFieldProperty(i, "other:xPath");
			xpath = StringUtil.defaultIfEmpty(xpath, "");
			
			String pushElementNameValue = prm_fieldMap.getFieldProperty(i, "other:pushElementName");
			boolean pushElementName = StringUtil.parseBoolean(pushElementNameValue, false);
			
			String dotelement = prm_fieldMap.getFieldName(i);
			
			boolean isCurrencyField = prm_fieldMap.getFieldType(i) == 3;
			
			// Fields of type code 3 are also listed under currencyname#.
			if(isCurrencyField){
				in.setAttr("currencyname#", dotelement);
			}
			
			// In JSONROWS mode the path is used as given, defaulting to the field name, without
			// any repeat element prefix.
			if(mapRows){
				if(StringUtil.isNullOrEmpty(xpath)){
					xpath = dotelement;
				}
			}else{
				if(xpath.length() > 0){
					int startIdx = xpath.indexOf('{');
					int endIdx = xpath.indexOf('}');
					
					// A leading {attribute} is replaced by that attribute's value
					if(startIdx == 0 && startIdx < endIdx){
						String val = xpath.substring(startIdx + 1, endIdx);
						String repeat = in.getAttr(val);
						
						if(!StringUtil.isNullOrEmpty(repeat)){
							if(endIdx != xpath.length() - 1){
								xpath = repeat + xpath.substring(endIdx + 1);
							}else{
								if(!repeat.endsWith("/")){
									repeat += "/";
								}
								
								xpath = repeat + dotelement;
							}
						}
					}else if(!xpath.startsWith("/")){
						xpath = repeatElement + (addSlash ? "/" : "") + xpath;
					}
				}else{
					xpath = repeatElement + (addSlash ? "/" : "") + dotelement;
				}
			}
			
			// Fields with pushElementName go to the repeatnameelementmap pair and are left out of
			// the fields table.
			if(pushElementName){
				in.setAttr("repeatnameelementmappath#", xpath);
				in.setAttr("repeatnameelementmapname#", dotelement.toLowerCase());
			}else{
				// Keys are lowercased, so fields whose names differ only in case overwrite each
				// other.
				fields.put(dotelement.toLowerCase(), xpath);
			}
			
			if(prm_paths != null){
				Iterator itr = prm_paths.iterator();
				
				while(itr.hasNext()){
					String path = (String)itr.next();
					
					// An extra path under this field becomes a child path: with field address at
					// /root/address, the path address.lines.0.city becomes
					// /root/address/lines[0]/city.
					if(path.startsWith(dotelement + ".") && !fields.containsKey(path)){
						String newpath = xpath;
						
						String[]nodes = StringUtil.splitDelimited(path, true, "."); 
						
						for(int idx = 1; idx < nodes.length; idx ++){
							if(StringUtil.isInteger(nodes[idx])){
								newpath += "[" + nodes[idx] + "]";
							}else{
								newpath += "/" + nodes[idx];
							}
						}
						
						fields.put(path.toLowerCase(), newpath);
					}
				}
			}
		}
		
		// Hashtable order is unspecified, so the pairs are not written in field order.
		Enumeration fieldNames = fields.keys();
		
		while(fieldNames.hasMoreElements()){
			String dotelement = (String)fieldNames.nextElement();
			
			if(mapRows){
				// In JSONROWS mode the pairs go on the output item, not the input.
				outputItem.setAttr("rowcolumnmapname#", (String)fields.get(dotelement)); 
				outputItem.setAttr("rowcolumnmapalias#", dotelement);
			}else{
				in.setAttr("elementmappath#", (String)fields.get(dotelement));
				in.setAttr("elementmapname#", dotelement);
			}
		}
		
		if(prm_fieldMap.getTableMapping() != null){
			// uris is the list set by resolveUris.
			MappingApplier.applyMappingForUris(query, prm_fieldMap.getTableMapping(), in, uris);
			
			if(batchMode){
				if(tableMapper == null){
					tableMapper = new MetadataMapper(in, query);
				}
				
				if(mapRows){
					tableMapper.mapRowColumns(in, prm_context, mapRows, outputItem);
				}else{
					tableMapper.mapColumnsWithFormat(in, prm_context, mapRows);
				}
			}
		}
		
		RestCallOperation op = new RestCallOperation();
		op.setUris(uris);

		if(batchMode){
			prm_context.call(op, in, callback);
		}else{
			// implemented use iterator
			int defaultPageSize = StringUtil.parseInt(in.getAttr("pagesize"), 1000);
			iterator = prm_context.iterate(op, in);
			iterator.setOverflowPolicy(1);
			iterator.setQueueSize(defaultPageSize * 5);
			iterator.setTimeout(connection.getIntProperty("timeout", 60));

			StateStore states = (StateStore)prm_context.getObject("statestore");
			GetOperation getOp = new GetOperation(op);

			states.put(in.getAttr("iteratorid"), new IteratorHolder(iterator));
			// The GetOperation is kept under the fixed key getop, beside the iterator.
			states.put("getop", getOp);

			fetchRowsWithState(in, defaultPageSize, states);
		}
	}
	
	public int fetchRows(RSBItem input, int maxRows) throws RSBException
	{
		return fetchRowsWithState(input, maxRows, null);
	}
	
	public int fetchRowsWithState(RSBItem input, int maxRows, StateStore states) throws RSBException
	{
		// Pulls rows from the iterator into the context until maxRows rows have been pushed or the
		// iterator finishes, pausing 1 ms when no row is ready. The hasNext argument is -1 on the
		// first check and after each pause, and 0 straight after a pushed row.
		boolean startFromFirst = true;

        int resultCount = 0;

		try{
			while(true){
				if(iterator.hasNext(startFromFirst ? -1 : 0)){
					resultCount ++;

					iterator.push(context);

					startFromFirst = false;

					if(resultCount < maxRows && !iterator.isFinished()){
						continue;
					}
				}

				try{
					Thread.sleep(1);
				}catch(InterruptedException ex){
					ErrorLogger.log(ex);
					break;
				}

				if(resultCount >= maxRows || iterator.isFinished()){
					break;
				}

				startFromFirst = true;
			}
		}catch(RSBException e){
			String iteratorid = input.getAttr("iteratorid");

			// On failure the stored iterator and getop entries are removed before the exception is
			// rethrown.
			if(states != null && !StringUtil.isNullOrEmpty(iteratorid)){
				states.remove(iteratorid);
				states.remove("getop");
			}

			throw e;
		}

		return resultCount;
	}
	
	public void clearErrorInfo() throws RSBException {
		try{
			connection.getTableStore().clearTable(errorInfoType);
		}catch(Exception e){
			throw ExceptionHelper.asRsbExceptionDefault(e);
		}
	}
	
	public void writeErrorInfo(RestCallOperation op) throws RSBException {
		try{
			// Earlier error rows are always cleared, even when there is nothing new to write.
			clearErrorInfo();
			
			if(op == null || op.getErrorUris() == null || op.getErrorUris().size() == 0){
				return;
			}
			
			TableStore ts = connection.getTableStore();
			
			ts.createTable(errorInfoType, new Column[]{new Column("URI", Types.VARCHAR, 2000), new Column("Description", Types.VARCHAR, 2000)});
			
			for(int i = 0; i < op.getErrorUris().size(); i++){
				Vector v = new Vector();
				
				// Error URIs and messages are paired by index.
				v.add(op.getErrorUris().get(i));
				v.add(op.getErrorMessages().get(i));
				
				ts.insertRow(errorInfoType, v);
			}
		}catch(Exception e){
			throw ExceptionHelper.asRsbExceptionDefault(e);
		}
	}
	
	public boolean resolveUris(RSBContext context, RSBItem item) throws RSBException {
		// The resolved list is kept in uris for executeWithPaths, and the first entry is written
		// back as uri index 0; the return value reports whether the item has multiple sources.
		uris = ItemHelper.resolveUris(context, item, uriSeparator, wildcard);
		
		boolean hasWildcard = ItemHelper.isMultipleSources(item, uris, uriSeparator, wildcard);
		
		if(uris.size() > 0){
			item.setAttr("uri", (String)uris.get(0), 0);
		}
		
		return hasWildcard;
	}
}
