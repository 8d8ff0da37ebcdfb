/*
 * SQL SYSDATETIME function: after checking the arguments, it returns what a new
 * CurrentTimestampFunction evaluates with the same context and arguments.
 */
package NorvaNo;

public class SysDateTimeFunction extends SqlFunction {
  
  public SysDateTimeFunction() {
    super("SYSDATETIME", 93, 0, 0);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] args) throws Exception {
    checkArguments(args);
    CurrentTimestampFunction timestamp = new CurrentTimestampFunction();
    return timestamp.evaluate(context, args);
  }
  
}
