package NorvaNo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * The schema.ini of a folder of text files: one section a file ([orders.csv]) with its format
 * and columns, as the text drivers of other tools write it:
 *
 * <pre>
 * [orders.csv]
 * Format=Delimited(;)        ; CSVDelimited, TabDelimited, FixedLength, Delimited(x)
 * ColNameHeader=True
 * MaxScanRows=100
 * CharacterSet=UTF-8         ; ANSI, OEM, UNICODE or a character set name
 * Col1=Id Integer
 * Col2="Customer Name" Text Width 30
 * </pre>
 *
 * The file is looked for at SchemaIniLocation (a file or a folder), else in the folder of the
 * table's file. Its section is the file's name, else the table's name (with or without .csv).
 * Parsed files are kept in the state store until they change.
 */
public class SchemaIni
{
    private final String uri;
    private final String location;
    private final String table;
    private final StateStore store;
    private final Connection2 connection;
    private final boolean aggregateFiles;
    private final String includeFiles;

    private LinkedHashMap<String, String> section;
    private final ArrayList<RSBItem> columns = new ArrayList<RSBItem>();

    public SchemaIni(String uri, String location, String table, StateStore store, Connection2 connection,
                     boolean aggregateFiles, String includeFiles)
    {
        this.uri = uri;
        this.location = location;
        this.table = table;
        this.store = store;
        this.connection = connection;
        this.aggregateFiles = aggregateFiles;
        this.includeFiles = includeFiles;
    }

    /**
     * Finds the schema.ini and the section of the table's file in it.
     *
     * @return true when a section was found.
     * @throws RSBException when a schema.ini is there but cannot be read or has a bad column line.
     */
    public boolean load(RSBContext context, RSBItem item) throws RSBException
    {
        // Reset first, so a load that finds nothing never leaves an earlier file's section or
        // columns behind.
        section = null;
        columns.clear();
        File ini = findFile(context);
        if (ini == null)
        {
            return false;
        }
        LinkedHashMap<String, LinkedHashMap<String, String>> sections = read(ini);
        // Names are tried in sectionNames order and the first present one wins. Matching ignores
        // case because stored section names are lower-case.
        for (String name : sectionNames())
        {
            LinkedHashMap<String, String> s = sections.get(name.toLowerCase(Locale.ROOT));
            if (s != null)
            {
                section = s;
                break;
            }
        }
        if (section == null)
        {
            return false;
        }
        // Columns are read from Col1 upward and stop at the first missing number: Col1, Col2, Col4
        // yields two columns.
        for (int i = 1; section.containsKey("col" + i); i++)
        {
            columns.add(parseColumn(section.get("col" + i), i));
        }
        return true;
    }

    /** True when the section gives the file's format. */
    public boolean hasFormat()
    {
        return section != null && section.containsKey("format");
    }

    /** The delimiter of the Format entry: "," ";" a tab, or "FixedLength". */
    public String getFormat() throws RSBException
    {
        return TextSourceSettings.parseFormat(get("format"));
    }

    /** True when the section defines columns (Col1, Col2 ...). */
    public boolean hasColumns()
    {
        return !columns.isEmpty();
    }

    /** MaxScanRows, or -1 when not given. */
    public int getMaxScanRows()
    {
        // Keys are looked up in lower case because read() stores them that way.
        String v = get("maxscanrows");
        if (v == null)
        {
            return -1;
        }
        try
        {
            // A value that is not a number, e.g. "abc", reads as -1, the same as a missing entry.
            return Integer.parseInt(v.trim());
        }
        catch (NumberFormatException ex)
        {
            return -1;
        }
    }

    /** True when the section says whether the file has a header line (ColNameHeader). */
    public boolean hasColNameHeader()
    {
        return get("colnameheader") != null;
    }

    /** The ColNameHeader value. */
    public boolean isColNameHeader()
    {
        String v = get("colnameheader");
        // Only true, 1 or yes (in any case) mean a header line; any other value, e.g. "False",
        // means none.
        return v != null && (v.trim().equalsIgnoreCase("true") || v.trim().equals("1") || v.trim().equalsIgnoreCase("yes"));
    }

    /** True when the section gives a character set. */
    public boolean hasCharacterSet()
    {
        return get("characterset") != null;
    }

    /** The character set: ANSI is windows-1252, OEM is IBM437, UNICODE is UTF-16LE. */
    public String getCharacterSet()
    {
        String v = get("characterset");
        if (v == null)
        {
            // Without an entry the text is UTF-8.
            return "utf-8";
        }
        v = v.trim();
        if (v.equalsIgnoreCase("ANSI"))
        {
            return "windows-1252";
        }
        if (v.equalsIgnoreCase("OEM"))
        {
            return "IBM437";
        }
        if (v.equalsIgnoreCase("UNICODE"))
        {
            return "UTF-16LE";
        }
        // Any other name is passed through as written, e.g. "ISO-8859-1".
        return v;
    }

    /** The columns (see {@link #getItems()}). */
    public ArrayList getColumns()
    {
        // Returns the loaded list itself, the same one as getItems; the next load clears it.
        return columns;
    }

    /**
     * One item per column in order, with ColumnName, DataTypeName, ColumnSize (the Width, when
     * given) and other:internalname.
     */
    public ArrayList<RSBItem> getItems()
    {
        return columns;
    }

    private String get(String key)
    {
        return section == null ? null : section.get(key);
    }

    private List<String> sectionNames()
    {
        List<String> names = new ArrayList<String>();
        // With aggregateFiles set, the single file's name is not tried, only the table's names.
        if (!aggregateFiles && uri != null && !uri.isEmpty())
        {
            String n = new File(StringUtil.stripFilePrefix(uri)).getName();
            if (!n.isEmpty())
            {
                names.add(n);
            }
        }
        if (table != null && !table.isEmpty())
        {
            names.add(table);
            // e.g. table orders with includeFiles "TXT, tsv" tries orders, orders.csv, orders.txt
            // and orders.tsv, after the file's own name.
            names.add(table + ".csv");
            for (String ext : (includeFiles == null ? "" : includeFiles).split(","))
            {
                if (!ext.trim().isEmpty())
                {
                    names.add(table + "." + ext.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return names;
    }

    private File findFile(RSBContext context)
    {
        // A given location wins outright: when it holds no schema.ini, the data's folder is not
        // searched.
        if (location != null && !location.isEmpty())
        {
            File f = new File(StringUtil.stripFilePrefix(location));
            if (f.isDirectory())
            {
                f = new File(f, "schema.ini");
            }
            return f.isFile() ? f : null;
        }
        // Only a local path has a folder to search.
        if (uri == null || uri.isEmpty() || !StringUtil.isLocalPath(uri))
        {
            return null;
        }
        File data = new File(StringUtil.stripFilePrefix(uri));
        // A folder URI is searched itself; a file URI is searched in its parent folder.
        File folder = data.isDirectory() ? data : data.getAbsoluteFile().getParentFile();
        if (folder == null)
        {
            return null;
        }
        File f = new File(folder, "schema.ini");
        return f.isFile() ? f : null;
    }

    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, LinkedHashMap<String, String>> read(File ini) throws RSBException
    {
        // The key holds the modification time, so an edited file misses the cache and is parsed
        // again.
        String key = "SCHEMAINI:" + ini.getAbsolutePath() + ":" + ini.lastModified();
        Object cached = store == null ? null : store.get(key);
        if (cached instanceof LinkedHashMap)
        {
            return (LinkedHashMap<String, LinkedHashMap<String, String>>) cached;
        }
        List<String> lines;
        try
        {
            byte[] raw = Files.readAllBytes(ini.toPath());
            // The schema.ini itself is always read as UTF-8, whatever its CharacterSet entries
            // say.
            String text = new String(raw, StandardCharsets.UTF_8);
            // Drops a leading byte order mark, which would otherwise stick to the first section
            // name.
            if (!text.isEmpty() && text.charAt(0) == '\uFEFF')
            {
                text = text.substring(1);
            }
            // Splits on CRLF, LF or a lone CR.
            lines = java.util.Arrays.asList(text.split("\r\n|\n|\r"));
        }
        catch (IOException e)
        {
            throw new RSBException("schemaini", "Could not read " + ini + ": " + e.getMessage(), e);
        }
        LinkedHashMap<String, LinkedHashMap<String, String>> sections = new LinkedHashMap<String, LinkedHashMap<String, String>>();
        LinkedHashMap<String, String> current = null;
        for (String raw : lines)
        {
            String line = raw.trim();
            // Only whole lines starting with ; or # are skipped.
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#"))
            {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]"))
            {
                current = new LinkedHashMap<String, String>();
                // Section names are stored trimmed and lower-case. A repeated section name
                // replaces the earlier section entirely.
                sections.put(line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT), current);
                continue;
            }
            int eq = line.indexOf('=');
            // Lines before any section, and lines with nothing before the '=', are ignored.
            if (current == null || eq <= 0)
            {
                continue;
            }
            // Splits at the first '=' only, so "Format=a=b" gives "a=b". A repeated key keeps its
            // last value.
            current.put(line.substring(0, eq).trim().toLowerCase(Locale.ROOT), line.substring(eq + 1).trim());
        }
        if (store != null)
        {
            // Cached under the path-and-time key, so later loads of the unchanged file skip
            // parsing.
            store.put(key, sections);
        }
        return sections;
    }

    /** Reads "Name Type [Width n]"; the name may be in double quotes. */
    private static RSBItem parseColumn(String spec, int position) throws RSBException
    {
        String s = spec.trim();
        String name;
        String rest;
        if (s.startsWith("\""))
        {
            // A quoted name ends at the next quote and may hold spaces, e.g. "Customer Name".
            int end = s.indexOf('"', 1);
            if (end < 0)
            {
                throw new RSBException("schemaini", "Column " + position + " of schema.ini has no closing quote: " + spec);
            }
            name = s.substring(1, end);
            rest = s.substring(end + 1).trim();
        }
        else
        {
            int sp = s.indexOf(' ');
            name = sp < 0 ? s : s.substring(0, sp);
            rest = sp < 0 ? "" : s.substring(sp + 1).trim();
        }
        String[] parts = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        // A column without a type is Text.
        String type = parts.length > 0 ? parts[0] : "Text";
        String width = null;
        // Width counts only when a token follows it; if it appears twice, the last one wins. e.g.
        // "Text Width 30" gives ColumnSize 30, stored as text.
        for (int i = 1; i + 1 < parts.length; i++)
        {
            if (parts[i].equalsIgnoreCase("Width"))
            {
                width = parts[i + 1];
            }
        }
        RSBItem item = ItemFactory.create();
        item.setAttr("ColumnName", name);
        item.setAttr("DataTypeName", typeName(type));
        if (width != null)
        {
            item.setAttr("ColumnSize", width);
        }
        item.setAttr("other:internalname", name);
        return item;
    }

    private static String typeName(String type)
    {
        switch (type.toLowerCase(Locale.ROOT))
        {
            case "integer":
            case "short":
            case "byte":
                return "int";
            case "long":
                return "long";
            case "single":
            case "float":
            case "double":
                return "double";
            case "currency":
            case "decimal":
                return "decimal";
            case "date":
                return "date";
            case "datetime":
                return "datetime";
            case "bit":
            case "boolean":
                return "bool";
            default:
                // Text and any type not listed map to string.
                return "string";
        }
    }
}
