/*
 * Rewrites delimited or fixed-length text files row by row. Insert sends rows straight to a row
 * writer. Update and delete stream the input file through a DelimitedParser, whose addValue and
 * endRow callbacks turn each parsed row into a RowCommand for the same writer. Callers call
 * initialize first, which opens the streams, then an operation, then commit, which closes
 * everything and, unless the operation was an insert, puts the written output in place of the
 * input file. Failures inside parser callbacks are kept in a field and rethrown when parsing ends.
 */
package NorvaNo;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

public class DelimitedTextProcessor implements DelimitedParserListener
{
    protected Stream inputStream;
    protected Stream outputStream;   
    protected RSBItem config;
    
    /**
     * Set from the HDR attribute. While true, addValue collects parsed values into headers, and
     * flushHeader clears it once the header row is written.
     */
    private boolean hasHeader = false; 
    /**
     * Stays true until the first row has supplied or produced the column names.
     */
    private boolean needsHeaderRow = true;
    private DelimitedRowWriter engine;
    private RowCommand.Operation operation;
    private ArrayList<String> headers = new ArrayList();
    private ArrayList<String> values = new ArrayList();
    /**
     * The column list given to update or delete; insert leaves it an empty list.
     */
    private ArrayList<String> defaults;
    /**
     * New values for update, keyed first by the lowercased key value, then by the lowercased
     * column name; null for delete.
     */
    private HashMap<String, HashMap<String, String>> lookup;
    private DelimitedParser writer;
    private ChunkDecoder encoding;
    /**
     * A value of -1 means resolve keyColumnName against the headers at the first data row; the
     * resolved index is then kept.
     */
    private int keyColumnIndex = -1;
    private String keyColumnName;
    private boolean generateKey = false;
    private boolean firstValueOfRow = true;
    /**
     * The number placed in front of each data row when GenerateKey is on; it starts at 1 and goes
     * up once per data row.
     */
    private int rowCount = 1;
    private boolean fixedLength = false;
    private int[] fixedLengths;
    
    /**
     * The last failure from the row writer during parsing; processInput throws it after the whole
     * input is read.
     */
    protected RSBException error;
    /**
     * The last failure while closing, raised later by commit.
     */
    private Exception closeError;
    protected RSBContext context;

    /**
     * Copies the item's attributes into config, then reads from the item the delimiter (comma by
     * default), Encoding or else Charset (UTF-8 by default), HDR (true by default) and GenerateKey
     * (false by default).
     */
    public void initialize(RSBItem item) throws RSBException
    {
        this.config = ItemFactory.create();
        StringUtil.copyAttributes(item, this.config, false);
        
        String delimiterString = StringUtil.defaultIfEmpty(item.getAttr("delimiter"), ",");
        
        if (StringUtil.equalsIgnoreCase(delimiterString, "FixedLength"))
        {
            fixedLength = true;
        }
        
        this.writer = new DelimitedParser(this, delimiterString.charAt(0));

        String charsetName = StringUtil.defaultIfEmpty(item.getAttr("Encoding"), StringUtil.defaultIfEmpty(item.getAttr("Charset"), "UTF-8"));

        this.encoding = new ChunkDecoder(charsetName);
        this.hasHeader = StringUtil.toBoolean(item.getAttr("HDR"), true);
        this.generateKey = StringUtil.toBoolean(item.getAttr("GenerateKey"), false); 

        String inputStreamUri = item.getAttr("InputStreamURI");
        String outputStreamUri = item.getAttr("OutputStreamURI");

        byte lastByte = readLastByte(outputStreamUri);

        // readLastByte gives 0 for a missing or empty output file, so only existing output whose
        // last byte is neither CR (13) nor LF (10) ends mid-line; StartWithNewLine is then set in
        // config for the writer.
        if (lastByte != (byte)13 && lastByte != (byte)10 && lastByte != 0)
        {
            this.config.setAttr("StartWithNewLine", "True");
        }

        this.openStreams(inputStreamUri, outputStreamUri);
        
        // Any failure while reading the length is ignored and leaves HDR as copied from the item.
        try
        {
            if (StringUtil.fileLength(outputStreamUri) > 0) // output already has content, so no header line
            {
                this.config.setAttr("HDR", "False"); 
            }
        }
        catch(Exception ex){}
    }

    /**
     * A null values list marks the call as the final row.
     */
    public void insert(ArrayList<String> columnNames, ArrayList<String> values) throws RSBException
    {
        prepareInsert(columnNames, values, values == null);
    }

    private void prepareInsert(ArrayList<String> columnNames, ArrayList<String> values, boolean finalRow) throws RSBException
    {
        // Insert needs no input file, and its defaults become an empty list.
        prepare(null, RowCommand.Operation.INSERT, false);
        insertRows(columnNames, values, finalRow, 0);
    }

    /**
     * rowNumber becomes the value offset of the command; flushHeader passes 1 when a generated key
     * column leads each row.
     */
    private void insertRows(ArrayList<String> columnNames, ArrayList<String> values, boolean finalRow, int rowNumber) throws RSBException
    {
        RowCommand.Builder ob = RowCommand.Builder.create();
        ob.setFinalRow(finalRow);
        ob.setColumns(columnNames);
        ob.setValues(values);
        ob.setOperation(RowCommand.Operation.INSERT);
        ob.setValueOffset(rowNumber);
        engine.execute(ob.build());
    }

    /**
     * The key column name is stored and -1 is passed on, so endRow looks the name up among the
     * headers.
     */
    public void update(String keyColumn, ArrayList<String> columnNames, HashMap<String, HashMap<String, String>> lookup) throws RSBException, IOException
    {
        keyColumnName = keyColumn;
        update(-1, columnNames, lookup);
    }

    public void update(int keyColumnIndex, ArrayList<String> columnNames, HashMap<String, HashMap<String, String>> lookup) throws RSBException, IOException 
    {
        this.keyColumnIndex = keyColumnIndex;
        // prepare runs first so the engine exists and an input stream is confirmed before
        // processInput starts calling back into addValue and endRow.
        prepare(columnNames, RowCommand.Operation.UPDATE, true);
        config.setAttr("HDR", "FALSE"); // always set to false for updates/deletes
        this.lookup = lookup;
        processInput();
    }
    
    public void delete(String keyColumn, ArrayList<String> columnNames) throws RSBException, IOException
    {
        keyColumnName = keyColumn;
        delete(-1, columnNames);
    }

    public void delete(int keyColumnIndex, ArrayList<String> columnNames) throws RSBException, IOException
    {
        this.keyColumnIndex = keyColumnIndex;
        prepare(columnNames, RowCommand.Operation.DELETE, true);
        config.setAttr("HDR", "FALSE");  // always set to false for updates/deletes
        // With no lookup, endRow skips the per-column value pass.
        lookup = null;
        processInput();
    }

    /**
     * checkInitialized fails when there is no output stream. Update and delete also fail here when
     * no input stream was opened.
     */
    private void prepare(ArrayList<String> headerRow, RowCommand.Operation operation, boolean fileRequired) throws RSBException
    {
        checkInitialized();
        setDefaults(headerRow);
        createEngine();
        this.operation = operation;

        if (fileRequired && this.inputStream == null)
        {
            throw ExceptionHelper.newException(new ErrorDetail("InputStream required for updates and deletes"));
        }
    }

    private void createEngine() throws RSBException
    {
        // The engine is built only on the first operation, with the config and fixedLengths
        // current at that moment, so setFixedLengths must come before it.
        if (engine == null)
        {
            if (fixedLength)
            {
                engine = new FixedLengthRowWriter(outputStream, config, fixedLengths);
            }
            else
            {
                engine = new DelimitedRowWriter(outputStream, config);
            }
        }
    }

    private void processInput() throws IOException, RSBException
    {
        byte[] chunk = new byte[1024];
        int n = 0;
        int start = 0;

        // Reads the input in 1024-byte chunks, decodes each one and feeds the text to the parser,
        // which calls addValue and endRow as values and rows end; flush then passes on whatever
        // the parser still holds.
        while ((n = this.inputStream.read(chunk)) > 0)
        {
            try
            {
                writer.parse(encoding.decode(chunk, start, n));
            }
            catch (Exception ex)
            {
                throw ExceptionHelper.asRsbExceptionDefault(ex);
            }
        }

        try
        {
            writer.flush();
        }
        catch(Exception ex)
        {
            throw ExceptionHelper.asRsbExceptionDefault(ex);
        }

        // Only the last failure survives, because each failure in endRow or flushHeader overwrites
        // error.
        if (error != null)
        {
            throw error; // throw last error
        }
    }

    /**
     * The output URI is required. An input stream is opened only when a URI is given, so insert
     * can run without one.
     */
    protected void openStreams(String inputStreamUri, String outputStreamUri) throws RSBException
    {
        if (StringUtil.isNullOrEmpty(outputStreamUri))
        {
            throw ExceptionHelper.newException(new ErrorDetail("Invalid output URI, null or empty."));
        }
            
        try
        {
            if (!StringUtil.isNullOrEmpty(inputStreamUri))
            {
                this.inputStream = StreamFactory.open(inputStreamUri, false);
            }
            
            this.outputStream = StreamFactory.open(outputStreamUri, true);
        }
        catch(Exception ex)
        {
            throw ExceptionHelper.asRsbExceptionDefault(ex);
        }
    }

    public void commit() throws RSBException
    {
        close();

        // close never throws. Its stored failure is raised here, before any file is moved, so a
        // failed close leaves the input file in place.
        if (closeError != null)
        {
            throw ExceptionHelper.asRsbExceptionDefault(closeError);
        }

        // delete old input stream if any
        if (operation != RowCommand.Operation.INSERT)
        {
            // The input file is deleted first so the output can be moved to its name.
            StringUtil.deleteFile(this.config.getAttr("InputStreamURI"));
            
            // move data to input stream
            StringUtil.moveFile(this.config.getAttr("OutputStreamURI"), this.config.getAttr("InputStreamURI"));
    
            // delete the output stream if it is local
            if (StringUtil.isLocalPath(this.config.getAttr("OutputStreamURI")))
            {
                StringUtil.deleteFile(this.config.getAttr("OutputStreamURI"));
            }
        }
    }

    /**
     * Returns the final byte of the file, or 0 when the file is missing, empty (the seek to -1
     * fails) or unreadable.
     */
    private byte readLastByte(String path) throws RSBException
    {
        RandomAccessFile file = null;
        byte[] bytes = new byte[] {0};

        try
        {
            file = new RandomAccessFile(path, "r");
            file.seek(file.length() - 1);
            file.read(bytes);
            return bytes[0];
        }
        catch (Exception e) // swallow error
        {
            return 0;
        }
        finally
        {
            if (file != null)
            {
                try
                {
                    file.close();
                }
                catch(Exception e){}
            }
        }
    }

    /**
     * Null becomes an empty list, so the engine always gets a list of defaults.
     */
    private void setDefaults(ArrayList<String> headerRow)
    {
        if (headerRow == null)
        {
            headerRow = new ArrayList();
        }

        defaults = headerRow;
    }

    private void checkInitialized() throws RSBException
    {
        if (this.outputStream == null)
        {
            throw ExceptionHelper.newException(new ErrorDetail("You need to call initializeStreams first."));
        }
    }
    
    /**
     * The output is closed in its own try, so that close is still attempted when closing the
     * engine or input fails. Failures are stored, not thrown.
     */
    public void close()
    {
        try
        {
            if (this.engine != null)
            {
                this.engine.close();
            }
            
            if (this.inputStream != null)
            {
                this.inputStream.close();
            }
        }
        catch (Exception e) { closeError = e; } // kept for commit

        try
        {
            if (this.outputStream != null)
            {
                this.outputStream.close();
            }
        }
        catch(Exception e) { closeError = e; } // kept for commit
    }
    
    @Override
    public void addValue(String value)
    {
        // The first row fills headers while hasHeader is true; every later row fills values.
        ArrayList<String> rowToAdd = (hasHeader) ? headers : values;
        
        // With GenerateKey, an extra value comes before the first value of each row: the name
        // RowNumber in the header row, or the current rowCount in a data row, e.g. 1 for the first
        // data row, then 2.
        if (generateKey)
        {
            if (firstValueOfRow)
            {
                rowToAdd.add((hasHeader) ? "RowNumber" : rowCount + "");
                firstValueOfRow = false;
            }
        }

        rowToAdd.add(value);
    }
    
    @Override
    public void endRow()
    {
        firstValueOfRow = true;

        // The names are Col0, Col1 and so on, one per value of the first row, and that row itself
        // is still processed as data.
        if (needsHeaderRow && !hasHeader)
        {
            // Without a header row, generate the column names.
            for(int i = 0; i < values.size(); i++)
            {
                headers.add("Col" + i);
            }

            needsHeaderRow = false;
        }

        if (needsHeaderRow)
        {
            // The first row held the column headers, so write them out.
            
            flushHeader();
            return;
        }
        
        // There is a proper header row, or the generated column values were already added to
        // the header row, so process it as normal.
        
        int valueStartAt = generateKey ? 1 : 0;
        rowCount++;

        // The key name is matched case-insensitively only once. With no match, the first column
        // becomes the key.
        if (keyColumnIndex == -1)
        {
            for(int i = 0; i < headers.size(); i++)
            {
                boolean matches = StringUtil.equalsIgnoreCase(headers.get(i), keyColumnName);
                
                if (matches)
                {
                    keyColumnIndex = i;
                    break;
                }
            }
            
            keyColumnIndex = (keyColumnIndex == -1) ? 0 : keyColumnIndex;
        }
        
        // The offset is 1 with GenerateKey, because headers and values then both begin with the
        // generated key.
        RowCommand.Builder ob = RowCommand.Builder.create().setOperation(operation).setValueOffset(valueStartAt);

        ob.setKeyIndex(keyColumnIndex).setRow(values);
        ob.setDefaults(defaults);

        // Only update passes a lookup. For each header, the row's key value is lowercased and
        // looked up, then the lowercased header name; a hit replaces the value, and otherwise the
        // row's own value is kept. E.g. headers [id, name], row [7, Al] and lookup {7: {name:
        // Bob}} give id=7, name=Bob.
        if (lookup != null)
        {
            for(int i = 0; i < headers.size(); i++)
            {
                boolean addedValue = false;
                String headerColumn = headers.get(i);
                String pk = this.values.get(keyColumnIndex).toLowerCase();

                if (lookup.containsKey(pk))
                {
                    HashMap<String, String> match = lookup.get(pk);
                    
                    if (match.containsKey(headerColumn.toLowerCase()))
                    {
                        String valueToAdd = match.get(headerColumn.toLowerCase());
                        ob.setColumnValue(headerColumn, valueToAdd);
                        addedValue = true;
                    }
                 }
                
                if (!addedValue)
                {
                    ob.setColumnValue(headerColumn, values.get(i));
                }
            }
        }
            
        values.clear();

        // A writer failure is stored rather than thrown, so parsing continues with the next row.
        try
        {
            engine.execute(ob.build());
        }
        catch(RSBException ex)
        {
            this.error = ex;
        }
    }

    /**
     * Writes the header row as a final insert with one null value per column, then switches to
     * data mode so later rows take the normal path.
     */
    private void flushHeader() 
    {
        hasHeader = false;
        needsHeaderRow = false;

        try
        {
            for(String headerName : headers)
            {
                values.add(null);
            }

            insertRows(headers, values, true, (this.generateKey) ? 1 : 0);
            values.clear();
        }
        catch (RSBException ex)
        {
            this.error = ex;
        }
    }
    
    public void setFixedLengths(int[] lengths)
    {
        fixedLengths = lengths;
    }

    public void setContext(RSBContext context)
    {
        this.context = context;
    } 
}
