/*
 * Fills a request item's attributes from the settings of the connection stored in the context
 * under "connection", so later processing can read one item instead of the connection. The single
 * static method first hands the item and connection to ConfigParser. It then copies a long series
 * of connection properties into item attributes, each only when the item lacks that attribute, so
 * values already on the item win. A few values are changed on the way: upper-cased, checked
 * against allowed sets, or turned into codes. The stored object must be a ConnectionBase that is
 * also a Connection2.
 */
package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

public class ConnectionAttributeApplier
{
  /**
   * Order matters: the URI separator default is settled before ItemHelper.configureItem runs. Any
   * attribute that configureItem sets counts as already present for the copy steps that follow it.
   */
  public static void applyConnectionDefaults(RSBContext context, RSBItem item)
    throws RSBException
  {
    // This cast, and the Connection2 cast further down that runs on every call, throw
    // ClassCastException if the stored object has another type.
    ConnectionBase connection = (ConnectionBase)context.getObject("connection");

    ConfigParser.applyProperties(item, connection);

    // Unlike the steps below, connectionid is overwritten whenever the connection has a
    // _userconnection value, even if the item already carries one.
    if (!StringUtil.isNullOrEmpty(connection.getProperty("_userconnection"))) {
      item.setAttr("connectionid", connection.getProperty("_userconnection"));
    }

    // The file location comes from resolveLocation rather than the raw Location text, and it is
    // copied only when Location is non-empty.
    if (StringUtil.isNullOrEmpty(item.getAttr("filelocation"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("Location"))) {
        item.setAttr("filelocation", ((Connection2)connection).resolveLocation());
      }
    }

    // Each block below follows one pattern: a missing or empty item attribute is filled from the
    // matching connection property, and a null or empty property leaves the item untouched.
    if (StringUtil.isNullOrEmpty(item.getAttr("backwardscompatibilitymode"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("BackwardsCompatibilityMode"))) {
        item.setAttr("backwardscompatibilitymode", connection.getProperty("BackwardsCompatibilityMode"));
      }
    }
    // The separator is copied from the connection only when the item has none, and falls back
    // to a comma when the result is null or empty.
    if (StringUtil.isNullOrEmpty(item.getAttr("uriseparator")) && !StringUtil.isNullOrEmpty(connection.getProperty("URISeparator"))) {
      item.setAttr("uriseparator", connection.getProperty("URISeparator"));
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("uriseparator"))) {
      item.setAttr("uriseparator", ",");
    }

    // Runs after uriseparator has its final value, so configureItem always sees a non-empty
    // separator.
    ItemHelper.configureItem(context, item, (Connection2)connection);

    if (StringUtil.isNullOrEmpty(item.getAttr("xpath"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("XPath"))) {
        item.setAttr("xpath", connection.getProperty("XPath"));
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("flattenarrays"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("FlattenArrays"))) {
        item.setAttr("flattenarrays", connection.getProperty("FlattenArrays"));
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("flattenobjects"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("FlattenObjects"))) {
        item.setAttr("flattenobjects", connection.getProperty("FlattenObjects"));
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("qualifycolumns"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("QualifyColumns"))) {
        item.setAttr("qualifycolumns", connection.getProperty("QualifyColumns"));
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("dropprefixcount"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("DropPrefixCount"))) {
        item.setAttr("dropprefixcount", connection.getProperty("DropPrefixCount"));
      }
    }

    // DataModel is upper-cased and must equal one of the three model names in XmlRequestHandler,
    // or the call throws. A datamodel already set on the item skips this check. Attributes copied
    // earlier stay on the item when it throws.
    if (StringUtil.isNullOrEmpty(item.getAttr("datamodel"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("DataModel"))) {
        String value = connection.getProperty("DataModel").toUpperCase();
        if ((value.toUpperCase().equals(XmlRequestHandler.documentModel)) || (value.toUpperCase().equals(XmlRequestHandler.flattenedDocumentModel)) || (value.toUpperCase().equals(XmlRequestHandler.relationalModel))) {
          item.setAttr("datamodel", value);
        } else {
          throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683, new StringBuilder().append("Invalid DataModel Specified: ").append(value).toString()));
        }
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("pushattributes"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("PushAttributes"))) {
        item.setAttr("pushattributes", connection.getProperty("PushAttributes"));
      }
    }

    // XMLFormat is matched regardless of case by upper-casing it first: "xmltable" is stored as
    // "XMLTABLE", while any value other than XML or XMLTABLE throws. An xmlformat already on the
    // item is not checked.
    if (StringUtil.isNullOrEmpty(item.getAttr("xmlformat"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("XMLFormat"))) {
        String value = connection.getProperty("XMLFormat").toUpperCase();
        if ((value.equals("XML")) || (value.equals("XMLTABLE"))) {
          item.setAttr("xmlformat", value);
        } else {
          throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327683, new StringBuilder().append("Invalid XMLFormat Specified: ").append(value).toString()));
        }
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("rowscandepth"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("RowScanDepth"))) {
        item.setAttr("rowscandepth", connection.getProperty("RowScanDepth"));
      }
    }

    // This if has no braces; the nested if is its whole body, so pagesize is copied only when the
    // item has none, like the other blocks.
    if (StringUtil.isNullOrEmpty(item.getAttr("pagesize")))
      if (!StringUtil.isNullOrEmpty(connection.getProperty("PageSize"))) {
        item.setAttr("pagesize", connection.getProperty("PageSize"));
      }
    if (StringUtil.isNullOrEmpty(item.getAttr("typedetectionscheme"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("typedetectionscheme"))) {
        item.setAttr("typedetectionscheme", connection.getProperty("typedetectionscheme"));
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("supportnativedatatype"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("supportnativedatatype"))) {
        item.setAttr("supportnativedatatype", connection.getProperty("supportnativedatatype"));
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("metadatadiscoveryuri"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("MetadataDiscoveryURI"))) {
        item.setAttr("metadatadiscoveryuri", connection.getProperty("MetadataDiscoveryURI"));
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("tableidentificationoptions"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("TableIdentificationOptions"))) {
        // TableIdentificationOptions, PushKeyColumn and PrefixColumns are stored upper-cased; the
        // other copied values keep their case as given.
        item.setAttr("tableidentificationoptions", connection.getProperty("TableIdentificationOptions").toUpperCase());
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("pushkeycolumn"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("PushKeyColumn"))) {
        item.setAttr("pushkeycolumn", connection.getProperty("PushKeyColumn").toUpperCase());
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("keycolumnname"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("KeyColumnName"))) {
        item.setAttr("keycolumnname", connection.getProperty("KeyColumnName"));
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("columnprefixdelimiter"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("ColumnPrefixDelimiter"))) {
        item.setAttr("columnprefixdelimiter", connection.getProperty("ColumnPrefixDelimiter"));
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("prefixcolumns"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("PrefixColumns"))) {
        item.setAttr("prefixcolumns", connection.getProperty("PrefixColumns").toUpperCase());
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("pathdelimiter"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("PathDelimiter"))) {
        item.setAttr("pathdelimiter", connection.getProperty("PathDelimiter"));
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("identifyaggregates"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("IdentifyAggregates"))) {
        item.setAttr("identifyaggregates", connection.getProperty("IdentifyAggregates"));
      }
    }

    // The root table name is read from the TableName property, not from a property named after the
    // attribute.
    if (StringUtil.isNullOrEmpty(item.getAttr("roottablename"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("TableName"))) {
        item.setAttr("roottablename", connection.getProperty("TableName"));
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("enablepaging"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("enablepaging"))) {
        item.setAttr("enablepaging", connection.getProperty("enablepaging"));
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("sorttablecolumns"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("sorttablecolumns"))) {
        item.setAttr("sorttablecolumns", connection.getProperty("sorttablecolumns"));
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("sorttablecolumnsordinal"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("sorttablecolumnsordinal"))) {
        item.setAttr("sorttablecolumnsordinal", connection.getProperty("sorttablecolumnsordinal"));
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("includeresourcecolumns"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("includeresourcecolumns"))) {
        item.setAttr("includeresourcecolumns", connection.getProperty("includeresourcecolumns"));
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("generateschemaoptions"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("generateschemaoptions"))) {
        item.setAttr("generateschemaoptions", connection.getProperty("generateschemaoptions"));
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("ignorecontenttype"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("IgnoreContentType"))) {
        item.setAttr("ignorecontenttype", connection.getProperty("IgnoreContentType"));
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("flattenrowlimit"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("flattenrowlimit"))) {
        item.setAttr("flattenrowlimit", connection.getProperty("flattenrowlimit"));
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("selfclosingtagsasempty"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("selfclosingtagsasempty"))) {
        item.setAttr("selfclosingtagsasempty", connection.getProperty("selfclosingtagsasempty"));
      }

    }

    if (StringUtil.isNullOrEmpty(item.getAttr("accept"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("Accept"))) {
        item.setAttr("accept", connection.getProperty("Accept"));
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("acceptcontenttype"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("AcceptContentType"))) {
        item.setAttr("acceptcontenttype", connection.getProperty("AcceptContentType"));
      }
    }

    if (StringUtil.isNullOrEmpty(item.getAttr("encodepostdata"))) {
      if (!StringUtil.isNullOrEmpty(connection.getProperty("encodepostdata"))) {
        item.setAttr("encodepostdata", connection.getProperty("encodepostdata"));
      }
    }

    // This outer if also has no braces. FollowRedirects is turned into a code regardless of case:
    // False or Never gives "0", True or Always gives "1", SameScheme gives "2"; for example
    // "always" becomes "1". Any other value leaves followredirects unset and raises no error.
    if (StringUtil.isNullOrEmpty(item.getAttr("followredirects")))
      if (!StringUtil.isNullOrEmpty(connection.getProperty("FollowRedirects"))) {
        String value = connection.getProperty("FollowRedirects");
        if ((StringUtil.equalsIgnoreCase(value, "False")) || (StringUtil.equalsIgnoreCase(value, "Never")))
          item.setAttr("followredirects", "0");
        else if ((StringUtil.equalsIgnoreCase(value, "True")) || (StringUtil.equalsIgnoreCase(value, "Always")))
          item.setAttr("followredirects", "1");
        else if (StringUtil.equalsIgnoreCase(value, "SameScheme"))
          item.setAttr("followredirects", "2");
      }
  }
}
