package NorvaNo;

/**
 * Evaluates an expression over values, within a scope (see {@link DelegatingValueFilter}).
 */
public interface ExpressionEvaluator {
    /** The result for the two inputs. */
    Value evaluate(Value input1, Value input2) throws Exception;

    /**
     * The scope the evaluator works within.
     */
    EvalScope getScope();

    /** The value the evaluator stands at. */
    Value currentValue();
}
