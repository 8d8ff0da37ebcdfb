/*
 * Exposes a SQL function named ATAN2 whose evaluation is handed entirely to one Atan2Evaluator
 * created in the constructor.
 */
package NorvaNo;

public class Atan2Function extends SqlFunction {

	private Atan2Evaluator function;
	
	public Atan2Function() {
        super("ATAN2", 8, 2, 2);
        this.function = new Atan2Evaluator();
    }

    @Override
    public Object evaluate(EvalContext context, Object[] arguments) throws Exception {
    	return this.function.evaluate(context, arguments);
    }
}
