/*
 * Fills in an RSBItem's attributes from a connection configuration. After ItemHelper.configureItem
 * runs on the same item, each setting is handled by its own block, and most copy the config value
 * only when the item's attribute is empty and the config value is not, so values already on the
 * item win. A few settings instead overwrite the item whenever the config has them. The hdr,
 * IncludeResourceColumns and InsertMode attributes are computed and set even when the config says
 * nothing about them. The includeFiles property only feeds a logged warning.
 */
package NorvaNo;

import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Description: Copies connection-level properties onto an item.
 * Most settings are applied only where the item does not already set them.
 */
public class ItemPropertyMerger {

    /**
     * The config argument must be a Connection2 at runtime, because it is cast unconditionally in
     * the first call; any other ConnectionBase makes that cast throw ClassCastException. Blocks
     * run top to bottom and later ones read what earlier ones wrote, so the AggregateFiles copy
     * has to stay ahead of the IncludeResourceColumns default.
     */
    public static void applyConfig(RSBContext context, ConnectionBase config, 
                                   RSBItem item) throws RSBException
    {
        // Runs the shared item setup first, so any attributes it sets count as already present for
        // the emptiness checks below and are left alone.
        ItemHelper.configureItem(context, item, (Connection2)config);

        // The rule repeated through most of the method is to copy only when the item attribute is
        // empty and the config value is non-empty, so an empty config value never clears anything
        // on the item.
        if (StringUtil.isEmpty(item.getAttr("__IncludeSubdirectories"))
                && !StringUtil.isEmpty(config.getProperty("__IncludeSubdirectories")))
        {
            item.setAttr("IncludeSubdirectories", config.getProperty("__IncludeSubdirectories"));
        }

        // The emptiness test looks at the raw Location property, but the value written comes from
        // Connection2.getLocation rather than from that property.
        if (StringUtil.isEmpty(item.getAttr("location"))
                && !StringUtil.isEmpty(config.getProperty("Location")))
        {
            item.setAttr("location", ((Connection2)config).getLocation());
        }

        if (StringUtil.isEmpty(item.getAttr("SchemaIniLocation"))
                && !StringUtil.isEmpty(config.getProperty("SchemaIniLocation")))
        {
            item.setAttr("SchemaIniLocation", config.getProperty("SchemaIniLocation"));
        }

        if (StringUtil.isEmpty(item.getAttr("extendedproperties"))
                && !StringUtil.isEmpty(config.getProperty("ExtendedProperties")))
        {
            // The ExtendedProperties string is split into parallel key and value lists, and each
            // key becomes its own item attribute; nothing is written under extendedproperties
            // itself, which only decides whether the split happens.
            String extProperties = config.getProperty("ExtendedProperties");
            Vector keys = new Vector();
            Vector vals = new Vector();
            StringUtil.splitPairs(extProperties, keys, vals);
            int index = 0;
            // index walks vals in step with keys, so splitPairs must put the same number of
            // entries in both lists; a shorter vals makes elementAt throw
            // ArrayIndexOutOfBoundsException.
            for (String key : (Vector<String>)keys)
            {
                item.setAttr(key, (String)vals.elementAt(index++));
            }
        }

        if (StringUtil.isEmpty(item.getAttr("hdr")))
        {
            // hdr is set whenever the item lacks it, even with no config values. HDR and
            // IncludeColumnHeaders are parsed with toBoolean's default of true, and a
            // TypeDetectionScheme of ColumnCount in any letter case turns headers off. With HDR
            // true and IncludeColumnHeaders false, hasHeaders is false and hdr becomes false.
            boolean hdr = StringUtil.toBoolean(config.getProperty("HDR"), true);
            boolean hasHeaders = StringUtil.toBoolean(config.getProperty("IncludeColumnHeaders"),
                    true) && !StringUtil.equalsIgnoreCase(config.getProperty("TypeDetectionScheme"), "ColumnCount");
            item.setAttr("hdr", StringUtil.fromBoolean(hdr && hasHeaders));
        }

        if (StringUtil.isEmpty(item.getAttr("fmt"))
                && !StringUtil.isEmpty(config.getProperty("FMT")))
        {
            item.setAttr("fmt", config.getProperty("FMT"));
        }

        if (StringUtil.isEmpty(item.getAttr("RowScanDepth"))
                && !StringUtil.isEmpty(config.getProperty("RowScanDepth")))
        {
            item.setAttr("RowScanDepth", config.getProperty("RowScanDepth"));
        }

        if (StringUtil.isEmpty(item.getAttr("__TypeDetectionScheme"))
                && !StringUtil.isEmpty(config.getProperty("__TypeDetectionScheme")))
        {
            item.setAttr("TypeDetectionScheme", config.getProperty("__TypeDetectionScheme"));
        }

        if (StringUtil.isEmpty(item.getAttr("PageSize"))
                && !StringUtil.isEmpty(config.getProperty("PageSize")))
        {
            item.setAttr("PageSize", config.getProperty("PageSize"));
        }

        if (StringUtil.isEmpty(item.getAttr("EnablePaging"))
                && !StringUtil.isEmpty(config.getProperty("EnablePaging")))
        {
            item.setAttr("EnablePaging", config.getProperty("EnablePaging"));
        }

        if (StringUtil.isEmpty(item.getAttr("partsize"))
                && !StringUtil.isEmpty(config.getProperty("partsize")))
        {
            item.setAttr("partsize", config.getProperty("partsize"));
        }

        if (StringUtil.isEmpty(item.getAttr("skiptop"))
                && !StringUtil.isEmpty(config.getProperty("skiptop")))
        {
            item.setAttr("skiptop", config.getProperty("skiptop"));
        }

        // Unlike the blocks above, TrimSpaces and TrimQuotedValues replace any value already on
        // the item whenever the config has one.
        if (!StringUtil.isEmpty(config.getProperty("TrimSpaces")))
        {
            item.setAttr("TrimSpaces", config.getProperty("TrimSpaces"));
        }

        if (!StringUtil.isEmpty(config.getProperty("TrimQuotedValues")))
        {
            item.setAttr("TrimQuotedValues", config.getProperty("TrimQuotedValues"));
        }

        if (StringUtil.isEmpty(item.getAttr("includeemptyheaders"))
                && !StringUtil.isEmpty(config.getProperty("includeemptyheaders")))
        {
            item.setAttr("includeemptyheaders", config.getProperty("includeemptyheaders"));
        }

        if (StringUtil.isEmpty(item.getAttr("skipheadercomments"))
                && !StringUtil.isEmpty(config.getProperty("skipheadercomments")))
        {
            item.setAttr("skipheadercomments", config.getProperty("skipheadercomments"));
        }

        if (StringUtil.isEmpty(item.getAttr("charset"))
                && !StringUtil.isEmpty(config.getProperty("charset")))
        {
            item.setAttr("charset", config.getProperty("charset"));
        }

        if (StringUtil.isEmpty(item.getAttr("userownumbers"))
                && !StringUtil.isEmpty(config.getProperty("userownumbers")))
        {
            item.setAttr("userownumbers", config.getProperty("userownumbers"));
        }

        if (StringUtil.isEmpty(item.getAttr("excludefileextensions"))
                && !StringUtil.isEmpty(config.getProperty("excludefileextensions")))
        {
            item.setAttr("excludefileextensions", config.getProperty("excludefileextensions"));
        }

        if (StringUtil.isEmpty(item.getAttr("sslmode"))
                && !StringUtil.isEmpty(config.getProperty("sslmode")))
        {
            item.setAttr("sslmode", config.getProperty("sslmode"));
        }

        if (StringUtil.isEmpty(item.getAttr("skipschemaini"))
                && !StringUtil.isEmpty(config.getProperty("skipschemaini")))
        {
            item.setAttr("skipschemaini", config.getProperty("skipschemaini"));
        }

        if (StringUtil.isEmpty(item.getAttr("typedetectionscheme"))
                && !StringUtil.isEmpty(config.getProperty("typedetectionscheme")))
        {
            item.setAttr("typedetectionscheme", config.getProperty("typedetectionscheme"));
        }

        if (StringUtil.isEmpty(item.getAttr("AggregateFiles"))
                && !StringUtil.isEmpty(config.getProperty("AggregateFiles")))
        {
            item.setAttr("AggregateFiles", config.getProperty("AggregateFiles"));
        }

        // Read from the item after the copy above, so an AggregateFiles value taken from the
        // config counts here too; when the attribute is absent, toBoolean's default is false.
        boolean aggregateFiles = StringUtil.toBoolean(item.getAttr("AggregateFiles"), false);
        if (StringUtil.isEmpty(item.getAttr("IncludeResourceColumns")))
        {
            // IncludeResourceColumns is filled whenever the item lacks it, with aggregateFiles as
            // the default passed to toBoolean; for example, AggregateFiles true in the config and
            // no IncludeResourceColumns anywhere gives true.
            item.setAttr("IncludeResourceColumns", StringUtil.fromBoolean(
                    StringUtil.toBoolean(config.getProperty("IncludeResourceColumns"),
                            aggregateFiles)));
        }

        if (StringUtil.isEmpty(item.getAttr("MetadataDiscoveryURI"))
                && !StringUtil.isEmpty(config.getProperty("MetadataDiscoveryURI")))
        {
            item.setAttr("MetadataDiscoveryURI", config.getProperty("MetadataDiscoveryURI"));
        }

        if (StringUtil.isEmpty(item.getAttr("QuoteCharacter"))
                && !StringUtil.isEmpty(config.getProperty("QuoteCharacter")))
        {
            item.setAttr("QuoteCharacter", config.getProperty("QuoteCharacter"));
        }

        if (StringUtil.isEmpty(item.getAttr("QuoteEscapeCharacter"))
                && !StringUtil.isEmpty(config.getProperty("QuoteEscapeCharacter")))
        {
            item.setAttr("QuoteEscapeCharacter", config.getProperty("QuoteEscapeCharacter"));
        }

        if (StringUtil.isEmpty(item.getAttr("RowDelimiter"))
                && !StringUtil.isEmpty(config.getProperty("RowDelimiter")))
        {
            item.setAttr("RowDelimiter", config.getProperty("RowDelimiter"));
        }

        if (StringUtil.isEmpty(item.getAttr("PushEmptyValuesAsNull"))
                && !StringUtil.isEmpty(config.getProperty("PushEmptyValuesAsNull")))
        {
            item.setAttr("PushEmptyValuesAsNull", config.getProperty("PushEmptyValuesAsNull"));
        }

        if (StringUtil.isEmpty(item.getAttr("PushNullTextAsNull"))
                && !StringUtil.isEmpty(config.getProperty("PushNullTextAsNull")))
        {
            item.setAttr("PushNullTextAsNull", config.getProperty("PushNullTextAsNull"));
        }

        if (StringUtil.isEmpty(item.getAttr("NullValues"))
                && !StringUtil.isEmpty(config.getProperty("NullValues")))
        {
            item.setAttr("NullValues", config.getProperty("NullValues"));
        }

        if (StringUtil.isEmpty(item.getAttr("IgnoreBlankRows"))
                && !StringUtil.isEmpty(config.getProperty("IgnoreBlankRows")))
        {
            item.setAttr("IgnoreBlankRows", config.getProperty("IgnoreBlankRows"));
        }

        if (StringUtil.isEmpty(item.getAttr("IgnoreIncompleteRows"))
                && !StringUtil.isEmpty(config.getProperty("IgnoreIncompleteRows")))
        {
            item.setAttr("IgnoreIncompleteRows", config.getProperty("IgnoreIncompleteRows"));
        }

        if (StringUtil.isEmpty(item.getAttr("SimpleUploadLimit"))
                && !StringUtil.isEmpty(config.getProperty("SimpleUploadLimit")))
        {
            item.setAttr("SimpleUploadLimit", config.getProperty("SimpleUploadLimit"));
        }

        // By default, use FilePerBatch mode
        if (StringUtil.isEmpty(item.getAttr("InsertMode")))
        {
            // If "UseTempFile" is set use appropriate InsertMode
            if (!StringUtil.isEmpty(config.getProperty("UseTempFile")))
            {
                // UseTempFile takes precedence over the InsertMode config property: UseTempFile
                // false with InsertMode FilePerBatch in the config still yields SingleFile.
                if (StringUtil.toBoolean(config.getProperty("UseTempFile"), true))
                {
                    item.setAttr("InsertMode", "FilePerBatch");
                } else
                {
                    item.setAttr("InsertMode", "SingleFile");
                }
            } else
            {
                // With UseTempFile empty, the InsertMode config value is used, or FilePerBatch
                // when that is empty too, so the item always leaves this block with an InsertMode.
                item.setAttr("InsertMode", StringUtil.defaultIfEmpty(config.getProperty("InsertMode"), 
                        "FilePerBatch"));
            }
        }

        if (StringUtil.isEmpty(item.getAttr("PathSeparator"))
                && !StringUtil.isEmpty(config.getProperty("PathSeparator")))
        {
            item.setAttr("PathSeparator", config.getProperty("PathSeparator"));
        }

        if (StringUtil.isEmpty(item.getAttr("ColumnCount"))
                && !StringUtil.isEmpty(config.getProperty("ColumnCount")))
        {
            item.setAttr("ColumnCount", config.getProperty("ColumnCount"));
        }

        if (StringUtil.isEmpty(item.getAttr("UseSimpleColumnNames"))
                && !StringUtil.isEmpty(config.getProperty("UseSimpleColumnNames")))
        {
            item.setAttr("UseSimpleColumnNames", config.getProperty("UseSimpleColumnNames"));
        }

        if (StringUtil.isEmpty(item.getAttr("MaxThreads"))
                && !StringUtil.isEmpty(config.getProperty("MaxThreads")))
        {
            item.setAttr("MaxThreads", config.getProperty("MaxThreads"));
        }

        String includeFiles = config.getProperty("includeFiles");
        // includeFiles is only checked, never copied to the item, and the check runs only when a
        // logger exists.
        if (!StringUtil.isEmpty(includeFiles) && (config.getLogger() != null))
        {
            String[] filesSet = StringUtil.split(includeFiles, true, ",");
            for (String file : filesSet)
            {
                // An entry warns when it lacks a dot or lacks an asterisk: *.csv passes, while
                // report.csv or csv triggers the message. The break limits the warning to one per
                // call, logged at level 1 under CONFIGURATION.
                if (!file.contains(".") || !file.contains("*"))
                {
                    config.getLogger().log(1, LogCategory.CONFIGURATION,
                            "The IncludeFile property supports glob patterns. For example, if you want to specify the .csv file, you need to set the property as '*.csv' to avoid errors in future versions.");
                    break;
                }
            }
        }

        // ignoretypes, MaxCellLength and culture, like the trim settings, overwrite the item
        // whenever the config sets them.
        if (!StringUtil.isEmpty(config.getProperty("ignoretypes")))
        {
            item.setAttr("ignoretypes", config.getProperty("ignoretypes"));
        }

        if (!StringUtil.isEmpty(config.getProperty("MaxCellLength")))
        {
            item.setAttr("MaxCellLength", config.getProperty("MaxCellLength"));
        }

        if (StringUtil.isEmpty(item.getAttr("BatchNamingConvention"))
                && !StringUtil.isEmpty(config.getProperty("BatchNamingConvention")))
        {
            item.setAttr("BatchNamingConvention", config.getProperty("BatchNamingConvention"));
        }

        if (StringUtil.isEmpty(item.getAttr("CreateBatchFolder"))
                && !StringUtil.isEmpty(config.getProperty("CreateBatchFolder")))
        {
            item.setAttr("CreateBatchFolder", config.getProperty("CreateBatchFolder"));
        }

        if (!StringUtil.isEmpty(config.getProperty("culture")))
        {
            item.setAttr("culture", config.getProperty("culture"));
        }
    }
}
