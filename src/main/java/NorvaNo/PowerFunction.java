package NorvaNo;

/**
 * Takes exactly two arguments.
 */
public class PowerFunction extends SqlFunction
{
   public PowerFunction()
   {
      super("POWER", -99, 2, 2);
   }
   
   @Override
   public Object a(EvalContext c, Object [] params) throws Exception
   {
       b(params);
       
       // Returns SQL NULL if either argument is null.
       if (a(params[0]) || a(params[1]))
       {
           return null;
       }
       
       // Non-null values that are not numbers default to 0.0, for example POWER(2,'x') gives 1.0.
       return Math.pow(a.a(params[0], 0.0), a.a(params[1], 0.0));
   }
}
