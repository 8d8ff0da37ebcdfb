/*
 * Prepares an output item that describes an XML table, hands it to a table or metadata operation,
 * and tags every row that comes back with catalog and schema names. exec returns early when the
 * configuration is disabled, and otherwise chooses the legacy path or the newer path. The newer
 * path splits the requested name, loads schema settings, falls back to the item's xpath, and fails
 * if no repeat element results. Schema loading failures are swallowed, so the fallbacks apply.
 */
package NorvaNo;

import rssbus.RSBCallback;
import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class TableMetadataOperation extends XmlRequestHandler  implements RSBCallback, RSBOperation
{
	/**
	 * Set in exec before any call runs, and written into each row by fireItem.
	 */
	String baseCatalog;
	String baseSchema;


	@Override
	public String info()
	{
		return "";
	}

	
	@Override
	public void exec(RSBContext ctx) throws RSBException
	{
		initialize(ctx);
	    	if (ConfigParser.isEnabled(this.context) == false) 
	    		return;
		
		baseCatalog = this.connection.getSessionHandler();
		baseSchema = this.connection.getConfigString();
		
		// When the attribute is absent, the default of false selects runMetadata.
		if (StringUtil.toBoolean(outputItem.getAttr("BackwardsCompatibilityMode"), false))
		{
			runLegacy(ctx);
			return;
		}
		else
		{
			runMetadata(ctx);
		}
		
	}


	public void runLegacy(RSBContext ctx) throws RSBException
	{
		// The connection's rowscandepth is used only when the item has none of its own.
		if (StringUtil.isNullOrEmpty(outputItem.getAttr("rowscandepth")) && StringUtil.isNullOrEmpty(this.connection.getProperty("rowscandepth")) == false)
		{
			outputItem.setAttr("rowscandepth",this.connection.getProperty("rowscandepth"));
		}
		
		outputItem.setAttr("getallrepeatelementtags", "TRUE");
		
		if (StringUtil.isNullOrEmpty(outputItem.getAttr("xpath")) == false)
		{
			int n = 0;
			// A semicolon-separated xpath becomes indexed repeatelement values, so a;b fills
			// entries 0 and 1.
			String[]  paths = StringUtil.split(outputItem.getAttr("xpath"), true, ";");
			for (String path : paths) 
				outputItem.setAttr("repeatelement", path,n++);
		}

		
		// For a local URI, a match found by findMatchingUri for the XML,TXT kinds and the table
		// name replaces it, if one is found.
		if (ItemHelper.isLocalPath(outputItem.getAttr("uri")))
		{
			String uri = ItemHelper.findMatchingUri(this.context, outputItem, "XML,TXT", this.context.getInput("tablename"));
			if (StringUtil.isNullOrEmpty(uri)== false)
			{
				outputItem.setAttr("URI", uri);
			}
		}
			
		// this is passed as the callback, so each row reaches fireItem.
		this.context.call(new MetadataOperation(), outputItem, this);
	}


	public void runMetadata(RSBContext ctx) throws RSBException
	{
		
		String uri = outputItem.getAttr("metadatadiscoveryuri");
		
		// The data model defaults to documentModel when the property is empty; only an upper-case
		// match with relationalModel selects the relational branch.
		boolean relational = StringUtil.defaultIfEmpty(this.connection.getProperty("DataModel"), documentModel).toUpperCase().equals(relationalModel);
		String qualifiedTableName = StringUtil.defaultIfEmpty(outputItem.getAttr("tablename"), "");
		ResultTable schemaTable = null;   
	
		boolean found = false;
		
		String xpath = null;
				
		if (StringUtil.defaultIfEmpty(outputItem.getAttr("XMLFormat"), "XML").toUpperCase().equals("XMLTABLE"))
		{
			// XMLTABLE needs an explicit XPath; the schema load is optional, and if it fails
			// schemaTable stays null when passed to setColumnPaths.
			if (StringUtil.isNullOrEmpty(outputItem.getAttr("XPath")))
				throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, 327683, "An XPath value must be specified when using the "+ outputItem.getAttr("XMLFormat").toUpperCase() 
						+ " XMLFormat."));
		
	        try 
	        {
	        	schemaTable = ConfigParser.loadSchema(ctx,qualifiedTableName,false);
			} catch (Exception e1) {}
	        
	        setColumnPaths(outputItem, schemaTable);
	        outputItem.setAttr("xmlformat", "XMLTABLE");
			this.context.call(new XmlTableOperation(), outputItem, this);
			return;
		}
		else if (relational)
		{ 
			// support for tablename.xpath for identical context paths that differ only by their vertical flattened paths
			String tableName = "";
			String schema = "";
			String verticalPath = "";
			String xPath = "";
			
			
			if (relational)
			{
				// For t.a.b, xPath is b (after the last dot), tableName is t (before the first),
				// schema is a.b, and verticalPath is a (between the two); t.x gives xPath x and
				// schema x with no verticalPath. A name with no dot, or whose only dot is at
				// position 0, leaves all four empty.
				int index = qualifiedTableName.lastIndexOf('.');
		
				if (index > 0)
				{
					xPath = qualifiedTableName.substring(index + 1);
					index = qualifiedTableName.indexOf('.');
					tableName = qualifiedTableName.substring(0, index);
					schema = qualifiedTableName.substring(index + 1);
					
					if (index < qualifiedTableName.lastIndexOf('.'))
						verticalPath = qualifiedTableName.substring(index + 1, qualifiedTableName.lastIndexOf('.'));
				}
			}

			
			try
			{
		        	// The schema is looked up by the last segment when there is one, otherwise by
		        	// the whole name; on success found is set and the repeat element, exclude
		        	// paths and parent path are copied into the item.
		        	schemaTable = ConfigParser.loadSchema(ctx,StringUtil.isNullOrEmpty(xPath) == false ? xPath : qualifiedTableName, false);
		        	uri = schemaTable.getValue("metadatadiscoveryuri");
		        	StringUtil.toBoolean(schemaTable.getValue("pusherrorsinresultset"), false);
		        	xpath = schemaTable.getValue("xpath");
		        	String excludePaths = (schemaTable.getValue("excludepaths"));
		        	schemaTable.getValue("parenttablename");
		        	String parentPath = schemaTable.getValue("parenttablepath");

		        	outputItem.setAttr("repeatelement",xpath);
					
					if (StringUtil.isNullOrEmpty(excludePaths) == false)
					{
						String[] excludepaths = StringUtil.splitList(excludePaths, listSeparator);
						for (int i = 0; i < excludepaths.length; i++) 
							outputItem.setAttr("excludecolumnpaths", excludepaths[i],i);
					}

					outputItem.setAttr("parenttablepath", parentPath);

					found = true;
		        } 
				catch (Exception e) {}
			
			// If that gave no xpath, the schema of the leading table name is tried, then the
			// item's xpath; if neither gives one, vertical flattening is refused.
			if (StringUtil.isNullOrEmpty(xpath) && StringUtil.isNullOrEmpty(tableName) == false)
			{
				try
				{	
		        	schemaTable = ConfigParser.loadSchema(ctx,tableName, false);
		        	uri = schemaTable.getValue("metadatadiscoveryuri");
		        	StringUtil.toBoolean(schemaTable.getValue("pusherrorsinresultset"), false);
		        	xpath = schemaTable.getValue("xpath");
				} 
				catch (Exception e) {}
				
				if (StringUtil.isNullOrEmpty(xpath))
					xpath = outputItem.getAttr("xpath");
				
				if (StringUtil.isNullOrEmpty(xpath))
					throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, "Vertically flattening tables defined in RSD files is not permitted.  A XMLPath must be specified to vertically flatten this table."));
				
				String parentTablePathWithVerticalPath = applyRepeatElement(outputItem, xpath, tableName, schema,StringUtil.defaultIfEmpty(this.connection.getProperty("DataModel"), documentModel));

				// The vertical segment is appended, so parent path P with name t.a.b becomes P.a.
				if (StringUtil.isNullOrEmpty(verticalPath) == false)
					parentTablePathWithVerticalPath = parentTablePathWithVerticalPath + "." + verticalPath;
				
				outputItem.setAttr("parenttablepath", parentTablePathWithVerticalPath);
			}
			
			else if (found == false)
	        {
				// Nothing was loaded and the name had no usable dot, so the method ends with no
				// call and no error.
				return;
	        }
		}
		else 
		{
			String tableName = "";
			String schema = "";

			// Outside the relational model the name is split at the first dot only, so t.a.b gives
			// table t and schema a.b.
			int index = qualifiedTableName.indexOf('.');
			
			if (index > 0)
			{
				tableName = qualifiedTableName.substring(0, index);
				schema = qualifiedTableName.substring(index + 1);
			}

			try
			{
		        	schemaTable = ConfigParser.loadSchema(ctx,StringUtil.isNullOrEmpty(tableName)==false ? tableName : qualifiedTableName, false);
		        	uri = schemaTable.getValue("metadatadiscoveryuri");
		        	StringUtil.toBoolean(schemaTable.getValue("pusherrorsinresultset"), false);
		        	xpath = schemaTable.getValue("xpath");
				} catch (Exception e) {}

			if (StringUtil.isNullOrEmpty(xpath))
				xpath = outputItem.getAttr("xpath");

			applyRepeatElement(outputItem, xpath, tableName,schema, StringUtil.defaultIfEmpty(this.connection.getProperty("DataModel"), documentModel));

		}

		
        // Whichever branch ran, at least one repeatelement must be set by now.
        if (outputItem.getAttrCount("repeatelement") == 0)
			throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.METADATA, "Unable to identify table.  Ensure that the table name and XPath are set correctly."));

        // With no discovery URI from the schema or the item, URIs are resolved onto the item and
        // the first one is used.
        if (StringUtil.isNullOrEmpty(uri))
        {
        	resolveUris(this.context, outputItem);
        	uri = outputItem.getAttr("uri", 0);
        	
        }
        outputItem.setAttr("uri", uri);
        outputItem.setAttr("getallrepeatelementtags", "TRUE");
			
        this.context.call(new XmlTableOperation(), outputItem, this);
	}
		
	
	
	
 	@Override
 	public void fireItem(RSBItem i) throws RSBException
    {
		// Each row gets the catalog and schema captured in exec before it is pushed.
		this.context.setOutput("BaseCatalogName", baseCatalog);
		this.context.setOutput("BaseSchemaName", baseSchema);

		this.context.pushItem();
    }





}
