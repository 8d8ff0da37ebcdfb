/*
 * Registered as POWER. It returns null when either argument is null, and otherwise returns
 * Math.pow of both arguments converted to double, with 0.0 passed as the conversion default.
 */
package NorvaNo;

public class PowerFunction extends SqlFunction
{
   public PowerFunction()
   {
      super("POWER", -99, 2, 2);
   }
   
   @Override
   public Object evaluate(EvalContext c, Object [] params) throws Exception
   {
       checkArguments(params);
       
       if (isNull(params[0]) || isNull(params[1]))
       {
           return null;
       }
       
       return Math.pow(converter.asDouble(params[0], 0.0), converter.asDouble(params[1], 0.0));
   }
}
