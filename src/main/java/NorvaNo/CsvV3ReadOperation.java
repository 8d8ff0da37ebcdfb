package NorvaNo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

/**
 * The CSV read operation (CSVV3OPS CSVREAD): reads the delimited text file at URI (or every
 * file of a folder whose extension IncludeFiles lists) and pushes one item per row, the values
 * under the column names. Settings are those of {@link TextSourceSettings}: FMT (delimiter),
 * HDR (the first row holds the names; without it the names are the table script's colname
 * values, else those of schema.ini, else Col0, Col1 ...), Charset, QuoteCharacter, QuoteEscapeCharacter, RowDelimiter,
 * skipTop, skipHeaderComments, TrimSpaces, TrimQuotedValues, NullValues, PushEmptyValuesAsNull,
 * IgnoreBlankRows, IgnoreIncompleteRows, MaxCellLength, IncludeEmptyHeaders, limit, userownumbers
 * (a RowNumber column), IncludeResourceColumns (an _ResourceURI column) and pushrowsnext.
 * With pushempty every column is set on every item, and a file without data rows still pushes
 * one empty row, so that its column names can be read.
 */
public class CsvV3ReadOperation implements RSBOperation
{
    private RSBContext context;
    private TextSourceSettings settings;
    private List<String> scriptNames = new ArrayList<String>();
    private Set<String> nullValues = new HashSet<String>();
    private boolean pushEmpty;
    private int pushed;
    private boolean done;

    @Override
    public String info()
    {
        return null;
    }

    @Override
    public void exec(RSBContext context) throws RSBException
    {
        this.context = context;
        RSBItem input = context.getInputItem();
        Object store = context.getObject("statestore");
        this.settings = TextSourceSettings.parseItem(context, input, store instanceof StateStore ? (StateStore) store : null);
        this.pushEmpty = StringUtil.toBoolean(input.getAttr("pushempty"), false);
        if (settings.columnsFromRsd || !settings.hasHeader)
        {
            for (int i = 0; i < input.getAttrCount("colname"); i++)
            {
                scriptNames.add(input.getAttr("colname", i));
            }
        }
        if (scriptNames.isEmpty() && settings.schemaLoaded && settings.schemaIni != null)
        {
            // Without names from the table script, the columns of schema.ini name the values.
            for (RSBItem column : settings.schemaIni.getItems())
            {
                scriptNames.add(column.getAttr("ColumnName"));
            }
        }
        if (!StringUtil.isNullOrEmpty(settings.nullValues))
        {
            for (String v : settings.nullValues.split(","))
            {
                nullValues.add(v.trim());
            }
        }
        if (StringUtil.isNullOrEmpty(settings.uri))
        {
            throw new RSBException("csvread", "The URI of the text source must be given.");
        }
        for (String uri : listFiles(settings.uri))
        {
            if (done)
            {
                break;
            }
            read(uri);
        }
    }

    /** The file itself, or the files of a folder that have an extension IncludeFiles names. */
    private List<String> listFiles(String uri) throws RSBException
    {
        List<String> files = new ArrayList<String>();
        if (StringUtil.isLocalPath(uri))
        {
            File f = new File(StringUtil.stripFilePrefix(uri));
            if (f.isDirectory())
            {
                Set<String> extensions = new HashSet<String>();
                for (String e : StringUtil.valueOrDefault(settings.includeFiles, "CSV,TXT,TAB").split(","))
                {
                    extensions.add(e.trim().toLowerCase(Locale.ROOT));
                }
                File[] children = f.listFiles();
                if (children != null)
                {
                    Arrays.sort(children);
                    for (File c : children)
                    {
                        String n = c.getName();
                        int dot = n.lastIndexOf('.');
                        String ext = dot < 0 ? "" : n.substring(dot + 1).toLowerCase(Locale.ROOT);
                        if (c.isFile() && extensions.contains(ext))
                        {
                            files.add(c.getPath());
                        }
                    }
                }
                return files;
            }
            if (!f.isFile() && !inArchive(f))
            {
                throw new RSBException("csvread", "The file " + uri + " could not be found.");
            }
        }
        files.add(uri);
        return files;
    }

    /** Whether the path is an entry of an archive file (a file stands where a folder would). */
    private static boolean inArchive(File f)
    {
        for (File p = f.getParentFile(); p != null; p = p.getParentFile())
        {
            if (p.isFile())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A local file is opened directly; a file of a web host or a storage service, and an entry of
     * a local archive, is read through the source of its URI ({@link QueryExecutor2#execute()}).
     */
    private InputStream open(String uri) throws IOException, RSBException
    {
        if (StringUtil.isLocalPath(uri) && new File(StringUtil.stripFilePrefix(uri)).isFile())
        {
            return Files.newInputStream(new File(StringUtil.stripFilePrefix(uri)).toPath());
        }
        RSBItem item = context.createItem();
        StringUtil.copyItem(context.getInputItem(), item, false);
        item.setAttr("URI", uri);
        ItemHelper.configureItem(context, item, (Connection2) context.getObject("connection"));
        QueryExecutor2 query = new QueryExecutor2(context, item, uri);
        MemoryStream data = new MemoryStream();
        query.setOutputStream(data);
        Result2 source = query.execute();
        try
        {
            source.download(new FileEntry(query.getDriverType(), query.getCdataPath()));
        }
        finally
        {
            source.close();
        }
        return new ByteArrayInputStream(data.toByteArray());
    }

    private void read(String uri) throws RSBException
    {
        boolean fixed = "FixedLength".equalsIgnoreCase(settings.format);
        FileReader reader = new FileReader(uri, fixed ? settings.getColumnSizes() : null);
        DelimitedParser parser = fixed
            ? new DelimitedParser(reader, "\u0000", (char) 0, (char) 0, settings.rowDelimiter)
            : new DelimitedParser(reader, StringUtil.valueOrDefault(settings.format, ","), settings.quoteChar,
                settings.quoteEscapeChar, settings.rowDelimiter);
        reader.parser = parser;
        ChunkDecoder decoder = settings.charsetCodec.createDecoder();
        try (InputStream in = open(uri))
        {
            byte[] chunk = new byte[65536];
            int n;
            while (!done && reader.error == null && (n = in.read(chunk)) > 0)
            {
                parser.parse(decoder.decode(chunk, 0, n));
            }
            if (!done && reader.error == null)
            {
                parser.parse(decoder.finish());
                parser.flush();
            }
        }
        catch (IOException e)
        {
            throw new RSBException("csvread", "Could not read " + uri + ": " + e.getMessage(), e);
        }
        if (reader.error != null)
        {
            throw reader.error;
        }
        if (pushEmpty && reader.names == null && !settings.hasHeader && !scriptNames.isEmpty())
        {
            reader.generatedNames(0);
        }
        if (pushEmpty && reader.dataRows == 0 && reader.names != null && !done)
        {
            reader.push(new ArrayList<String>(), new ArrayList<Boolean>());
        }
    }

    /** Turns the parsed rows of one file into items. */
    private final class FileReader implements DelimitedParserListener
    {
        private final String uri;
        private final int[] widths;
        private DelimitedParser parser;
        private final List<String> values = new ArrayList<String>();
        private final List<Boolean> quoted = new ArrayList<Boolean>();
        private List<String> names;
        private List<Integer> positions;
        private int physicalRows;
        private int skipped;
        private int dataRows;
        private RSBException error;

        FileReader(String uri, int[] widths)
        {
            this.uri = uri;
            this.widths = widths;
        }

        @Override
        public void addValue(String value)
        {
            values.add(value);
            quoted.add(parser != null && parser.wasQuoted());
        }

        @Override
        public void endRow()
        {
            try
            {
                if (!done && error == null)
                {
                    row(new ArrayList<String>(values), new ArrayList<Boolean>(quoted));
                }
            }
            catch (RSBException e)
            {
                error = e;
            }
            finally
            {
                values.clear();
                quoted.clear();
            }
        }

        private void row(List<String> vals, List<Boolean> q) throws RSBException
        {
            physicalRows++;
            if (widths != null)
            {
                vals = cut(vals.isEmpty() ? "" : vals.get(0));
                q = new ArrayList<Boolean>();
                for (int i = 0; i < vals.size(); i++)
                {
                    q.add(Boolean.FALSE);
                }
            }
            boolean blankLine = vals.isEmpty() || (vals.size() == 1 && vals.get(0).isEmpty() && !q.get(0));
            if (skipped < settings.skipTop)
            {
                skipped++;
                return;
            }
            if (names == null && settings.hasHeader)
            {
                if (blankLine || (settings.skipHeaderComments && !vals.isEmpty() && vals.get(0).startsWith("#")))
                {
                    return;
                }
                header(vals);
                return;
            }
            if (blankLine && widths == null)
            {
                return;
            }
            if (names == null)
            {
                generatedNames(vals.size());
            }
            if (settings.ignoreBlankRows && allEmpty(vals))
            {
                return;
            }
            if (vals.size() < positions.size() && settings.ignoreIncompleteRows != TextOptions.IncompleteRowMode.INCLUDE)
            {
                if (settings.ignoreIncompleteRows == TextOptions.IncompleteRowMode.IGNORE)
                {
                    return;
                }
                throw new RSBException("csvread", "Row " + physicalRows + " of " + uri + " has " + vals.size()
                    + " values; the table has " + positions.size() + " columns.");
            }
            if (!settings.hasHeader && vals.size() > positions.size())
            {
                generatedNames(vals.size());
            }
            push(vals, q);
        }

        private void header(List<String> vals)
        {
            names = new ArrayList<String>();
            positions = new ArrayList<Integer>();
            Set<String> seen = new HashSet<String>();
            for (int i = 0; i < vals.size(); i++)
            {
                String n = vals.get(i) == null ? "" : vals.get(i).trim();
                if (n.isEmpty())
                {
                    if (!settings.includeEmptyHeaders)
                    {
                        continue;
                    }
                    n = "Col" + i;
                }
                String unique = n;
                for (int k = 2; !seen.add(unique.toLowerCase(Locale.ROOT)); k++)
                {
                    unique = n + "_" + k;
                }
                names.add(unique);
                positions.add(i);
            }
        }

        private void generatedNames(int count)
        {
            if (names == null)
            {
                names = new ArrayList<String>();
                positions = new ArrayList<Integer>();
            }
            for (int i = names.size(); i < count || i < scriptNames.size(); i++)
            {
                names.add(i < scriptNames.size() && !StringUtil.isNullOrEmpty(scriptNames.get(i)) ? scriptNames.get(i) : "Col" + i);
                positions.add(i);
            }
        }

        private List<String> cut(String line)
        {
            List<String> out = new ArrayList<String>();
            int pos = 0;
            for (int w : widths)
            {
                int end = Math.min(line.length(), pos + Math.max(0, w));
                out.add(pos < line.length() ? line.substring(pos, end).trim() : "");
                pos = end;
            }
            return out;
        }

        void push(List<String> vals, List<Boolean> q) throws RSBException
        {
            if (names == null)
            {
                return;
            }
            dataRows++;
            RSBItem out = context.getOutputItem();
            out.clearAttrs("*");
            for (int c = 0; c < names.size(); c++)
            {
                int p = positions.get(c);
                if (p >= vals.size())
                {
                    if (pushEmpty)
                    {
                        out.setAttr(names.get(c), "");
                    }
                    continue;
                }
                String v = value(vals.get(p), p < q.size() && q.get(p));
                if (v != null)
                {
                    out.setAttr(names.get(c), v);
                }
                else if (pushEmpty)
                {
                    out.setAttr(names.get(c), "");
                }
            }
            if (settings.includeResourceColumns)
            {
                out.setAttr("_ResourceURI", uri);
            }
            if (settings.useRowNumbers)
            {
                out.setAttr("RowNumber", Integer.toString(physicalRows - skipped - (settings.hasHeader ? 1 : 0)));
            }
            pushed++;
            if (settings.pushRowsNext)
            {
                out.appendAttr("rows@next", Integer.toString(pushed));
            }
            context.pushItem();
            if (settings.limit > 0 && pushed >= settings.limit)
            {
                done = true;
            }
        }

        /** The value as pushed; null for a null value. */
        private String value(String raw, boolean wasQuoted)
        {
            String v = raw;
            if (wasQuoted)
            {
                if (settings.trimQuotedValues)
                {
                    v = v.trim();
                }
            }
            else
            {
                v = TextOptions.trim(v, settings.trimSpaces);
                if (nullValues.contains(v) || (settings.pushNullTextAsNull && v.equalsIgnoreCase("NULL")))
                {
                    return null;
                }
            }
            if (settings.maxCellLength > 0 && v.length() > settings.maxCellLength)
            {
                v = v.substring(0, settings.maxCellLength);
            }
            if (v.isEmpty() && settings.pushEmptyAsNull)
            {
                return null;
            }
            return v;
        }

        private boolean allEmpty(List<String> vals)
        {
            for (String v : vals)
            {
                if (v != null && !v.trim().isEmpty())
                {
                    return false;
                }
            }
            return true;
        }
    }
}
