package NorvaNo;

/**
 * A formula ({@link FormulaExpression}) could not be evaluated for a row.
 */
public class ExpressionException extends Exception {
}
