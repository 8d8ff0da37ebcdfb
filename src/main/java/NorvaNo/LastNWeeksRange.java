/*
 * Gives the LAST_N_WEEKS range as formatted date-times. It starts at midnight at the start of the
 * week count weeks back and ends at midnight at the start of the current week.
 */
package NorvaNo;

class LastNWeeksRange extends DateRangeKeyword
{
    public LastNWeeksRange(HttpConnection connection)
    {
        super(connection);
    }
    
    @Override
    public String getName()
    {
        return "LAST_N_WEEKS";
    }
    
    @Override
    public ColumnReference getStart()
    {
        Clock c = new Clock();
        // With getDayOfWeek() at 3 and count 2, this goes back 3 + 14 = 17 days, and the time is
        // then cut to midnight.
        c.addDays((-1 * (c.getDayOfWeek() + (7 * count))));  // start of the week n weeks ago
        Clock start = new Clock(c.getYear(), c.getMonth(), c.getDay(), 0, 0, 0);

        return new ColumnReference(ValueType.DATETIME, connection.getDateFormatter().format(start));        
    }

    @Override
    public ColumnReference getEnd()
    {
        Clock c = new Clock();
        c.addDays(-1 * c.getDayOfWeek());  // start of the current week
        Clock end = new Clock(c.getYear(), c.getMonth(), c.getDay(), 0, 0, 0);

        return new ColumnReference(ValueType.DATETIME, connection.getDateFormatter().format(end));        
    }
}
