/*
 * Implements the SQL FORMAT function. A null first argument gives null. A date string, Clock or
 * Date is formatted with the output format. Anything else is parsed as a number and formatted with
 * a DecimalFormat pattern, and the value is returned unchanged when that fails.
 */
package NorvaNo;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FormatFunction extends SqlFunction
{
    public FormatFunction()
    {
        super("FORMAT", 12, 2, 3);
    }
    
    @Override
    public Object evaluate(EvalContext variables, Object[] parameters) throws Exception
	{
        checkArguments(parameters);

		Object value = parameters[0];
        
        if (isNull(value))
        {
            return null;
        }
            
        Object convertToObject = null;
        String inFormat = null;
        String outFormat = null;

        // With three arguments, the second is the input format used to parse a date string and the
        // third is the output format; with two, the second is the output format.
        if (parameters.length > 2)
        {
            inFormat = converter.asString(parameters[1], (String) null);
            outFormat = converter.asString(parameters[2], (String) null);
        }
        else
        {
            outFormat = converter.asString(parameters[1], (String) null);
        }
        
        if (value instanceof String)
        {
            // A string that does not parse as a date falls through to number formatting.
            try
            {
                Clock c;
                if (inFormat != null)
                    c = Clock.parse((String) value, inFormat);
                else
                    c = Clock.parse((String) value);

                return c.format(outFormat);
            }
            catch (Exception ex)
            {
            }
            
        }
        else if (value instanceof Clock)
        {
            return ((Clock)value).format(outFormat);
        }
        else if (value instanceof java.util.Date)
        {
            return new Clock((java.util.Date)value).format(outFormat);
        } 

        String v = value.toString();
                    
        // Both the number parsing and the pattern use the default locale, so in an English locale
        // "1234.5" with "#,##0.00" gives "1,234.50". A non-numeric text or a bad pattern ends at
        // the return of the original value.
        try
        {
            NumberFormat nf = NumberFormat.getNumberInstance();
            Number x = nf.parse(v);
            
            DecimalFormat df = new DecimalFormat(outFormat);
            return df.format(x);
        }
        catch (Exception ex)
        {
        }

        return value;
    }
}
