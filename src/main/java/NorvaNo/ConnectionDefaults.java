/*
 * Fills in an item's attributes from the connection's properties before the item is used, one
 * attribute at a time, and copies a connection value only when the item's own attribute is null or
 * empty, so a value already on the item is kept. The connection is read from the context under
 * "connection" and is cast to Connection2 for the file location and for ItemHelper.configureItem.
 * Most values are copied unchanged. DataModel and JSONFormat are upper-cased and checked against
 * fixed sets, a few other values are only upper-cased, and FollowRedirects is turned into a
 * numeric code.
 */
package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

public class ConnectionDefaults
{
  /**
   * Throws an RSBException built from an ErrorDetail with code 327683 when DataModel or JSONFormat
   * is outside its allowed set; any attributes set before the throw stay on the item.
   */
  public static void applyConnectionDefaults(RSBContext ctx, RSBItem it) throws RSBException
  {
    ConnectionBase cn = (ConnectionBase)ctx.getObject("connection");
    // applyConfig runs first, so anything it puts on the item counts as an item value and is not
    // replaced by the connection defaults below.
    ConfigParser.applyConfig(it, cn);
    
    // The attribute gets Connection2.getFileLocation() rather than the raw Location property;
    // Location only decides whether a default exists.
    if (StringUtil.isNullOrEmpty(it.getAttr("filelocation")) && !StringUtil.isNullOrEmpty(cn.getProperty("Location")))
    {
      it.setAttr("filelocation", ((Connection2)cn).getFileLocation());
    }

    if (StringUtil.isNullOrEmpty(it.getAttr("backwardscompatibilitymode")) && !StringUtil.isNullOrEmpty(cn.getProperty("BackwardsCompatibilityMode")))
    {
      it.setAttr("backwardscompatibilitymode", cn.getProperty("BackwardsCompatibilityMode"));
    }

    // The URISeparator property is copied only when the item has none; "," is used when the
    // result is null or empty.
    if (StringUtil.isNullOrEmpty(it.getAttr("uriseparator")) && !StringUtil.isNullOrEmpty(cn.getProperty("URISeparator")))
    {
      it.setAttr("uriseparator", cn.getProperty("URISeparator"));
    }
    if (StringUtil.isNullOrEmpty(it.getAttr("uriseparator")))
    {
      it.setAttr("uriseparator", ",");
    }
        
    // configureItem sees uriseparator already filled (at least ","), but none of the attributes
    // defaulted further down, because those are filled only after it returns.
    ItemHelper.configureItem(ctx, it, (Connection2)cn);

    // jsonpath falls back in this order: the item's own xpath, then the connection's JSONPath,
    // then its XPath. For example, an item with no jsonpath and xpath "/a/b" gets "/a/b" even if
    // the connection sets JSONPath. Nothing is set when all three are empty.
    if (StringUtil.isNullOrEmpty(it.getAttr("jsonpath")))
    {
      if (!StringUtil.isNullOrEmpty(it.getAttr("xpath")))
      {
        it.setAttr("jsonpath", it.getAttr("xpath"));
      }
      else if (!StringUtil.isNullOrEmpty(cn.getProperty("JSONPath")))
      {
        it.setAttr("jsonpath", cn.getProperty("JSONPath"));
      }
      else if (!StringUtil.isNullOrEmpty(cn.getProperty("XPath")))
      {
        it.setAttr("jsonpath", cn.getProperty("XPath"));
      }
    }


    // FlattenArrays through DropPrefixCount follow the plain rule and are copied as text with no
    // parsing or range check, so a non-numeric DropPrefixCount passes through unchanged.
    if (StringUtil.isNullOrEmpty(it.getAttr("flattenarrays")) && !StringUtil.isNullOrEmpty(cn.getProperty("FlattenArrays")))
    {
      it.setAttr("flattenarrays", cn.getProperty("FlattenArrays"));
    }

    if (StringUtil.isNullOrEmpty(it.getAttr("flattenobjects")) && !StringUtil.isNullOrEmpty(cn.getProperty("FlattenObjects")))
    {
      it.setAttr("flattenobjects", cn.getProperty("FlattenObjects"));
    }

    if (StringUtil.isNullOrEmpty(it.getAttr("qualifycolumns")) && !StringUtil.isNullOrEmpty(cn.getProperty("QualifyColumns")))
    {
      it.setAttr("qualifycolumns", cn.getProperty("QualifyColumns"));
    }

    if (StringUtil.isNullOrEmpty(it.getAttr("dropprefixcount")) && !StringUtil.isNullOrEmpty(cn.getProperty("DropPrefixCount")))
    {
      it.setAttr("dropprefixcount", cn.getProperty("DropPrefixCount"));
    }

    //Get DataModel for table.
    if (StringUtil.isNullOrEmpty(it.getAttr("datamodel")) && !StringUtil.isNullOrEmpty(cn.getProperty("DataModel")))
    {
      String dataModel = cn.getProperty("DataModel");
      // The value is upper-cased before the check, so "relational" is stored as "RELATIONAL"; a
      // datamodel already on the item skips both the check and the upper-casing.
      dataModel = dataModel.toUpperCase();
      if (!(dataModel.equals("DOCUMENT")) && !dataModel.equals("FLATTENEDDOCUMENTS") && !dataModel.equals("RELATIONAL"))
      {
        // An unknown value such as "tree" throws with the upper-cased text, "Invalid DataModel
        // Specified: TREE", and none of the later defaults are applied.
        throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683, "Invalid DataModel Specified: " + dataModel));
      }
      else
      {
        it.setAttr("datamodel", dataModel);
      }
    }

    //Get JSONFormat for table.
    if (StringUtil.isNullOrEmpty(it.getAttr("jsonformat")) && !StringUtil.isNullOrEmpty(cn.getProperty("JSONFormat")))
    {
      String jsonFormat = cn.getProperty("JSONFormat");
      jsonFormat = jsonFormat.toUpperCase();
      // Same rule as DataModel: "ldjson" becomes "LDJSON", and anything outside JSON, JSONROWS and
      // LDJSON throws with the same error code.
      if (!(jsonFormat.equals("JSON")) && !jsonFormat.equals("JSONROWS") && !jsonFormat.equals("LDJSON"))
      {
        throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683, "Invalid JSONFormat Specified: " + jsonFormat));
      }
      else
      {
        it.setAttr("jsonformat", jsonFormat);
      }
    }

    //Get RowScanDepth for table.
    if (StringUtil.isNullOrEmpty(it.getAttr("rowscandepth")) && !StringUtil.isNullOrEmpty(cn.getProperty("RowScanDepth")))
    {
      it.setAttr("rowscandepth", cn.getProperty("RowScanDepth"));
    }

    //Get pageSize for table.
    if (StringUtil.isNullOrEmpty(it.getAttr("pagesize")) && !StringUtil.isNullOrEmpty(cn.getProperty("PageSize")))
    {
      it.setAttr("pagesize", cn.getProperty("PageSize"));
    }

    //Get SupportNativeDataType for table.
    if (StringUtil.isNullOrEmpty(it.getAttr("supportnativedatatype")) && !StringUtil.isNullOrEmpty(cn.getProperty("SupportNativeDataType")))
    {
      it.setAttr("supportnativedatatype", cn.getProperty("SupportNativeDataType"));
    }

    //Get MetadataDiscoveryURI for table.
    if (StringUtil.isNullOrEmpty(it.getAttr("metadatadiscoveryuri")) && !StringUtil.isNullOrEmpty(cn.getProperty("MetadataDiscoveryURI")))
    {
      it.setAttr("metadatadiscoveryuri", cn.getProperty("MetadataDiscoveryURI"));
    }

    //Get TableIdentificationOptions for table.
    if (StringUtil.isNullOrEmpty(it.getAttr("tableidentificationoptions")) && !StringUtil.isNullOrEmpty(cn.getProperty("TableIdentificationOptions")))
    {
      // This value, pushkeycolumn and prefixcolumns are upper-cased without any check of the
      // value.
      it.setAttr("tableidentificationoptions", cn.getProperty("TableIdentificationOptions").toUpperCase());
    }

    //Get PushKeyColumn for table.
    if (StringUtil.isNullOrEmpty(it.getAttr("pushkeycolumn")) && !StringUtil.isNullOrEmpty(cn.getProperty("PushKeyColumn")))
    {
      it.setAttr("pushkeycolumn", cn.getProperty("PushKeyColumn").toUpperCase());
    }

    //Get KeyColumnName for table.
    if (StringUtil.isNullOrEmpty(it.getAttr("keycolumnname")) && !StringUtil.isNullOrEmpty(cn.getProperty("KeyColumnName")))
    {
      it.setAttr("keycolumnname", cn.getProperty("KeyColumnName"));
    }

    //Get ColumnPrefixDelimiter for table.
    if (StringUtil.isNullOrEmpty(it.getAttr("columnprefixdelimiter")) && !StringUtil.isNullOrEmpty(cn.getProperty("ColumnPrefixDelimiter")))
    {
      it.setAttr("columnprefixdelimiter", cn.getProperty("ColumnPrefixDelimiter"));
    }

    //Get PrefixColumns.
    if (StringUtil.isNullOrEmpty(it.getAttr("prefixcolumns")) && !StringUtil.isNullOrEmpty(cn.getProperty("PrefixColumns")))
    {
      it.setAttr("prefixcolumns", cn.getProperty("PrefixColumns").toUpperCase());
    }

    //Get PathDelimiter for table.
    if (StringUtil.isNullOrEmpty(it.getAttr("pathdelimiter")) && !StringUtil.isNullOrEmpty(cn.getProperty("PathDelimiter")))
    {
      it.setAttr("pathdelimiter", cn.getProperty("PathDelimiter"));
    }

    //Get PushRepeatElementName for table.
    if (StringUtil.isNullOrEmpty(it.getAttr("pushrepeatelementname")) && !StringUtil.isNullOrEmpty(cn.getProperty("PushRepeatElementName")))
    {
      it.setAttr("pushrepeatelementname", cn.getProperty("PushRepeatElementName"));
    }

    //Get TableName for table.
    if (StringUtil.isNullOrEmpty(it.getAttr("roottablename")) && !StringUtil.isNullOrEmpty(cn.getProperty("TableName")))
    {
      // The connection's TableName lands in the item's roottablename attribute.
      it.setAttr("roottablename", cn.getProperty("TableName"));
    }
    
    if (StringUtil.isNullOrEmpty(it.getAttr("enablepaging")) && !StringUtil.isNullOrEmpty(cn.getProperty("enablepaging")))
    {
      it.setAttr("enablepaging", cn.getProperty("enablepaging"));
    }
    
    if (StringUtil.isNullOrEmpty(it.getAttr("escapexpathcharacters")) && !StringUtil.isNullOrEmpty(cn.getProperty("escapexpathcharacters")))
    {
      it.setAttr("escapexpathcharacters", cn.getProperty("escapexpathcharacters"));
    }
    
    if (StringUtil.isNullOrEmpty(it.getAttr("sortjsonobjects")) && !StringUtil.isNullOrEmpty(cn.getProperty("sortjsonobjects")))
    {
      it.setAttr("sortjsonobjects", cn.getProperty("sortjsonobjects"));
    }
    
    if (StringUtil.isNullOrEmpty(it.getAttr("sorttablecolumns")) && !StringUtil.isNullOrEmpty(cn.getProperty("sorttablecolumns")))
    {
      it.setAttr("sorttablecolumns", cn.getProperty("sorttablecolumns"));
    }

    if (StringUtil.isNullOrEmpty(it.getAttr("sorttablecolumnsordinal")) && !StringUtil.isNullOrEmpty(cn.getProperty("sorttablecolumnsordinal")))
    {
      it.setAttr("sorttablecolumnsordinal", cn.getProperty("sorttablecolumnsordinal"));
    }
    
    if (StringUtil.isNullOrEmpty(it.getAttr("includeresourcecolumns")) && !StringUtil.isNullOrEmpty(cn.getProperty("includeresourcecolumns")))
    {
      it.setAttr("includeresourcecolumns", cn.getProperty("includeresourcecolumns"));
    }
    
    if (StringUtil.isNullOrEmpty(it.getAttr("encodepostdata")) && !(StringUtil.isNullOrEmpty( cn.getProperty("encodepostdata"))))
    {
      it.setAttr("encodepostdata", cn.getProperty("encodepostdata"));
    }
    
    if (StringUtil.isNullOrEmpty(it.getAttr("generateschemaoptions")) && !StringUtil.isNullOrEmpty( cn.getProperty("generateschemaoptions")))
    {
       it.setAttr("generateschemaoptions", cn.getProperty("generateschemaoptions"));
    }
    
    if (StringUtil.isNullOrEmpty(it.getAttr("typedetectionscheme")) && !StringUtil.isNullOrEmpty( cn.getProperty("typedetectionscheme")))
    {
      it.setAttr("typedetectionscheme", cn.getProperty("typedetectionscheme"));
    }
    if (StringUtil.isNullOrEmpty(it.getAttr("flattenrowlimit")) && !StringUtil.isNullOrEmpty( cn.getProperty("flattenrowlimit")))
    {
      it.setAttr("flattenrowlimit", cn.getProperty("flattenrowlimit"));
    }
    if (StringUtil.isNullOrEmpty(it.getAttr("pushrowsfornullrepeat")) && !StringUtil.isNullOrEmpty( cn.getProperty("pushrowsfornullrepeat")))
    {
      it.setAttr("pushrowsfornullrepeat", cn.getProperty("pushrowsfornullrepeat"));
    }
    String resultCodePath = cn.getProperty("resultcodexpath");
    if (StringUtil.isNullOrEmpty(it.getAttr("resultcodexpath")) && !StringUtil.isNullOrEmpty( resultCodePath))
    {
      it.setAttr("resultcodexpath", resultCodePath);
      // The path is also appended to errorcodepath, but only when it comes from the connection; an
      // item that already has resultcodexpath gets no errorcodepath entry here.
      it.appendAttr("errorcodepath", resultCodePath);
    }
    
    String resultSuccessCode = cn.getProperty("resultsuccesscode");
    if (StringUtil.isNullOrEmpty(it.getAttr("resultsuccesscode")) && !StringUtil.isNullOrEmpty( resultSuccessCode))
    {
      it.setAttr("resultsuccesscode", resultSuccessCode);
      // Same pairing as above: successcodepath is appended only when resultsuccesscode is copied
      // from the connection.
      it.appendAttr("successcodepath", resultSuccessCode);
    }
    
    String errorMsgXpath = cn.getProperty("errormsgxpath");
    
    if (StringUtil.isNullOrEmpty( it.getAttr("errormsgxpath")) && !StringUtil.isNullOrEmpty( errorMsgXpath))
    {
      it.setAttr("errormsgxpath", errorMsgXpath);
      // errormessagepath follows the same rule, taking the connection's errormsgxpath only when
      // the item had none.
      it.appendAttr("errormessagepath", errorMsgXpath);
    }
    
    if (StringUtil.isNullOrEmpty(it.getAttr("accept")) && !(StringUtil.isNullOrEmpty( cn.getProperty("Accept"))))
    {
      it.setAttr("accept", cn.getProperty("Accept"));
    }
    
    if (StringUtil.isNullOrEmpty(it.getAttr("acceptcontenttype")) && !StringUtil.isNullOrEmpty( cn.getProperty("AcceptContentType")))
    {
      it.setAttr("acceptcontenttype", cn.getProperty("AcceptContentType"));
    }

    if (StringUtil.isNullOrEmpty( it.getAttr("ignorecontenttype")) && !StringUtil.isNullOrEmpty( cn.getProperty("ignorecontenttype")))
    {
       it.setAttr("ignorecontenttype", cn.getProperty("IgnoreContentType"));
    }
    
     if (StringUtil.isNullOrEmpty( it.getAttr("followredirects")) && !StringUtil.isNullOrEmpty( cn.getProperty("FollowRedirects")))
     {
       String followRedirects = cn.getProperty("FollowRedirects");
       // Recognised words map to codes: False or Never to "0", True or Always to "1", SameScheme
       // to "2". Any other value leaves followredirects unset rather than failing.
       if (StringUtil.matches(followRedirects, "False") || StringUtil.matches(followRedirects, "Never"))
       {
         it.setAttr("followredirects", "0");
       }
       else if (StringUtil.matches(followRedirects, "True") || (StringUtil.matches(followRedirects, "Always")))
       {
         it.setAttr("followredirects", "1");
       }
       else if (StringUtil.matches(followRedirects, "SameScheme"))
       {
         it.setAttr("followredirects", "2");
       }
     }
  }
}
