package NorvaNo;

/**
 * What an {@link ExpressionEvaluator} evaluates within. The tree reads nothing from it, so the
 * interface has no members.
 */
public interface EvalScope {
}
