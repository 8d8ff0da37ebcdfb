package NorvaNo;

public class QuarterEndFunction extends SqlFunction
{
    public QuarterEndFunction()
    {
        super("LDQUARTER", 91, 1, 2);
    }
    
    // Returns the last date of the quarter according to the date passed in (or the current date).
    @Override
	public Object evaluate(EvalContext variables, Object[] parameters) throws Exception
	{
        checkArguments(parameters);
        Clock today = converter.asClock(parameters[0], Clock.today());
		
        // The optional second argument shifts by that many quarters, three months each, before the
        // quarter end is found.
        if(parameters.length >= 2)
		{
            int i = converter.asInt(parameters[1], 0); // number of quarters to move
			today.addMonths(i * 3);
		}
		
		// Moves to the quarter's last month; May is month 5, so 2 - (4 % 3) = 1 month ahead to
		// June.
		today.addMonths(2 - ((today.getMonth() - 1) % 3));
		
		// Uses that month's day count, so June gives June 30.
		return new Clock(today.getYear(), today.getMonth(), today.getDaysInMonth());
	}
}
