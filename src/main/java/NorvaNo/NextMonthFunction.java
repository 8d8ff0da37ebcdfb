/*
 * Date range keyword NEXT_MONTH, whose bounds are the start of next month and the start of the
 * month after it, both formatted by the connection's date formatter.
 */
package NorvaNo;

class NextMonthFunction extends DateRangeKeyword {
    public NextMonthFunction(HttpConnection cxn) {
        super(cxn);
    }

    @Override
    public String getName() {
        return "NEXT_MONTH";
    }

    // First day of next month, midnight.
    @Override
    public ColumnReference getStart() {
        Clock now = new Clock();
        now.addMonths(1);
        // Rebuilding from year and month drops the day and time, so any day in month M yields the
        // first of M+1 at midnight.
        now = new Clock(now.getYear(), now.getMonth(), 1, 0, 0, 0);
        return new ColumnReference(ValueType.DATETIME, connection.getDateFormatter().format(now));
    }

    // First day of the month after next, midnight.
    @Override
    public ColumnReference getEnd() {
        Clock now = new Clock();
        now.addMonths(2);
        now = new Clock(now.getYear(), now.getMonth(), 1, 0, 0, 0);
        return new ColumnReference(ValueType.DATETIME, connection.getDateFormatter().format(now));
    }
}
