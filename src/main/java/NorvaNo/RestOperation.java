/*
 * Runs a request for an RSB operation and turns the parsed rows into output items. When parsedata
 * is true, exec copies its inputs into fields and into an XmlRowReader, registers this object as
 * the reader's listener, and then calls runRequest. onRows handles each batch of items it is
 * given: it counts rows against limit, copies each row into the context's output item, adds
 * response headers and joined or split aggregate values, and pushes the item. After the request,
 * exec checks the captured result code and error message and throws when they show a failure.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class RestOperation extends BaseOperation2 implements RowBatchListener, RSBOperation {
	/**
	 * Set by exec; onRows reads inputs and pushes output through it, so it depends on exec having
	 * run first.
	 */
	RSBContext context;
	Hashtable aggregates;
	/**
	 * Maps a splitaggregatepath to a splitaggregatename; onRows looks keys up by the lowercased
	 * aggregate name, either alone or with a "[k]" suffix.
	 */
	Hashtable<String, String> splitAggregates;
	boolean pushRowsNext = false;
	boolean pushResponseHeader = false;
	/**
	 * A value of 0 or less means no row limit.
	 */
	int limit = 0;
	/**
	 * Counts rows across every batch and is never reset, so the limit applies to the whole run.
	 */
	int rowCount = 0;

	@Override
	public String info() {
		return "";
	}

	@Override
	public void exec(RSBContext context) throws RSBException{
		this.context = context;

		String parsedData = context.getInput("parsedata");
		// toBoolean is given true as its fallback, so parsing is on unless parsedata says
		// otherwise.
		if (StringUtil.toBoolean(parsedData, true)){
			// Any pushresponseheader input at all turns on header copying in onRows.
			pushResponseHeader = (context.getInputCount("pushresponseheader") > 0);
			pushRowsNext = StringUtil.toBoolean(context.getInput("pushrowsnext"), false);
			limit = StringUtil.toInt(context.getInput("Limit"), 0);
			int pageSize = StringUtil.toInt(context.getInput("PageSize"), 1000);
			// A page is never larger than the limit: Limit 50 with PageSize 1000 gives pages of
			// 50, while Limit 0 keeps 1000.
			if(limit > 0 && limit < pageSize)
				pageSize = limit;
			// skipDecoding is true only when decoding is NONE, which is also the value used when
			// decoding is empty.
			decoding = StringUtil.ifEmpty(context.getInput("decoding"), "NONE").toUpperCase();
			if (!decoding.equalsIgnoreCase("NONE"))
				skipDecoding = false;
			else
				skipDecoding = true;
			reader = new XmlRowReader(context);
			reader.setListener(this);

			reader.setPageSize(pageSize);
			reader.setUseVectorItems(StringUtil.toBoolean(context.getInput("usevectoritems"), false));
			reader.setPushPrefix(StringUtil.ifEmpty(context.getInput("pushprefix"), ""));
			reader.setOutputPrefix(StringUtil.toBoolean(context.getInput("outputprefix"), false));
			reader.setPushRepeatElementOrder(StringUtil.toBoolean(context.getInput("pushrepeatelementorder"), false));
			reader.setPushRowIfMissingSubRepeat(StringUtil.toBoolean(context.getInput("pushrowifmissingsubrepeat"), true));

			Hashtable nameMap = new Hashtable();
			// Each path list must match its name list in length; otherwise the call fails before
			// any request is sent.
			if (context.getInputCount("elementmappath") != context.getInputCount("elementmapname"))
				throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, "You must specify an elementmappath for each elementmapname, and vice versa."));
			for(int i = 0; i < context.getInputItem().getAttrCount("elementmappath"); i++) {
				nameMap.put(context.getInput("elementmappath", i), context.getInput("elementmapname", i));
			}

			Hashtable repeatElementMap = new Hashtable();
			if (context.getInputCount("elementarraymappath") != context.getInputCount("elementarraymapname"))
				throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, "You must specify an elementarraymappath for each elementarraymapname, and vice versa."));
			for(int i = 0; i < context.getInputCount("elementarraymappath"); i++) {
				repeatElementMap.put(context.getInput("elementarraymappath", i), context.getInput("elementarraymapname", i));
			}
			reader.setElementArrayMap(repeatElementMap);

			aggregates = new Hashtable();
			if (context.getInputCount("aggregatepath") != context.getInputCount("aggregatename"))
				throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, "You must specify an aggregatepath for each aggregatename, and vice versa."));
			for(int i = 0; i < context.getInputCount("aggregatepath"); i++) {
				aggregates.put(context.getInput("aggregatepath", i), context.getInput("aggregatename", i));
			}

			reader.setAggregateMap(aggregates);

			reader.setAggregateFormat(StringUtil.ifEmpty(context.getInput("aggregateformat"), XmlRowReader.DEFAULT_AGGREGATE_FORMAT));

			Hashtable delimitedFields = new Hashtable();
			if (context.getInputCount("delimitedpath") != context.getInputCount("delimitedname"))
				throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, "You must specify a delimitedpath for each delimitedname, and vice versa."));
			for(int i = 0; i < context.getInputCount("delimitedpath"); i++) {
				delimitedFields.put(context.getInput("delimitedpath", i), context.getInput("delimitedname", i));
			}
			reader.setDelimitedMap(delimitedFields);

			reader.setFieldDelimiter(StringUtil.ifEmpty(context.getInput("fielddelimiter"), ","));

			splitAggregates = new Hashtable<>();
			if (context.getInputCount("splitaggregatepath") != context.getInputCount("splitaggregatename"))
				throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, "You must specify a splitaggregatepath for each splitaggregatename, and vice versa."));
			for(int i = 0; i < context.getInputCount("splitaggregatepath"); i++) {
				 	// When a path is repeated, the first name given for it is kept.
				 	if(!splitAggregates.containsKey(context.getInput("splitaggregatepath", i))) {
						splitAggregates.put(context.getInput("splitaggregatepath", i), context.getInput("splitaggregatename", i));
					}
			}

			// Non-empty values are added to nameMap under fixed names, so the reader's captured
			// values can be found under those names after the request.
			if(!StringUtil.isEmpty(context.getInput("resultcodexpath"))) {
				nameMap.put(context.getInput("resultcodexpath"), "resultcodexpath");
			}

			if(!StringUtil.isEmpty(context.getInput("resultsuccesscode"))) {
				nameMap.put(context.getInput("resultsuccesscode"), "resultsuccesscode");
			}

			if(!StringUtil.isEmpty(context.getInput("errormsgxpath"))) {
				nameMap.put(context.getInput("errormsgxpath"), "errormsgxpath");
			}

			ArrayList repeatElements = new ArrayList();
			for(int i = 0; i < context.getInputItem().getAttrCount("repeatelement"); i++) {
				repeatElements.add(context.getInput("repeatelement", i));
			}
			reader.setIndexParentNodes(StringUtil.toBoolean(context.getInput("indexparentnodes"), true));

			ArrayList subrepeatElements = new ArrayList();
			for(int i = 0; i < context.getInputItem().getAttrCount("subrepeatelement"); i++) {
				subrepeatElements.add(context.getInput("subrepeatelement", i));
			}
			reader.setSubRepeatElements(subrepeatElements);

			reader.setRepeatElements(nameMap, repeatElements, StringUtil.toBoolean(context.getInput("getallrepeatelementtags"), true));
			runRequest(context);
			// An error stored in readError during the request is rethrown before the captured
			// values are checked.
			if(readError != null)
				throw readError;
			
			Hashtable hashheaders = reader.getCapturedValues();
			if(hashheaders.containsKey("resultcodexpath")) {
				// Only the first captured result code is compared, ignoring case, and a mismatch
				// reports the first captured error message, or the result code when none was captured.
				if (!((String)((Vector)hashheaders.get("resultcodexpath")).get(0)).toLowerCase().equals(context.getInput("resultsuccesscode").toLowerCase())) {
					Vector errorMessages = (Vector)hashheaders.get("errormsgxpath");
					throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327685, (errorMessages != null && errorMessages.size() > 0) ? (String)errorMessages.get(0) : (String)((Vector)hashheaders.get("resultcodexpath")).get(0)));
				}
				
			} else {
				// Without a result code path, any captured error message fails the call with its
				// first value.
				if(hashheaders.containsKey("errormsgxpath")) {
					throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327685, (String)((Vector)hashheaders.get("errormsgxpath")).get(0)));
				}
			}
		} else {
			// With parsing off, the request runs without any of the reader setup above.
			runRequest(context);
		}
	}

	/**
	 * Needs no end-of-run work, so the method body is empty.
	 */
	@Override
	public void onEnd(RSBContext context) throws RSBException{

	}

	@Override
	public void onRows(ArrayList<RSBItem> items) throws RSBException {
		RSBItem item;
		Iterator<RSBItem> itr = items.iterator();
		while (itr.hasNext()) {
			// rowCount is raised before the check, so with Limit 3 rows 1 to 3 are pushed, and the
			// fourth triggers cancel and drops the rest of the batch.
			rowCount++;
			if(limit > 0 && rowCount > limit) {
				cancel();
				return;				
			} else {
				item = itr.next();
				boolean useVectors = StringUtil.toBoolean(context.getInput("usevectoritems"), false);
				if (pushRowsNext) {
					// Adds the running row number, so the first row gets "1" and the second "2".
					item.appendAttr("rows@next",StringUtil.valueOf(rowCount));
				}
				RSBItem outItem = context.getOutputItem();
				outItem.useVectorItem(useVectors);
				// Clearing first keeps attributes of the previous row out of this one.
				outItem.clearAttrs("*");
				outItem.copyFrom(item);
				
				// Header names are lowercased both for the output name and for the lookup; a
				// header that is missing sets a null value.
				if (response != null && pushResponseHeader){
					Hashtable h = response.getHeaders();
					for (int i=0; i<context.getInputCount("pushresponseheader"); i++) {
						String name = context.getInput("pushresponseheader", i).toLowerCase();
						outItem.setAttr("header:" + name, (String)h.get(name));
					}
				}

				// Each aggregate name is checked on the output item; with vector items the
				// attribute is found by index, otherwise it must have at least one value under its
				// name.
				int aggCount = context.getInputCount("aggregatename");
				for(int i=0; i<aggCount; i++) {
					String tag = StringUtil.ifEmpty(context.getInput("aggregatename", i),"").toLowerCase();
					int tagIndex = -1;
					boolean hasAttr = false;
					if(useVectors) {
						tagIndex = outItem.getAttrIndex(tag);
						if(tagIndex >= 0)
							hasAttr = true;							
					} else {
						if(outItem.getAttrCount(tag) > 0)
							hasAttr = true;	
					}
					if(hasAttr) {
						String aggregateName = context.getInput("aggregatename", i).toLowerCase();
						int aggregateCount;
						StringBuilder allValues = new StringBuilder();
						
						if(useVectors)
							aggregateCount = outItem.getAttrCount(tagIndex);
						else
							aggregateCount = outItem.getAttrCount(tag);
						// Values are joined with CRLF, so values a and b give "a\r\nb".
						for(int k = 0; k < aggregateCount; k++) {
							if(allValues.length() > 0)
								allValues.append("\r\n");
							if(useVectors)
							    allValues.append(outItem.getAttr(tagIndex, k));
							else
								allValues.append(outItem.getAttr(tag, k));
							// k is 0-based, so a key such as "tags[0]" copies only the first value
							// into its split name.
							if(splitAggregates.containsKey(aggregateName+"[" + k+"]")) {
								String splitName = splitAggregates.get(aggregateName+"[" + k+"]");
								outItem.setAttr(splitName, useVectors ? outItem.getAttr(tagIndex, k) : outItem.getAttr(tag, k));
							}
						}
						// A key without an index receives the whole joined string.
						if(splitAggregates.containsKey(aggregateName)) {
							String splitName = splitAggregates.get(aggregateName);
							outItem.setAttr(splitName, allValues.toString());
						}
					}
				}


				// Each row that passes the limit is pushed on its own.
				context.pushItem();
			}
		}
	}


}
