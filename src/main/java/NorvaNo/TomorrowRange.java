/*
 * Gives the TOMORROW range as formatted date-times, from midnight tomorrow to midnight the day
 * after.
 */
package NorvaNo;

class TomorrowRange extends DateRangeKeyword
{
    public TomorrowRange(HttpConnection connection)
    {
        super(connection);
    }
    
    @Override
    public String getName()
    {
        return "TOMORROW";
    }
    
    @Override
    public ColumnReference getStart()
    {
        Clock c = new Clock();
        c.addDays(1);  
        Clock tomorrow = new Clock(c.getYear(), c.getMonth(), c.getDay(), 0, 0, 0);

        return new ColumnReference(ValueType.DATETIME, connection.getDateFormatter().format(tomorrow));        
    }

    @Override
    public ColumnReference getEnd()
    {
        Clock c = new Clock();
        // The end is midnight two days ahead, e.g. when run on the 10th it is the 12th at 00:00,
        // so the range covers the whole of the 11th.
        c.addDays(2);  
        Clock start = new Clock(c.getYear(), c.getMonth(), c.getDay(), 0, 0, 0);

        return new ColumnReference(ValueType.DATETIME, connection.getDateFormatter().format(start));        
    }
}
