/*
 * Parses a response into rows, driven by options read from the context's inputs. exec copies those
 * options into a ResponseParser, including paired path and name maps and the repeat element paths.
 * It then runs process and raises a stored error, or a result-code or error-message match, as an
 * exception. The parser hands finished rows to collect, which copies each one into the output item
 * with an optional running row number and selected response headers, and pushes it. When parsedata
 * is false, process runs with no parser setup and no result checks.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class XmlParseOperation2 extends ParseOperationBase implements ResultCollector, RSBOperation
{
	RSBContext context;
	boolean pushRowsNext = false;
	boolean pushResponseHeader = false;
	int rowCount = 0;

	@Override
	public String info()
	{
		return "";
	}

	@Override
	public void exec(RSBContext context) throws RSBException
	{
		// Stored because collect later needs the context to reach the output item and inputs.
		this.context = context;
		
		// parsedata defaults to true; only an explicit false skips the parser setup and result
		// checks below.
		if (!StringUtil.toBoolean(context.getInput("parsedata"), true))
		{
			process(context);
			return;
		}

		// Turned on by the presence of any pushresponseheader input, not by its value.
		pushResponseHeader = context.getInputCount("pushresponseheader") > 0; 
		pushRowsNext = StringUtil.toBoolean(context.getInput("pushrowsnext"), false);

		this.parser = new ResponseParser(context);

		this.parser.setCollector(this);
		this.parser.setPageSize(StringUtil.toInt(context.getInput("pagesize"), 1000));
		this.parser.setUseVectorItems(StringUtil.toBoolean(context.getInput("usevectoritems"), false));
		this.parser.setPushPrefix(StringUtil.valueOrDefault(context.getInput("pushprefix"), ""));
		this.parser.setPushRepeatElementOrder(StringUtil.toBoolean(context.getInput("pushrepeatelementorder"), false));
		// Only the first character of the delimiter is used, and it defaults to '_'.
		this.parser.setPathDelimiter(StringUtil.valueOrDefault(context.getInput("pathdelimiter"), "_").charAt(0));
		this.parser.setPushRepeatElementName(StringUtil.toBoolean(context.getInput("pushrepeatelementname"), false), 
				StringUtil.valueOrDefault(context.getInput("pushrepeatelementattrname"), "json:repeatElementName"));
		this.parser.setPushRowIfMissingSubRepeat(StringUtil.toBoolean(context.getInput("pushrowifmissingsubrepeat"), true));
		
		// Element mapping
		Hashtable<String, String> remap = new Hashtable<String, String>();
		// Paths and names are paired by index, so their counts must match. A repeated path keeps
		// the name of its last occurrence, because Hashtable.put replaces the earlier one.
		if (context.getInputCount("elementmappath") != context.getInputCount("elementmapname"))
			throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, "You must specify an elementmappath for each elementmapname, and vice versa."));
		
		for (int i = 0; i < context.getInputItem().getAttrCount("elementmappath"); i++)
		{
			remap.put(context.getInput("elementmappath", i), context.getInput("elementmapname", i));
		}
		
		// Element to array mapping
		Hashtable<String, String> remapToArray = new Hashtable<String, String>();
		if (context.getInputCount("elementarraymappath") != context.getInputCount("elementarraymapname"))
			throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, "You must specify an elementarraymappath for each elementarraymapname, and vice versa."));
		
		for (int i = 0; i < context.getInputCount("elementarraymappath"); i++)
		{
			remapToArray.put(context.getInput("elementarraymappath", i), context.getInput("elementarraymapname", i));
		}
		
		this.parser.setElementArrayMap(remapToArray);
		// -1 is the default when no depth is given.
		this.parser.setFlattenRepeatElementDepth(StringUtil.toInt(context.getInput("flattenrepeatelementdepth"), -1));
		
		// Node aggregation
		Hashtable<String, String> aggregate = new Hashtable<String, String>();
		if (context.getInputCount("aggregatepath") != context.getInputCount("aggregatename"))
			throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, "You must specify an aggregatepath for each aggregatename, and vice versa."));
		
		for (int i = 0; i < context.getInputCount("aggregatepath"); i++)
		{
			aggregate.put(context.getInput("aggregatepath", i), context.getInput("aggregatename", i));
		}		
		this.parser.setAggregateMap(aggregate);
		this.parser.setAggregateFormat(StringUtil.valueOrDefault(context.getInput("aggregateformat"), ResponseParser.DEFAULT_AGGREGATE_FORMAT));
		
		// primitive collection fields
		Hashtable<String, String> collect = new Hashtable<String, String>();
		if (context.getInputCount("delimitedpath") != context.getInputCount("delimitedname"))
			throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, "You must specify an delimitedpath for each delimitedname, and vice versa."));
		
		for (int i = 0; i < context.getInputCount("delimitedpath"); i++)
		{
			collect.put(context.getInput("delimitedpath", i), context.getInput("delimitedname", i));
		}
		
		this.parser.setDelimitedMap(collect);
		this.parser.setFieldDelimiter(StringUtil.valueOrDefault(context.getInput("fielddelimiter"), ","));
		
		this.parser.setMaxArrayDepth(StringUtil.toInt(context.getInput("maxarraydepth"), -1));
		this.parser.setIncludeZeroIndexes(StringUtil.toBoolean(context.getInput("includezeroindexes"), false));
			
		// Result code and errors
		if (!StringUtil.isNullOrEmpty(context.getInput("resultcodexpath")))
			remap.put(context.getInput("resultcodexpath"), "resultcodexpath");
		
		if (!StringUtil.isNullOrEmpty(context.getInput("resultsuccesscode")))
			remap.put(context.getInput("resultsuccesscode"), "resultsuccesscode");
		
		if (!StringUtil.isNullOrEmpty(context.getInput("errormsgxpath")))
			remap.put(context.getInput("errormsgxpath"), "errormsgxpath");
		
		// Repeat element paths keep the order in which the inputs list them.
		ArrayList<String> repeatPath = new ArrayList<String>();
		for (int i = 0; i < context.getInputItem().getAttrCount("repeatelement"); i++)
		{
			repeatPath.add(context.getInput("repeatelement", i));
		}
		
		ArrayList<String> subRepeatPath = new ArrayList<String>();
		for (int i = 0; i < context.getInputItem().getAttrCount("subrepeatelement"); i++)
		{
			subRepeatPath.add(context.getInput("subrepeatelement", i));
		}
		this.parser.setSubRepeatElements(subRepeatPath);
		
		this.parser.setIndexParentNodes(StringUtil.toBoolean(context.getInput("indexparentnodes"), true));
		this.parser.setTrimStartingParentIndexes(StringUtil.toBoolean(context.getInput("trimstartingparentindexes"), false));
		this.parser.setPushEmptyArrayObjects(StringUtil.toBoolean(context.getInput("pushemptyarrayobjects"), false));
		
		this.parser.setPushMissingArrayElements(StringUtil.toBoolean(context.getInput("pushmissingarrayelements"), false));
		
		if (!StringUtil.isNullOrEmpty(context.getInput("primitivecollectionmode")))
		{
			this.parser.setPrimitiveCollectionMode(context.getInput("primitivecollectionmode"));
		}
		else
		{
			this.parser.setPrimitiveCollectionMode(ResponseParser.DEFAULT_PRIMITIVE_COLLECTION_MODE);
		}
		
		// Must come after every addition to remap above, because entries added later would not
		// reach the parser through this call.
		this.parser.configureElements(remap, repeatPath, StringUtil.toBoolean(context.getInput("getallrepeatelementtags"), true));
		
		process(context);
		
		// throw a stored parse error now
		if (this.error != null)
			throw this.error;		
			
		// Results map each name to its collected values, and only the first value of each list is
		// checked below.
		Hashtable<String, Vector<String>> results = this.parser.getResults();
		
		// For example, a code "OK" with resultsuccesscode "ok" passes, while "ERR" throws error
		// 327685 with the first errormsgxpath value, or with "ERR" when none was found.
		if (results.containsKey("resultcodexpath"))
		{
			// The code is compared without regard to case. A mismatch reports the first error
			// message, or the result code itself when errormsgxpath did not match.
			if (!results.get("resultcodexpath").get(0).toLowerCase().equals(context.getInput("resultsuccesscode").toLowerCase()))
				throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327685, results.containsKey("errormsgxpath") ? results.get("errormsgxpath").get(0) : results.get("resultcodexpath").get(0)));
		}
		else if (results.containsKey("errormsgxpath"))
		{
			throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327685, results.get("errormsgxpath").get(0)));
		}	
	}

	@Override
	public void configure(RSBContext context) throws RSBException
	{
	}

	/**
	 * rowCount is kept across calls, so numbering continues between pages: a first page of 1000
	 * rows ends at 1000 and the next starts at 1001.
	 */
	@Override
	public void collect(ArrayList<RSBItem> rows) throws RSBException
	{
		for (RSBItem item : rows)
		{
			rowCount++;
			if (pushRowsNext)
				item.appendAttr("rows@next", StringUtil.intToString(rowCount));
			
			RSBItem out = context.getOutputItem();
			out.useVectorItem(StringUtil.toBoolean(context.getInput("usevectoritems"), false));
			// Clears every attribute before the copy, so the pushed item holds only this row's
			// attributes and the headers added below.
			out.clearAttrs("*");
			out.copyFrom(item);
			
			if (request != null && pushResponseHeader)
			{
				Hashtable<String, String> headerVals = request.getResponseHeaders();
				
				for (int i = 0; i < context.getInputCount("pushresponseheader"); i++)
				{
					// The lookup uses the lowercased name, so it matches only header keys stored
					// in lowercase; a missing header yields null.
					String hn = context.getInput("pushresponseheader", i).toLowerCase();
					out.setAttr("header:" + hn, headerVals.get(hn));
				}
			}
			
			// Pushes one output item for each collected row.
			context.pushItem();
		}
	}
}
