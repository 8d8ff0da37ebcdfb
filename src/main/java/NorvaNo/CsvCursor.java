/*
 * Final wrapper that exposes a CSV record reader through the RecordReader interface, forwarding
 * every instance call unchanged to one CsvRecordReader built from the file path. Navigation
 * (readNext, readPrevious, setPosition), filtering, sorting and metadata calls all act on that
 * reader's state, so they affect each other in the order they are made.
 */
package NorvaNo;

public final class CsvCursor
  implements RecordReader
{
  /**
   * Created once in a constructor and never replaced; close() is forwarded to it as well.
   */
  private final CsvRecordReader delegate;
  
  public CsvCursor(String csvPath)
  {
    delegate = new CsvRecordReader(csvPath);
  }
  
  public CsvCursor(String csvPath, CsvOptions options)
  {
    delegate = new CsvRecordReader(csvPath, options);
  }
  
  public boolean isOpen()
  {
    return delegate.isOpen();
  }
  
  public CsvRecord readRecord()
    throws Exception
  {
    return delegate.readRecord();
  }
  
  public CsvRecord[] readRecords(int numRecords)
    throws Exception
  {
    return delegate.readRecords(numRecords);
  }
  
  public CsvRecord readNext()
    throws Exception
  {
    return delegate.readNext();
  }
  
  public CsvRecord readPrevious()
    throws Exception
  {
    return delegate.readPrevious();
  }
  
  public Exception getError(String columnName)
    throws Exception
  {
    return delegate.getError(columnName);
  }
  
  public void setFilter(String filterXml)
    throws Exception
  {
    delegate.setFilter(filterXml);
  }
  
  public void setSort(String sortXml)
    throws Exception
  {
    delegate.setSort(sortXml);
  }
  
  public int getRowCount()
    throws Exception
  {
    return delegate.getRowCount();
  }
  
  public int getColumnCount()
    throws Exception
  {
    return delegate.getColumnCount();
  }
  
  public void setPosition(int newPos)
  {
    delegate.setPosition(newPos);
  }
  
  public CsvRecord getCurrentRecord()
  {
    return delegate.getCurrentRecord();
  }
  
  public String getColumnNames()
  {
    return delegate.getColumnNames();
  }
  
  public String getTableName()
  {
    return delegate.getTableName();
  }
  
  public void close()
    throws Exception
  {
    delegate.close();
  }
  
  /**
   * Static helper that touches no cursor; it forwards directly to CsvRecordReader's static
   * formatter.
   */
  public static String formatValue(ColumnBinding columnBinding, TypeInfo typeInfo)
  {
    return CsvRecordReader.formatValue(columnBinding, typeInfo);
  }
}
