/*
 * Gathers the options for reading delimited or fixed-length text, reading each attribute of an
 * RSBItem into a public field with a default. Unless SkipSchemaIni is true, parseItemWithTable
 * then loads a SchemaIni, whose format, maximum scan rows, header flag and character set can
 * replace the values read from attributes. parseFormat turns the FMT value into a delimiter string
 * or the marker "FixedLength", and parseRowDelimiter decodes values starting with "0x".
 * getColumnSizes reads per-column sizes, and only after a schema with columns has been loaded.
 */
package NorvaNo;

import java.util.ArrayList;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

public class TextSourceSettings
{
    public boolean includeEmptyHeaders;
    public boolean pushRowsNext;
    public boolean hasHeader;
    public boolean useRowNumbers;
    public boolean includeSubDirectories;
    public boolean columnsFromRsd;
    public boolean includeResourceColumns;
    public boolean aggregateFiles;
    public boolean useSimpleColumnNames;
    public char quoteChar;
    public char quoteEscapeChar;
    public boolean pushEmptyAsNull;
    public boolean pushNullTextAsNull;
    public boolean ignoreBlankRows;
    public boolean excludeFileExtensions;
    public boolean trimQuotedValues;
    public boolean createBatchFolder;
    public boolean skipHeaderComments;
    public boolean schemaLoaded;

    public String format;
    public String rowDelimiter;
    public CharsetCodec charsetCodec;
    public String secondaryPath;
    public String method;
    public String data;
    public String includeFiles;
    public String metadataUri;
    public String nullValues;
    public String pathSeparator;
    public String batchNamingConvention;
    public String logFile;
    public String uri;

    public int rowScanDepth;

    public int verbosity;

    public int limit;
    public int skipTop;
    public int directoryRetrievalDepth;
    public int maxCellLength;

    public TextOptions.IncompleteRowMode ignoreIncompleteRows;
    public TextOptions.TrimSpacesMode trimSpaces;

    public SchemaIni schemaIni;

    /**
     * Only parseItemWithTable creates instances, whether it is called directly or through
     * parseItem.
     */
    private TextSourceSettings()
    {
        super();
    }

    public static TextSourceSettings parseItem(RSBContext context, RSBItem item, StateStore store) throws RSBException
    {
        // The table name is taken from the item's TableName attribute.
        return parseItemWithTable(context, item, item.getAttr("TableName"), store);
    }
    public static TextSourceSettings parseItemWithTable(RSBContext context, RSBItem item, String table, StateStore store) throws RSBException
    {
        TextSourceSettings settings = new TextSourceSettings();

        String cp = item.getAttr("Charset");

        // A null or empty Charset falls back to utf-8. A schema.ini character set can still
        // replace this codec further down.
        if (StringUtil.isNullOrEmpty(cp))
        {
            cp = "utf-8";
        }

        settings.charsetCodec = new CharsetCodec(cp);
        settings.logFile = item.getAttr("logFile");
        settings.uri = item.getAttr("URI");
        settings.includeEmptyHeaders = StringUtil.parseBoolean(item.getAttr("IncludeEmptyHeaders"), false);
        settings.pushRowsNext = StringUtil.parseBoolean(item.getAttr("pushrowsnext"), false);
        settings.hasHeader = StringUtil.parseBoolean(item.getAttr("HDR"), false);
        settings.useRowNumbers = StringUtil.parseBoolean(item.getAttr("userownumbers"), false);
        // rowScanDepth starts at 1000 and verbosity at 3. limit, DirectoryRetrievalDepth and
        // MaxCellLength start at -1, and skipTop starts at 0.
        settings.rowScanDepth = StringUtil.parseInt(item.getAttr("rowScanDepth"), 1000);
        settings.verbosity = StringUtil.parseInt(item.getAttr("verbosity"), 3);
        settings.limit = StringUtil.parseInt(item.getAttr("limit"), -1);
        settings.skipTop = StringUtil.parseInt(item.getAttr("skipTop"), 0);
        settings.skipHeaderComments = StringUtil.parseBoolean(item.getAttr("skipHeaderComments"), false);
        settings.secondaryPath = StringUtil.defaultIfEmpty(item.getAttr("secondarypath"), null);
        settings.includeSubDirectories = StringUtil.parseBoolean(item.getAttr("IncludeSubDirectories"), false);
        settings.directoryRetrievalDepth = StringUtil.parseInt(item.getAttr("DirectoryRetrievalDepth"), -1);
        settings.columnsFromRsd = StringUtil.parseBoolean(item.getAttr("ColumnsFromRSD"), false);
        // The second argument of each defaultIfEmpty call is the default for that setting, for
        // example GET for Method and CSV,TXT,TAB for IncludeFiles.
        settings.method = StringUtil.defaultIfEmpty(item.getAttr("Method"), "GET");
        settings.data = StringUtil.defaultIfEmpty(item.getAttr("Data"), "");
        settings.includeFiles = StringUtil.defaultIfEmpty(item.getAttr("IncludeFiles"), "CSV,TXT,TAB");
        settings.excludeFileExtensions = StringUtil.parseBoolean(item.getAttr("ExcludeFileExtensions"), false);
        settings.metadataUri = StringUtil.defaultIfEmpty(item.getAttr("MetadataDiscoveryURI"), "");
        settings.aggregateFiles = StringUtil.parseBoolean(item.getAttr("AggregateFiles"), false);
        settings.includeResourceColumns = StringUtil.parseBoolean(item.getAttr("IncludeResourceColumns"), false);
        // Only the first character of QuoteCharacter is kept. The word NONE is handled after all
        // attributes are read.
        settings.quoteChar = StringUtil.defaultIfEmpty(item.getAttr("QuoteCharacter"), "\"").charAt(0);
        settings.quoteEscapeChar = StringUtil.defaultIfEmpty(item.getAttr("QuoteEscapeCharacter"), "\0").charAt(0);
        settings.pushEmptyAsNull = StringUtil.parseBoolean(item.getAttr("PushEmptyValuesAsNull"), false);
        settings.pushNullTextAsNull = StringUtil.parseBoolean(item.getAttr("PushNullTextAsNull"), false);
        settings.nullValues = StringUtil.defaultIfEmpty(item.getAttr("NullValues"), "");
        settings.ignoreBlankRows = StringUtil.parseBoolean(item.getAttr("IgnoreBlankRows"), false);
        settings.pathSeparator = StringUtil.defaultIfEmpty(item.getAttr("PathSeparator"), "_");
        settings.maxCellLength = StringUtil.parseInt(item.getAttr("MaxCellLength"), -1);
        settings.batchNamingConvention = StringUtil.defaultIfEmpty(item.getAttr("BatchNamingConvention"), "Timestamp_BatchNumber");
        // CreateBatchFolder and UseSimpleColumnNames are the only boolean settings here that
        // default to true.
        settings.createBatchFolder = StringUtil.parseBoolean(item.getAttr("CreateBatchFolder"), true);
        settings.useSimpleColumnNames = StringUtil.parseBoolean(item.getAttr("UseSimpleColumnNames"), true);
        settings.ignoreIncompleteRows = TextOptions.parseIncompleteRows(item.getAttr("IgnoreIncompleteRows"));
        settings.trimQuotedValues = StringUtil.parseBoolean(item.getAttr("TrimQuotedValues"), false);
        settings.trimSpaces = TextOptions.parseTrimSpaces(item.getAttr("TrimSpaces"));

        
        // NONE, compared ignoring case, switches quoting off by setting quoteChar to 0. Without
        // this check, the earlier charAt(0) would have left 'N' as the quote.
        if (StringUtil.equalsIgnoreCase(StringUtil.defaultIfEmpty(item.getAttr("QuoteCharacter"), "\""), "NONE"))
        {
            settings.quoteChar = (char)0;
        }

        // A format from a loaded schema.ini replaces this value, while the row delimiter always
        // comes from the attribute.
        settings.format = parseFormat(item.getAttr("FMT"));
        settings.rowDelimiter = parseRowDelimiter(item.getAttr("RowDelimiter"));
        
        // Look for a schema.ini
        if (!StringUtil.parseBoolean(item.getAttr("SkipSchemaIni"), false))
        {
            String schemaIniLoc = item.getAttr("schemaIniLocation");
            String uri = settings.uri;
            // The connection is taken from the context under the name "connection" and must be a
            // Connection2, or the cast throws ClassCastException.
            Connection2 connection = (Connection2) context.getObject("connection");
            
            // With aggregateFiles the schema.ini lookup uses the URI from ItemHelper instead
            // of settings.uri.
            if (settings.aggregateFiles)
            {
                uri = ItemHelper.getConfiguredUri(connection, item);
            }
            
            SchemaIni schemaIni = new SchemaIni(uri, schemaIniLoc, table, store, connection, settings.aggregateFiles, settings.includeFiles);
            
            // format, schemaLoaded and schemaIni are set together, and only when the file loads
            // and declares a format. schemaLoaded then follows hasColumns.
            if (schemaIni.load(context, item) && schemaIni.hasFormat())
            {
                settings.format = schemaIni.getFormat();
                settings.schemaLoaded = schemaIni.hasColumns();
                settings.schemaIni = schemaIni;
            }

            // The remaining overrides apply whether or not load succeeded. A value of -1 from
            // getMaxScanRows leaves rowScanDepth as read from the attributes.
            if (-1 != schemaIni.getMaxScanRows())
            {
                settings.rowScanDepth = schemaIni.getMaxScanRows();
            }

            if (schemaIni.hasColNameHeader())
            {
                settings.hasHeader = schemaIni.isColNameHeader();
            }

            if (schemaIni.hasCharacterSet())
            {
                settings.charsetCodec = new CharsetCodec(schemaIni.getCharacterSet());
            }
        }

        // baseuri is used only when URI is null or empty. It is applied after the schema.ini
        // lookup, so that lookup sees the empty URI unless aggregateFiles supplied one.
        if (StringUtil.isNullOrEmpty(settings.uri))
        {
            settings.uri = item.getAttr("baseuri");
        }

        return settings;
    }

    public int[] getColumnSizes() throws RSBException
    {
        // Without a loaded schema that has columns, the method returns null instead of an array,
        // so callers must check for null.
        if (!schemaLoaded)
        {
            return null;
        }

        ArrayList cols = schemaIni.getColumns();
        int[] sizes = new int[cols.size()];

        for (int i = 0; i < cols.size(); i++)
        {
            // 0 is passed as the default for a column whose columnsize attribute gives no number.
            sizes[i] = StringUtil.parseInt(((RSBItem) cols.get(i)).getAttr("columnsize"), 0);
        }

        return sizes;
    }
    
    /**
     * Examples: null or empty gives ","; "TabDelimited" gives a tab; "Delimited(|)" gives "|"; an
     * unmatched value such as ";" is returned as given. The keyword names are compared ignoring
     * case, and the delimiter prefixes are tested on a lower-cased copy, so "DELIMITER(;)" is
     * accepted too.
     */
    public static String parseFormat(String format) throws RSBException
    {
        String csvFormat = ",";
        String format2 = format;
        
        if (!StringUtil.isNullOrEmpty(format2))
        {
            String delim = "";
            format2 = format2.toLowerCase();
            
            if (StringUtil.equalsIgnoreCase(format, "CSVDelimited"))
            {
                csvFormat = ",";
            }
            else if (StringUtil.equalsIgnoreCase(format, "TabDelimited"))
            {
                csvFormat = "\t";
            }
            else if (StringUtil.equalsIgnoreCase(format, "FixedLength"))
            {
                csvFormat = "FixedLength";
            }
            else if ((format2.startsWith("delimiter(") || format2.startsWith("delimited(")) && format2.endsWith(")"))
            {
                // This catches empty parentheses. For "Delimited()", the index after "(" is 10 and
                // length minus one is also 10, so the difference is 0.
                if (0 == (format.indexOf("(") + 1) - (format.length() - 1))
                {
                    throw ExceptionHelper.newException(new ErrorDetail("Please pass the delimiter between the parenthesis. For eg. Delimited(|) or delimiter(|)."));
                }
                
                // The delimiter may be longer than one character. For "Delimited(||)", the
                // substring from index 10 to 12 gives "||".
                delim = format.substring(format.indexOf("(") + 1, format.length() - 1);
                csvFormat = delim;
            }
            else if (format.startsWith("0x"))
            {
                // Unlike the keyword checks, the "0x" prefix is matched on the original value and
                // so is case-sensitive.
                String hex = StringUtil.hexCodesToText(format);
                csvFormat = hex;
            }
            else
            {
                csvFormat = format;
            }
        }

        return csvFormat;
    }
    
    public static String parseRowDelimiter(String delimiter)
    {
        String row = delimiter;
        
        // A value without the "0x" prefix, including null or empty, is returned unchanged.
        if (!StringUtil.isNullOrEmpty(delimiter) && delimiter.startsWith("0x"))
        {
            String hex = StringUtil.hexCodesToText(delimiter);
            row = hex;
        }

        return row;
    }
}
